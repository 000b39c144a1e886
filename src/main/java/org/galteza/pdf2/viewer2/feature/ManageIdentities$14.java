package org.galteza.pdf2.viewer2.feature;

import javax.swing.JPasswordField;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.util.DialogPanel;
import org.galteza.pdf2.viewer2.util.KeyStoreAliasList;

/**
 * This dialog checks the password entered for the identity selected in the list.
 */
class ManageIdentities$14 extends DialogPanel {

  ManageIdentities$14(ManageIdentities manageIdentities, KeyStoreAliasList keyStoreAliasList, JPasswordField passwordField) {
    super();
    this.this$0 = manageIdentities;
    this.val$list = keyStoreAliasList;
    this.val$password = passwordField;
  }

  public String validateDialog() {
    try {
      // getKey fails on a wrong password. Any exception here, whatever the cause, is reported as a
      // wrong password.
      this.val$list.getKeyStoreManager().getKeyStore().getKey((String)this.val$list.getSelectedValue(), this.val$password.getPassword());
    }
    catch (Exception exception) {
      return UIManager.getString("PDFViewer.WrongPassword");
    }
    // Null means the input is accepted.
    return null;
  }

  final KeyStoreAliasList val$list;
  final JPasswordField val$password;
  final ManageIdentities this$0;
}
