/*
 * Creates a self-signed key for the given alias as a long-running task. The text fields, country
 * choice and password are read only when run executes, not at construction. The task cannot be
 * cancelled and always reports progress 0.5, because the key generation gives no progress steps.
 */
package org.galteza.pdf2.viewer2.feature;

import java.security.GeneralSecurityException;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.galteza.pdf2.viewer2.util.LongRunningTask;

class SelfSignedKeyTask extends LongRunningTask { 
  private final ManageIdentities identities;
  private final String alias;
  private final JTextField name, unit, org, city, state;
  private final JComboBox country;
  private final JPasswordField password;

  SelfSignedKeyTask(ManageIdentities identities, String alias, JTextField name, JTextField unit, JTextField org, JTextField city, JTextField state, JComboBox country, JPasswordField password) {
      this.identities = identities;
      this.alias = alias;
      this.name = name;
      this.unit = unit;
      this.org = org;
      this.city = city;
      this.state = state;
      this.country = country;
      this.password = password;
  }

  public boolean isCancellable() {
      return false;
  }

  public float getProgress() {
      return .5f;
  }

  // The key is valid for 730 days
  public void run() throws GeneralSecurityException {
      // The selected country item is cast to String, so the combo box is expected to hold String
      // entries.
      identities.keyStoreManager.createSelfSignedKey(alias, name.getText(), unit.getText(), org.getText(), city.getText(), state.getText(), (String)country.getSelectedItem(), password.getPassword(), 730);
  }
}
