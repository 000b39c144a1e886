/*
 * Dialog panel that checks the new-identity form before it can be accepted. validateDialog returns
 * a localized message for the first rule that fails, or null when every rule passes.
 */
package org.galteza.pdf2.viewer2.feature;

import java.util.Arrays;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.util.DialogPanel;

class NewIdentityDialog extends DialogPanel {
    JTextField name;
    JTextField unit;
    JTextField org;
    JTextField city;
    JTextField state;
    JPasswordField password;
    JPasswordField confirmpassword;
    NewIdentityDialog(JTextField name, JTextField unit, JTextField org, JTextField city, JTextField state, JPasswordField password, JPasswordField confirmpassword) {
        super();
        this.name=name;
        this.unit=unit;
        this.org=org;
        this.city=city;
        this.state=state;
        this.password=password;
        this.confirmpassword=confirmpassword;
    }
    public String validateDialog() {
        // At least one of name, unit and organization must be non-blank. For example, three fields
        // holding only spaces trim to an empty string and fail this rule.
        if ((name.getText().trim() + unit.getText().trim() +org.getText().trim()).length()==0) {
            return UIManager.getString("PDFViewer.OneNameRequired");
        }
        // Double quotes are refused in any of the five text fields, and the fields are checked
        // untrimmed.
        if ((name.getText() + unit.getText() + org.getText() + city.getText() + state.getText()).indexOf("\"")>=0) {
            return Util.getUIString("PDFViewer.InvalidWhy", "No \" allowed in Name");
        }
        // The mismatch test comes before the empty test, so two empty password fields pass it and
        // then fail as an unchosen password.
        if (!Arrays.equals(password.getPassword(), confirmpassword.getPassword())) {
            return UIManager.getString("PDFViewer.PasswordMismatch");
        }
        if (password.getPassword().length==0) {
            return UIManager.getString("PDFViewer.ChoosePassword");
        }
        return null;
    }
}
