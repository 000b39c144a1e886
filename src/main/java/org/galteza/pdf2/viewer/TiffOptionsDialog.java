/*
 * Collects a colour model and a DPI from the user, asks for a destination file, and passes both to
 * the viewport's writeAsTIFF. The constructor builds and lays out the controls and then shows the
 * dialog modally. From then on, the combo box, the DPI field's Enter key and input verifier, and
 * the buttons update the dpi and colorModel fields or call saveTiff, which closes the dialog
 * before writing.
 */
package org.galteza.pdf2.viewer;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.galteza.pdf2.PDFParser;

/**
 * Defines the popup window displayed when the user chooses to create a TIFF image
 * from the menu. It displays the settings available to them.
 * 
 */
class TiffOptionsDialog extends Dialog {
    /**
     * Starts at 72 and is written only by validateDpi.
     */
    private int dpi;
    /**
     * Starts as the default RGB model and is replaced whenever a combo box entry is chosen.
     */
    private ColorModel colorModel;
    private final Frame parentFrame;
    private JButton saveButton;
    private JButton cancelButton;
    private JComboBox colorModelComboBox;
    private JFormattedTextField dpiField;
    private JLabel colorModelLabel;
    private JLabel dpiLabel;
    private JPanel optionsPanel;
    private PDFViewport viewport;

