/*
 * Decides which keystore entries an alias list shows, according to the list kind chosen at
 * construction. Private-key entries pass only for kind 0; other kinds accept only
 * trusted-certificate entries and split them by whether the certificate is an end entity.
 */
package org.galteza.pdf2.viewer2.feature;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.galteza.pdf2.viewer2.util.KeyStoreAliasList;

class FilteredAliasList extends KeyStoreAliasList { 
    // 0 lists private keys, 1 lists trusted end-entity certificates, anything else the other trusted certificates
    private int type;
    FilteredAliasList(boolean canDelete, boolean canCreateSelfSigned, int type) {
        super(canDelete, canCreateSelfSigned);
        this.type = type;
    }
    public boolean isDisplayed(KeyStore ks, String alias) {
        try {
            if (type == 0) {
                return ks.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class);
            }
            else if (!ks.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class))
                return false;

            // A certificate that is not X.509 makes this cast throw, and the catch below then
            // hides the entry.
            X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
            // A certificate counts as an end entity only when it is version 3 and has no
            // basic-constraints extension (the getter returns -1). A version 1 certificate
            // therefore always falls into the non-end-entity list.
            boolean isEndEntity = (cert.getVersion() == 3 && cert.getBasicConstraints() == -1);
            // For kind 1 this keeps end entities; for any other kind it keeps the rest. For
            // example, a CA certificate gives isEndEntity false, so it is shown for kind 2 and
            // hidden for kind 1.
            return isEndEntity == (type == 1);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
