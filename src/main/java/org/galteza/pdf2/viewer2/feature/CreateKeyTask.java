/*
 * Long-running task that creates a self-signed key in identities.r from the form fields it holds.
 * The fields are read only when run is called, so the key uses their values at run time rather
 * than at construction.
 */
package org.galteza.pdf2.viewer2.feature;

import java.security.GeneralSecurityException;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.galteza.pdf2.viewer2.util.LongRunningTask;

class CreateKeyTask extends LongRunningTask {
    ManageIdentities identities;
    String alias;
    JTextField name;
    JTextField unit;
    JTextField org;
    JTextField city;
    JTextField state;
    JComboBox country;
    JPasswordField password;
    CreateKeyTask(ManageIdentities identities, String alias, JTextField name, JTextField unit, JTextField org, JTextField city, JTextField state, JComboBox country, JPasswordField password) {
        this.identities=identities;
        this.alias=alias;
        this.name=name;
        this.unit=unit;
        this.org=org;
        this.city=city;
        this.state=state;
        this.country=country;
        this.password=password;
    }
    public boolean isCancellable() {
        return false;
    }
    /**
     * Progress is fixed at halfway because the single creation call offers no intermediate steps
     * to measure.
     */
    public float getProgress() {
        return 0.5f;
    }
    public void run() throws GeneralSecurityException {
        // The country combo's selected item is cast to String, so the combo must hold Strings. The
        // password goes in as the char array from getPassword.
        identities.r.createSelfSignedKey(alias,name.getText(),unit.getText(),org.getText(),city.getText(),state.getText(),(String)country.getSelectedItem(),password.getPassword(),730);
    }
}
