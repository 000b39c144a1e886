/*
 * Opens a modal, resizable dialog that shows the stored certificate's toString text in a read-only
 * monospaced scroll area with an OK button. The button's listener and the window adapter both
 * dispose the dialog, and a new dialog is built on every action.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

class ShowCertificateAction implements ActionListener {
    private JComponent root;
    private X509Certificate cert;
    ShowCertificateAction(JComponent root, X509Certificate cert) {
        this.root=root;
        this.cert=cert;
    }
    public void actionPerformed(ActionEvent e) {
        JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(root), UIManager.getString("PDFViewer.DigitalIdentities"), true);
        JTextArea text = new JTextArea();
        text.setFont(new Font("Monospaced", Font.PLAIN, 9));
        text.setText(cert.toString());
        text.setEditable(false);
        // Moving the caret back to the start makes the scroll pane open at the first line of the
        // certificate text.
        text.setCaretPosition(0);
        JScrollPane scrollpane = new JScrollPane(text);
        scrollpane.setPreferredSize(new Dimension(500,300));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton button=new JButton(UIManager.getString("PDFViewer.OK"));
        button.addActionListener(new CloseCertificateDialogAction(dialog));
        buttons.add(button);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(scrollpane, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(panel);
        dialog.setResizable(true);
        // pack sizes the dialog from the scroll pane's preferred 500 by 300 plus the button row,
        // and the dialog is then centred on root.
        dialog.pack();
        dialog.setLocationRelativeTo(root);
        // The listeners must be attached before setVisible, because showing a modal dialog blocks
        // at that call until the dialog is closed.
        dialog.addWindowListener(new CertificateDialogWindowAdapter(dialog));
        dialog.setVisible(true);
    }
}
