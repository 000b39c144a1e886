/*
 * Opens a modal dialog showing the full text of one stored X.509 certificate, centred on the root
 * component. The dialog has a read-only monospaced text area in a scroll pane and an OK button.
 * Both the button and the window's close box dispose the dialog.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.cert.X509Certificate;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

class CertificateListener implements ActionListener { 
  private final JComponent root;
  private final X509Certificate cert;

  CertificateListener(JComponent root, X509Certificate cert) {
      this.root = root;
      this.cert = cert;
  }

  public void actionPerformed(ActionEvent e) {
      // The owner frame is found from the root component, and the dialog is modal, so
      // setVisible(true) at the end blocks until it closes.
      final JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(root), UIManager.getString("PDFViewer.DigitalIdentities"), true);
      JTextArea text = new JTextArea();
      text.setFont(new Font("Monospaced", Font.PLAIN,9));
      text.setText(cert.toString());
      text.setEditable(false);
      // Moves the caret back to the start so the scroll pane opens at the top of the certificate
      // text rather than at its end.
      text.setCaretPosition(0);
      JScrollPane scroller = new JScrollPane(text);
      scroller.setPreferredSize(new Dimension(500,300));
      JPanel fb = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      JButton ok = new JButton(UIManager.getString("PDFViewer.OK"));
      // Hides and then disposes the dialog, releasing its native resources and ending the modal
      // wait.
      ok.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
              dialog.setVisible(false);
              dialog.dispose();
          }
      });
      fb.add(ok);
      JPanel p = new JPanel(new BorderLayout());
      p.add(scroller, BorderLayout.CENTER);
      p.add(fb, BorderLayout.SOUTH);
      dialog.setContentPane(p);
      dialog.setResizable(true);
      dialog.pack();
      dialog.setLocationRelativeTo(root);
      // Without this listener a close-box click would only hide the dialog, because JDialog hides
      // on close by default, and the dialog would not be disposed.
      dialog.addWindowListener(new WindowAdapter() {
          public void windowClosing(WindowEvent evt) {
              dialog.dispose();
          }
      });
      dialog.setVisible(true);
  }
}
