/*
 * Dialog panel that accepts only when the typed password lets the list's keystore return the key
 * for the selected alias. Any exception while fetching the key is reported as a wrong password;
 * the key itself is discarded.
 */
package org.galteza.pdf2.viewer2.feature;

import java.security.KeyStore;

import javax.swing.JPasswordField;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.util.DialogPanel;
import org.galteza.pdf2.viewer2.util.KeyStoreAliasList;

class PasswordCheckDialog extends DialogPanel {
    KeyStoreAliasList list;
    JPasswordField password;
    PasswordCheckDialog(KeyStoreAliasList list, JPasswordField password) {
        super();
        this.list=list;
        this.password=password;
    }
    public String validateDialog() {
        try {
            KeyStore keystore = list.getKeyStoreManager().getKeyStore();  
            keystore.getKey((String)list.getSelectedValue(), password.getPassword());
        }
        catch(Exception e) {
            return UIManager.getString("PDFViewer.WrongPassword");
        }
        return null;
    }
}
