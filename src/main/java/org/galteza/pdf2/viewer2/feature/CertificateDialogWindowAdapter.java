/*
 * Disposes the dialog it was built with when the user closes its window, so closing from the title
 * bar releases it just as the OK button does.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

class CertificateDialogWindowAdapter extends WindowAdapter {
    private JDialog dialog;
    CertificateDialogWindowAdapter(JDialog dialog) {
        this.dialog=dialog;
    }
    public void windowClosing(WindowEvent e) {
        dialog.dispose();
    }
}
