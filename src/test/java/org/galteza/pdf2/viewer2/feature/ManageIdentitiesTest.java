/*
 * Tests KeyStoreManager in a per-test temporary directory. It creates a self-signed identity,
 * saves it, reloads it with the store password and checks the certificate and key. A
 * FilteredAliasList is tied to the manager and must follow its deletes, and a wrong password must
 * fail with IOException. The last test needs a display. It opens the identities dialog from a
 * PDFViewer, fills in the file chooser and password, clicks OK, and checks the management dialog's
 * buttons lie inside their panel.
 */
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
 * The KeyStore work behind the Digital Identities dialog, and the dialog itself (under a display).
 */
class ManageIdentitiesTest {

    /**
     * JUnit gives each test a new empty directory, so "ids.jks" does not exist when the test
     * starts.
     */
    @TempDir
    Path dir;

    @Test
    void createSaveReloadDelete() throws Exception {
        File file = dir.resolve("ids.jks").toFile();
        KeyStoreManager m = new KeyStoreManager();
        // The file does not exist yet; the test expects this load to start an empty store that
        // `saveKeyStore` later writes.
        m.loadKeyStore(file, "storepass".toCharArray());
        m.createSelfSignedKey("me", "Jane Doe", "Unit", "Org", "City", "State", "GB", "keypass".toCharArray(), 730);
        // Adding a key sets the changed flag, and saving clears it.
        assertTrue(m.isChanged());
        m.saveKeyStore();
        assertFalse(m.isChanged());

        KeyStoreManager again = new KeyStoreManager();
        again.loadKeyStore(file, "storepass".toCharArray());
        KeyStore ks = again.getKeyStore();
        assertTrue(ks.isKeyEntry("me"));
        X509Certificate cert = (X509Certificate)ks.getCertificate("me");
        // Subject equal to issuer shows the certificate signed itself.
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        // The key is read with its own password, which differs from the store password.
        assertNotNull(ks.getKey("me", "keypass".toCharArray()));

        // The list's model follows the manager, so it shows 1 entry now and 0 after the delete,
        // without the list being set up again.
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
        // Saves an empty store so the file exists for the wrong-password load below.
        m.saveKeyStore();
        assertThrows(java.io.IOException.class, () -> new KeyStoreManager().loadKeyStore(file, "wrong".toCharArray()));
    }

    /**
     * Polls up to 100 times, 50 ms apart, for a showing JDialog other than `not`. Returns the
     * first one found, or null on timeout; `not` lets the caller skip a dialog already open.
     */
    static javax.swing.JDialog showing(java.awt.Window not) throws Exception {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof javax.swing.JDialog && w.isShowing() && w != not) {
                    return (javax.swing.JDialog)w;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search in child order, going into nested containers. Returns the first component
     * of `type`, or null when none is found.
     */
    static <T> T find(java.awt.Container c, Class<T> type) {
        for (java.awt.Component child : c.getComponents()) {
            Object found = type.isInstance(child) ? child : child instanceof java.awt.Container ? find((java.awt.Container)child, type) : null;
            if (found != null) {
                return type.cast(found);
            }
        }
        return null;
    }

    @Test
    void typedKeyStoreOpensAndEntryButtonsShow() throws Exception {
        org.junit.jupiter.api.Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless(), "needs a display");
        File file = dir.resolve("ids.jks").toFile();
        KeyStoreManager m = new KeyStoreManager();
        m.loadKeyStore(file, "storepass".toCharArray());
        m.createSelfSignedKey("me", "Jane Doe", "Unit", "Org", "City", "State", "GB", "keypass".toCharArray(), 730);
        m.saveKeyStore();
        ManageIdentities identities = new ManageIdentities();
        org.galteza.pdf2.viewer2.PDFViewer viewer = new org.galteza.pdf2.viewer2.PDFViewer(new java.util.ArrayList(java.util.Arrays.asList(identities)));
        // `invokeLater` leaves the test thread free to find the dialog that the action opens on
        // the event thread.
        javax.swing.SwingUtilities.invokeLater(() -> identities.action(new org.galteza.pdf2.viewer2.ViewerEvent(viewer, null)));
        // The KeyStore's name is typed in the file chooser, with its password, then OK
        javax.swing.JDialog open = showing(null);
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            // The text field is looked for inside the file chooser, so the path goes into the
            // chooser's file name field and not another field of the dialog.
            find(find(open, javax.swing.JFileChooser.class), javax.swing.JTextField.class).setText(file.getPath());
            find(open, javax.swing.JPasswordField.class).setText("storepass");
        });
        // Clicked through `invokeLater` for the same reason: the click leads to a further dialog
        // that the test thread must find.
        javax.swing.SwingUtilities.invokeLater(open.getRootPane().getDefaultButton()::doClick);
        // Passing `open` keeps the file dialog, if still showing, from being taken for the
        // management dialog.
        javax.swing.JDialog manage = showing(open);
        assertTrue(manage.getContentPane() instanceof ManagementDialog, "the identities are shown");
        javax.swing.SwingUtilities.invokeAndWait(() -> find(manage, javax.swing.JList.class).setSelectedIndex(0));
        // An empty task waits until the events queued by the selection have run, so the bounds
        // below are measured after layout.
        javax.swing.SwingUtilities.invokeAndWait(() -> { });    // laid out
        javax.swing.JPanel details = (javax.swing.JPanel)find(manage, javax.swing.JSplitPane.class).getBottomComponent();
        // Each button's bounds are converted into the details panel's coordinates and must fit
        // within its width.
        for (java.awt.Component button : ((java.awt.Container)details.getComponent(1)).getComponents()) {     // Show, Export, Delete
            java.awt.Rectangle r = javax.swing.SwingUtilities.convertRectangle(button.getParent(), button.getBounds(), details);
            assertTrue(r.x >= 0 && r.x + r.width <= details.getWidth(), r + " within " + details.getWidth());
        }
        javax.swing.SwingUtilities.invokeAndWait(manage::dispose);
    }
}
