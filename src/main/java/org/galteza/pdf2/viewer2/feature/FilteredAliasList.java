/*
 * Alias list whose isDisplayed filter depends on type. A type of 0 shows key entries, and any
 * other value shows only certificate entries, split by whether each is a non-CA certificate.
 */
package org.galteza.pdf2.viewer2.feature;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.galteza.pdf2.viewer2.util.KeyStoreAliasList;

class FilteredAliasList extends KeyStoreAliasList {
    int type;
    FilteredAliasList(boolean multi, boolean create, int type) {
        super(multi, create);
        this.type=type;
    }
    public boolean isDisplayed(KeyStore ks, String alias) {
        try {
            if (type==0)
                return ks.isKeyEntry(alias);
        
            if (ks.isKeyEntry(alias))
                return false;
            X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
            boolean christian = false;
            // Only version 3 certificates carry basic constraints, and -1 there marks a non-CA, so
            // christian is true only for a v3 non-CA certificate.
            if (cert.getVersion()==3) {
                christian = cert.getBasicConstraints()==-1;
            }
            // Type 1 keeps christian entries and other nonzero types keep the rest. For example, a
            // v1 certificate leaves christian false, so it shows for type 2 but not for type 1.
            return christian==(type==1);
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
