/*
 * Panel for choosing a key store file, where validateDialog returns a message string looked up in
 * UIManager for the first missing input, or null once both checks pass.
 */
package org.galteza.pdf2.viewer2;

import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.util.DialogPanel;

class KeyStoreDialogPanel extends DialogPanel {
    final boolean open;
    final JPasswordField passwordfield;
    final JFileChooser filechooser;
    final KeyStoreManager keyStoreManager;

    KeyStoreDialogPanel(KeyStoreManager keyStoreManager, boolean open, JPasswordField pwf, JFileChooser fc) {
        super();
        this.keyStoreManager = keyStoreManager;
        this.open = open;
        this.passwordfield = pwf;
        this.filechooser = fc;
    }

    @Override
    public String validateDialog() {
        // A password is demanded only when open is false; with open true an empty password passes.
        if (!open && passwordfield.getPassword().length == 0) {
            return UIManager.getString("PDFViewer.ChoosePassword");
        }
        // Tested after the password, so when both are missing only the password message is
        // returned.
        if (filechooser.getSelectedFile() == null) {
            return UIManager.getString("PDFViewer.ChooseFile");
        }
        return null;
    }
}
