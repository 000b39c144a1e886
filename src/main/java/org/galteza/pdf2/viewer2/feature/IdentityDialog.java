/*
 * Checks the fields of the new-identity form. Returning null accepts the dialog, and any other
 * string is the message shown to the user.
 */
package org.galteza.pdf2.viewer2.feature;

import java.util.Arrays;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.util.DialogPanel;

class IdentityDialog extends DialogPanel {
  private final JTextField name, unit, org, city, state;
  private final JPasswordField password, confirmpassword;

  IdentityDialog(JTextField name, JTextField unit, JTextField org, JTextField city, JTextField state, JPasswordField password,JPasswordField confirmpassword) {
      this.name = name;
      this.unit = unit;
      this.org = org;
      this.city = city;
      this.state = state;
      this.password = password;
      this.confirmpassword = confirmpassword;
  }

  public String validateDialog() {
      // At least one of name, unit and organisation must contain non-blank text. For example,
      // spaces in all three trim to an empty string and are rejected.
      if ((name.getText().trim() + unit.getText().trim() + org.getText().trim()).length() == 0) {
          return UIManager.getString("PDFViewer.OneNameRequired");
      }
      else if ((name.getText() + unit.getText() + org.getText() + city.getText() + state.getText()).indexOf("\"") >= 0) {
          return Util.getUIString("PDFViewer.InvalidWhy", "No \" allowed in Name");
      }
      // Mismatch is tested before emptiness, so two empty password fields pass this check and are
      // then rejected below.
      if (!Arrays.equals(password.getPassword(), confirmpassword.getPassword())) {
          return UIManager.getString("PDFViewer.PasswordMismatch");
      }
      if (password.getPassword().length == 0) {
          return UIManager.getString("PDFViewer.ChoosePassword");
      }

      return null;
  }
}
