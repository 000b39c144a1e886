/*
 * Shows a certificate's full text form in a dialog with a read-only monospaced scrolling area and
 * an OK button wired to close it. The constructor only captures the parent component, the
 * certificate and the identity manager. Each action builds a fresh dialog.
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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.Util;

/**
 * Opens a modal dialog showing the text form of a certificate.
 */
class CertificateDetailsListener implements ActionListener {
    final JComponent root;
    final X509Certificate cert;
    final ManageIdentities manageIdentities;

    CertificateDetailsListener(ManageIdentities manageIdentities, JComponent root, X509Certificate cert) {
        this.manageIdentities = manageIdentities;
        this.root = root;
        this.cert = cert;
    }

    public void actionPerformed(ActionEvent actionevent) {
        // A new dialog is built on every action, so nothing carries over between openings. The
        // title is looked up from the UIManager defaults.
        JDialog jdialog = Util.newJDialog(root, UIManager.getString("PDFViewer.DigitalIdentities"), true);
        JTextArea jtextarea = new JTextArea();
        jtextarea.setFont(new Font("Monospaced", Font.PLAIN, 9));
        jtextarea.setText(cert.toString());
        jtextarea.setEditable(false);
        // setText can leave the caret after the inserted text, so resetting it to zero keeps the
        // view at the start.
        jtextarea.setCaretPosition(0);
        JScrollPane jscrollpane = new JScrollPane(jtextarea);
        // A fixed preferred size stops pack from sizing the dialog to the whole text, and the
        // scroll pane handles the overflow.
        jscrollpane.setPreferredSize(new Dimension(500, 300));
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton jbutton = new JButton(UIManager.getString("PDFViewer.OK"));
        jbutton.addActionListener(new CloseCertificateDialogAction(jdialog));
        buttonPanel.add(jbutton);
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(jscrollpane, "Center");
        contentPanel.add(buttonPanel, "South");
        jdialog.setContentPane(contentPanel);
        jdialog.setResizable(true);
        // pack runs after the content pane is set and before positioning, so centring on root uses
        // the final size.
        jdialog.pack();
        jdialog.setLocationRelativeTo(root);
        jdialog.addWindowListener(new CertificateDialogWindowAdapter(jdialog));
        // Shown last, so the layout and window listener are in place before the user can act.
        jdialog.setVisible(true);
    }
}
