package org.galteza.pdf2.viewer2.feature;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.galteza.pdf2.viewer2.util.KeyStoreAliasList;

/**
 * KeyStoreAliasList that displays private key entries (type 0), or
 * trusted certificate entries of the requested kind (type 1: end-entity
 * certificates, otherwise the rest)
 */
class ManageIdentities$12 extends KeyStoreAliasList {

  ManageIdentities$12(ManageIdentities manageIdentities, boolean firstFlag, boolean secondFlag, int type) {
    super(firstFlag, secondFlag);
    this.this$0 = manageIdentities;
    this.type = type;
  }

  /**
   * Returns true only for entries the list should show. Any failure hides the alias instead of
   * breaking the list.
   */
  public boolean isDisplayed(KeyStore keystore, String alias) {
    try {
      if (this.type == 0) {
        if (keystore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
          return true;
        }
      } else {
        if (keystore.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) {
          X509Certificate x509Certificate = (X509Certificate)keystore.getCertificate(alias);
          boolean endEntity = false;
          try {
            // A v3 certificate without CA basic constraints
            endEntity = x509Certificate.getVersion() == 3 && x509Certificate.getBasicConstraints() == -1;
          }
          catch (Exception exception) {
            // Goes to the outer catch, which prints the trace and hides the alias.
            throw exception;
          }
          // getBasicConstraints is -1 for non-CA certificates. Type 1 keeps end-entity
          // certificates, and any other non-zero type keeps CA or pre-v3 ones.
          return endEntity == (this.type == 1);
        }
      }
      return false;
    }
    catch (Exception exception) {
      exception.printStackTrace();
      return false;
    }
  }

  final int type;
  final ManageIdentities this$0;
}
