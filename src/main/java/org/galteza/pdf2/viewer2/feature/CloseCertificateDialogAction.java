/*
 * Button listener that hides and then disposes the given dialog. For a modal dialog, hiding it
 * ends the blocking setVisible(true) call in the code that opened it.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class CloseCertificateDialogAction implements ActionListener {
    private JDialog dialog;
    CloseCertificateDialogAction(JDialog dialog) {
        this.dialog=dialog;
    }
    public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
        dialog.dispose();
    }
}
