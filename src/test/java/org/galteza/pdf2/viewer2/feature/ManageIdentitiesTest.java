package org.galteza.pdf2.viewer2.feature;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.galteza.pdf2.viewer2.KeyStoreManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The KeyStore work behind the Digital Identities dialog, without the dialog.
 */
class ManageIdentitiesTest {

    @TempDir
    Path dir;

    @Test
    void createSaveReloadDelete() throws Exception {
        File file = dir.resolve("ids.jks").toFile();
        KeyStoreManager m = new KeyStoreManager();
        m.loadKeyStore(file, "storepass".toCharArray());
        m.createSelfSignedKey("me", "Jane Doe", "Unit", "Org", "City", "State", "GB", "keypass".toCharArray(), 730);
        assertTrue(m.isChanged());
        m.saveKeyStore();
        assertFalse(m.isChanged());

        KeyStoreManager again = new KeyStoreManager();
        again.loadKeyStore(file, "storepass".toCharArray());
        KeyStore ks = again.getKeyStore();
        assertTrue(ks.isKeyEntry("me"));
        X509Certificate cert = (X509Certificate)ks.getCertificate("me");
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        assertNotNull(ks.getKey("me", "keypass".toCharArray()));

        FilteredAliasList identities = new FilteredAliasList(true, true, 0);
        identities.setKeyStoreManager(again);
        assertEquals(1, identities.getModel().getSize());
        again.deleteEntry("me");
        assertEquals(0, identities.getModel().getSize());
    }

    @Test
    void wrongPassword() throws Exception {
        File file = dir.resolve("ids.jks").toFile();
        KeyStoreManager m = new KeyStoreManager();
        m.loadKeyStore(file, "storepass".toCharArray());
        m.saveKeyStore();
        assertThrows(java.io.IOException.class, () -> new KeyStoreManager().loadKeyStore(file, "wrong".toCharArray()));
    }
}
