/*
 * Accepts the typed password only if it unlocks the key of the selected alias. Reading the key
 * with that password is the test; any exception yields the wrong-password message, and a null
 * result accepts the dialog.
 */
package org.galteza.pdf2.viewer2.feature;

import javax.swing.JPasswordField;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.util.DialogPanel;
import org.galteza.pdf2.viewer2.util.KeyStoreAliasList;

class PasswordDialog extends DialogPanel {
  private final KeyStoreAliasList list;
  private final JPasswordField password;

  PasswordDialog(KeyStoreAliasList list, JPasswordField password) {
      this.list = list;
      this.password = password;
  }

  public String validateDialog() {
      try {
          list.getKeyStoreManager().getKeyStore().getKey((String)list.getSelectedValue(), password.getPassword());
          return null;
      } catch (Exception e) {
          return UIManager.getString("PDFViewer.WrongPassword");
      }
  }
}
