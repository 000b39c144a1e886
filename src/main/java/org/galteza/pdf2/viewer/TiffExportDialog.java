/*
 * A modal dialog collects a color model and a resolution for a TIFF export, asks for a target
 * file, and hands both settings to viewport.writeAsTIFF. The combo box writes the colorModel field
 * on each choice. validateDpi writes the dpi field, checking the text field when focus tries to
 * leave it or Enter is pressed. saveAsTiff reads both fields as they last stood. The constructor
 * builds and shows the window itself, so creating the dialog is all a caller does.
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

class TiffExportDialog extends Dialog 
{
    /**
     * Starts at 72 to match the text field's initial "72"; validateDpi leaves it between 1 and
     * 300.
     */
    private int dpi = 72;
    /**
     * Matches the first combo entry, "Device RGB", which the box shows before any choice is made.
     */
    private ColorModel colorModel = ColorModel.getRGBdefault();
    private final Frame parentFrame;
    private PDFViewport viewport;
    private JButton saveButton;
    private JButton cancelButton;
    private JComboBox colorModelBox;
    private JFormattedTextField dpiField;
    private JLabel colorModelLabel;
    private JLabel dpiLabel;
    private JPanel optionsPanel;

    public TiffExportDialog(Frame parent, PDFViewport viewport, boolean modal) 
    {
        super(parent, modal);

        this.viewport = viewport;
        parentFrame = parent;

        optionsPanel = new JPanel();
        colorModelLabel = new JLabel();
        dpiLabel = new JLabel();

        // These strings are compared by value in the listener below, so a renamed entry must be
        // renamed there too, or choosing it leaves colorModel unchanged.
        String cmodels[] = {"Device RGB","Device Gray","Black & White"};
        colorModelBox = new JComboBox(cmodels);
        colorModelBox.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                JComboBox box = (JComboBox) e.getSource();
                String selectedItem = (String) box.getSelectedItem();
                if (selectedItem.equals("Device RGB"))
                {
                    colorModel = java.awt.image.ColorModel.getRGBdefault();
                }
                else if (selectedItem.equals("Device Gray"))
                {
                    colorModel = PDFParser.GRAYSCALE;
                }
                else if (selectedItem.equals("Black & White"))
                {
                    colorModel = PDFParser.BLACKANDWHITE;
                }
            }
        });

        dpiField = new JFormattedTextField();
        dpiField.setText("72");
        // Enter exports only after a successful check; on failure, validateDpi has already reset
        // the field and shown its message.
        dpiField.addKeyListener(new KeyAdapter() 
        {
            public void keyPressed(KeyEvent e) 
            {
                int key = e.getKeyCode();
                if (key == KeyEvent.VK_ENTER)
                {
                    if (validateDpi())
                        saveAsTiff();
                }
            }
        });
        // Returning false keeps focus in the field, so the user cannot tab away from an invalid
        // value; the check also resets it to 72.
        dpiField.setInputVerifier(new InputVerifier() 
        {
            public boolean verify(JComponent component) 
            {
                return validateDpi();
            }
        });

        saveButton = new JButton();
        saveButton.addActionListener(new ActionListener()
        {
            // Uses dpi as last stored by validateDpi, not the field's current text.
            public void actionPerformed(ActionEvent event)
            {
                saveAsTiff();
            }
        });

        cancelButton = new JButton();
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
               dispose();
            }
        });

        this.setLayout(new GridBagLayout());
        this.setSize(new Dimension(200, 155));
        this.setBackground(new Color(224, 223 , 227));
        this.setModal(true);
        this.setResizable(false);
        this.setTitle("PDF to Tiff");
        this.addWindowListener(new WindowAdapter() 
        {
            public void windowClosing(WindowEvent evt) 
            {
               closeDialog(evt);
            }
        });

        optionsPanel.setLayout(new GridBagLayout());
        optionsPanel.setBorder(new TitledBorder("Options"));

        colorModelLabel.setText("Color Model:");
        colorModelLabel.setVerticalAlignment(SwingConstants.TOP);

        // The two labels share cell (0,0) and are kept apart only by their top insets of 10 and 45
        // pixels. dpiField sits in column 1 with a 40-pixel top inset to line up with the lower
        // label, so changing one inset means adjusting its partner.
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        optionsPanel.add(colorModelLabel, gridBagConstraints);
        dpiLabel.setText("DPI:");
        dpiLabel.setVerticalAlignment(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 38;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(45, 10, 0, 0);
        optionsPanel.add(dpiLabel, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 0, 0);
        optionsPanel.add(colorModelBox, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 25;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(40, 10, 0, 0);
        optionsPanel.add(dpiField, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        // The options panel spans both columns of row 0, above the Save and Cancel buttons in row
        // 1.
        this.add(optionsPanel, gridBagConstraints);

        saveButton.setText("Save as...");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.ipady = 25;
        // Extra width is split 0.3 to Save and 0.7 to Cancel.
        gridBagConstraints.weightx = 0.3;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 3, 3, 3);
        this.add(saveButton, gridBagConstraints);
        cancelButton.setText("Cancel");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.ipady = 25;
        gridBagConstraints.weightx = 0.7;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 2, 3, 3);
        this.add(cancelButton, gridBagConstraints);
        pack();
        this.setLocationRelativeTo(parent);
        // setModal(true) above makes this call block until the dialog is disposed, so the
        // constructor returns only after the dialog closes.
        setVisible(true);
    }
    
    /**
     * Hides the window, then releases its resources, when the user closes it from the title bar.
     */
    private void closeDialog(WindowEvent evt) 
    {
        setVisible(false);
        dispose();
    }
    
    /**
     * Cancelling the chooser leaves the dialog open with its settings. On approval, the dialog is
     * disposed before the export starts, and a file that cannot be opened for writing is reported
     * through ErrorDialog instead.
     */
    private void saveAsTiff()
    {
        JFileChooser fc = new JFileChooser();
        int result = fc.showSaveDialog(parentFrame);
        if (result == JFileChooser.APPROVE_OPTION)
        {
            java.io.File file = fc.getSelectedFile();
            try 
            {
                dispose();
                viewport.writeAsTIFF(new FileOutputStream(file), dpi, colorModel);
            }
            catch(FileNotFoundException e)
            {
                ErrorDialog.show(e, "File Not Found Error", this);
            }
        }
    }
    
    /**
     * Parses the trimmed field text, so " 150 " gives dpi 150 and returns true. Text such as "abc"
     * throws from parseInt, and "400" fails the range test; either way, the catch resets dpi and
     * the field to 72, shows a message and returns false. dpi is written before the range test, so
     * the reset in the catch is what keeps it within 1 to 300.
     */
    private boolean validateDpi()
    {
        boolean validDpi = true;
        try
        {
            String pageText = dpiField.getText().trim();
            dpi = Integer.parseInt(pageText);
            if (dpi < 1 || dpi > 300) throw new Exception();
        }
        catch(Exception e)
        {
            validDpi = false;
            dpi = 72;
            dpiField.setText("72");
            JOptionPane.showMessageDialog(parentFrame,
                                          "Invalid DPI, please enter a number between 1 and 300.",
                                          "ACME ERROR",
                                          JOptionPane.ERROR_MESSAGE);
            // Selecting the reset text lets the user type a new value straight over it.
            dpiField.selectAll();
        }
    
        return validDpi;
    }
}
