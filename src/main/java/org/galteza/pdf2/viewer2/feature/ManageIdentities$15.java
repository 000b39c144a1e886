package org.galteza.pdf2.viewer2.feature;

import java.util.Arrays;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.util.DialogPanel;

/**
 * This is the dialog which asks the user for the attributes of a new self-signed identity.
 */
class ManageIdentities$15 extends DialogPanel {

  ManageIdentities$15(ManageIdentities manageIdentities, JTextField name, JTextField unit, JTextField org, JTextField city, JTextField state, JPasswordField password, JPasswordField confirmPassword) {
    super();
    this.this$0 = manageIdentities;
    this.val$name = name;
    this.val$unit = unit;
    this.val$org = org;
    this.val$city = city;
    this.val$state = state;
    this.val$password = password;
    this.val$confirmpassword = confirmPassword;
  }

  public String validateDialog() {
    // Trimmed name, unit and org must not all be blank. City and state alone do not count as a
    // name.
    String names = new StringBuffer().append(this.val$name.getText().trim()).append(this.val$unit.getText().trim()).append(this.val$org.getText().trim()).toString();
    if (names.length() == 0) {
      return UIManager.getString("PDFViewer.OneNameRequired");
    }
    // This check uses all five fields untrimmed. Any double quote in any of them is rejected.
    if ((names = new StringBuffer().append(this.val$name.getText()).append(this.val$unit.getText()).append(this.val$org.getText()).append(this.val$city.getText()).append(this.val$state.getText()).toString()).indexOf("\"") >= 0) {
      return Util.getUIString("PDFViewer.InvalidWhy", "No \" allowed in Name");
    }
    // Arrays.equals compares the characters of both char arrays.
    if (!Arrays.equals(this.val$password.getPassword(), this.val$confirmpassword.getPassword())) {
      return UIManager.getString("PDFViewer.PasswordMismatch");
    }
    // This runs after the mismatch check, so two empty fields get the choose-password message.
    if (this.val$password.getPassword().length == 0) {
      return UIManager.getString("PDFViewer.ChoosePassword");
    }
    // Null tells the dialog that every check passed.
    return null;
  }

  final JTextField val$name;
  final JTextField val$unit;
  final JTextField val$org;
  final JTextField val$city;
  final JTextField val$state;
  final JPasswordField val$password;
  final JPasswordField val$confirmpassword;
  final ManageIdentities this$0;
}
