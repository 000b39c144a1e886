package org.galteza.pdf2.viewer2.feature;

import java.security.GeneralSecurityException;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.galteza.pdf2.viewer2.util.LongRunningTask;

/**
 * This task creates a new self-signed key in the keystore, valid for 730 days
 */
class ManageIdentities$9 extends LongRunningTask {

  ManageIdentities$9(ManageIdentities manageIdentities, String alias, JTextField name, JTextField unit, JTextField org, JTextField city, JTextField state, JComboBox country, JPasswordField password) {
    super();
    this.this$0 = manageIdentities;
    this.val$alias = alias;
    this.val$name = name;
    this.val$unit = unit;
    this.val$org = org;
    this.val$city = city;
    this.val$state = state;
    this.val$country = country;
    this.val$password = password;
  }

  /**
   * Key generation cannot be stopped once it has started.
   */
  public boolean isCancellable() {
    return false;
  }

  /**
   * No real progress is known, so a fixed half-way value is reported.
   */
  public float getProgress() {
    return 0.5f;
  }

  public void run() throws GeneralSecurityException {
    // Field values are read when the task runs, not when it is created. 730 days is about two
    // years of validity. The country item must be a String.
    this$0.keyStoreManager.createSelfSignedKey(this.val$alias, this.val$name.getText(), this.val$unit.getText(), this.val$org.getText(), this.val$city.getText(), this.val$state.getText(), (String)this.val$country.getSelectedItem(), this.val$password.getPassword(), 730);
  }

  final String val$alias;
  final JTextField val$name;
  final JTextField val$unit;
  final JTextField val$org;
  final JTextField val$city;
  final JTextField val$state;
  final JComboBox val$country;
  final JPasswordField val$password;
  final ManageIdentities this$0;
}