    /**
     * Create the dialog and configure, populate and display it. The default values are
     * 72 DPI and the RGB colorModel. These can be changed by the user by pressing
     * 'Save as' to save with the current settings or 'Cancel' to cancel the operation.
     * 
     * @param parentFrame The frame that the dialog sits on.
     * @param viewport The PDF to convert and save as a TIFF.
     * @param modal The initial modality passed to the Dialog; the dialog is
     * always made modal afterwards.
     */
    public TiffOptionsDialog(Frame parentFrame, PDFViewport viewport, boolean modal){
        // The modal argument only sets the initial modality, because setModal(true) further down
        // makes the dialog modal in every case.
        super(parentFrame, modal);
        this.dpi = 72;
        this.colorModel = ColorModel.getRGBdefault();
        this.viewport = viewport;
        this.parentFrame = parentFrame;

        optionsPanel = new JPanel();
        colorModelLabel = new JLabel();
        dpiLabel = new JLabel();
        // These strings must match the comparisons in the listener below exactly. A choice that
        // matches none of them leaves colorModel unchanged.
        String list[] = {"Device RGB","Device Gray","Black & White"};
        colorModelComboBox = new JComboBox(list);
        colorModelComboBox.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                String colorModelChosen=(String)((JComboBox)e.getSource()).getSelectedItem();
                if(colorModelChosen.equals("Device RGB")){
                    colorModel = ColorModel.getRGBdefault();
                }else if(colorModelChosen.equals("Device Gray")){
                    colorModel = PDFParser.GRAYSCALE;
                }else if(colorModelChosen.equals("Black & White")){
                    colorModel = PDFParser.BLACKANDWHITE;
                }
            }
        });
        dpiField = new JFormattedTextField();
        dpiField.setText("72");
        // Enter saves only when validateDpi accepts the text; otherwise the field is reset and an
        // error message is shown.
        dpiField.addKeyListener(new KeyAdapter(){
            public void keyPressed(KeyEvent e){
                if(e.getKeyCode()==KeyEvent.VK_ENTER){
                    if (validateDpi()) {
                        saveTiff();
                    }
                }
            }
        });
        // Swing asks this verifier when focus tries to leave the field. A false result keeps focus
        // in the field, and the call also resets the text and shows the error message.
        dpiField.setInputVerifier(new InputVerifier(){
            public boolean verify(JComponent c) {
                return validateDpi();
            }
        });
        saveButton = new JButton();
        saveButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent arg0) {
                saveTiff();
            }

        });
        cancelButton = new JButton();
        cancelButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent arg0) {
                // Cancel closes the dialog without writing anything.
                dispose();
            }
        });

        setLayout(new GridBagLayout());

        setSize(new Dimension(200, 155));

        setBackground(new Color(224,223,227));
        setModal(true);
        setResizable(false);
        setTitle("PDF to Tiff");
        // Closing the window hides and disposes it, the same as Cancel.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                handleWindowClosing(e);
            }
        });

        optionsPanel.setLayout(new GridBagLayout());

        optionsPanel.setBorder(new TitledBorder("Options"));
        colorModelLabel.setText("Color Model:");
        colorModelLabel.setVerticalAlignment(SwingConstants.TOP);
        GridBagConstraints intermediateConstraint = new GridBagConstraints();
        intermediateConstraint.gridx = 0;
        // The colour-model label and the DPI label share cell 0,0. Their top insets of 10 and 45
        // place the DPI label below the other one.
        intermediateConstraint.gridy = 0;
        intermediateConstraint.anchor = 18;
        intermediateConstraint.weighty = 1;
        intermediateConstraint.insets = new Insets(10, 10, 0, 0);
        optionsPanel.add(colorModelLabel, intermediateConstraint);

        dpiLabel.setText("DPI:");
        dpiLabel.setVerticalAlignment(SwingConstants.TOP);
        GridBagConstraints intermediateConstraint1 = new GridBagConstraints();
        intermediateConstraint1.gridx = 0;
        intermediateConstraint1.gridy = 0;
        intermediateConstraint1.ipadx = 38;
        intermediateConstraint1.anchor = 18;
        intermediateConstraint1.insets = new Insets(45, 10, 0, 0);
        optionsPanel.add(dpiLabel, intermediateConstraint1);

        GridBagConstraints intermediateConstraint2 = new GridBagConstraints();
        intermediateConstraint2.ipadx = 20;
        intermediateConstraint2.ipady = 5;
        intermediateConstraint2.anchor = GridBagConstraints.NORTHWEST;
        intermediateConstraint2.weightx = 1;
        intermediateConstraint2.weighty = 1;
        intermediateConstraint2.insets = new Insets(5, 10, 0, 0);
        // With no gridx or gridy set, the combo box takes the default relative position after the
        // component added before it.
        optionsPanel.add(colorModelComboBox, intermediateConstraint2);

        GridBagConstraints intermediateConstraint3 = new GridBagConstraints();
        // The DPI field sits in column 1, and its top inset of 40 lines it up with the DPI label's
        // inset of 45.
        intermediateConstraint3.gridx = 1;
        intermediateConstraint3.gridy = 0;
        intermediateConstraint3.ipadx = 25;
        intermediateConstraint3.anchor = 18;
        intermediateConstraint3.insets = new Insets(40, 10, 0, 0);
        optionsPanel.add(dpiField, intermediateConstraint3);


        GridBagConstraints finalConstraint = new GridBagConstraints();
        finalConstraint.gridx = 0;
        finalConstraint.gridy = 0;
        finalConstraint.weightx = 1;
        // The options panel spans two columns, so it sits above both the Save and Cancel buttons
        // in row 1.
        finalConstraint.gridwidth = 2;
        finalConstraint.anchor = 18;
        finalConstraint.insets = new Insets(3, 3, 3, 3);
        add(optionsPanel, finalConstraint);

        saveButton.setText("Save as...");
        GridBagConstraints intermediateConstraint5 = new GridBagConstraints();
        intermediateConstraint5.gridx = 0;
        intermediateConstraint5.gridy = 1;
        intermediateConstraint5.anchor = 17;
        intermediateConstraint5.ipady = 25;
        // Extra width is shared in the ratio 0.3 to 0.7 between the Save and Cancel buttons.
        intermediateConstraint5.weightx = 0.3;
        intermediateConstraint5.weighty = 1;
        intermediateConstraint5.fill = 2;
        intermediateConstraint5.insets = new Insets(2, 3, 3, 3);
        add(saveButton, intermediateConstraint5);

        cancelButton.setText("Cancel");
        GridBagConstraints intermediateConstraint6 = new GridBagConstraints();
        intermediateConstraint6.gridx = 1;
        intermediateConstraint6.gridy = 1;
        intermediateConstraint6.anchor = 13;
        intermediateConstraint6.ipady = 25;
        intermediateConstraint6.weightx = 0.7;
        intermediateConstraint6.weighty = 1;
        intermediateConstraint6.fill = 2;
        intermediateConstraint6.insets = new Insets(2, 2, 3, 3);
        add(cancelButton, intermediateConstraint6);

        // pack resizes the dialog to its preferred size, replacing the 200 by 155 size set
        // earlier.
        this.pack();
        setLocationRelativeTo(parentFrame);
        // Because the dialog is modal, this call blocks the thread that built the dialog until the
        // dialog is hidden or disposed.
        this.setVisible(true);
    }

    private void handleWindowClosing(WindowEvent e) {
        this.setVisible(false);
        this.dispose();
    }

    private void saveTiff() {
        JFileChooser chooser = new JFileChooser();
        // Writing happens only when the user approves a file; cancelling the chooser leaves the
        // options dialog open.
        int action = chooser.showSaveDialog(parentFrame);
        if (action == JFileChooser.APPROVE_OPTION) {
            File chosenFile = chooser.getSelectedFile();
            FileOutputStream out;
            try {
                // The options dialog is disposed before the stream is opened, so it has already
                // gone while the file is written.
                dispose();
                out = new FileOutputStream(chosenFile);

                viewport.writeAsTIFF(out, dpi, colorModel);
            } catch (FileNotFoundException e) {
                // A file that cannot be opened for writing is reported through ErrorDialog,
                // parented on this dialog.
                ErrorDialog.showErrorDialog(e, "File Not Found Error", this);
            }
        }
    }

    /**
     * Check whether the DPI that has been input is in range or not.
     *
     * @return True if the DPI is valid, false if it is not.
     */
    private boolean validateDpi() {
        boolean valid = true;
        try{
            String dpiString = dpiField.getText().trim();
            // The text is trimmed before parsing, so " 150 " gives 150.
            dpi = Integer.parseInt(dpiString);
            if((dpi < 1) || (dpi > 300)){
                // A plain Exception for an out-of-range value means parse failures and range
                // failures share one catch. For example, "0", "301" and "abc" all end up there.
                throw new Exception();
            }
        }
        catch (Exception e){
            valid = false;
            // On failure, the field is put back to "72" and selected, so the next key press
            // replaces the whole text.
            dpiField.setText("72");
            JOptionPane.showMessageDialog(parentFrame, "Invalid DPI, please enter a number between 1 and 300.", "BFO ERROR", JOptionPane.ERROR_MESSAGE);
            dpiField.selectAll();
        }
        return valid;
    }
}
