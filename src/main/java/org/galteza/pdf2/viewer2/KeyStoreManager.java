package org.galteza.pdf2.viewer2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.galteza.util.X509V3CertificateGenerator;

/**
 * Holds the KeyStore of the user's digital identities: loads it from a file, changes it and saves
 * it back. Listeners are told of every change.
 */
public class KeyStoreManager {
    private KeyStore keystore;
    private File file;
    private char[] password;
    private String type = "JKS";
    private boolean changed;
    private final List listeners = new ArrayList();

    public KeyStoreManager() {
    }

    /**
     * Return the KeyStore, or null if none is loaded
     */
    public KeyStore getKeyStore() {
        return keystore;
    }

    /**
     * Whether the KeyStore has changes that have not been saved
     */
    public boolean isChanged() {
        return changed;
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    private void fireChanged() {
        ChangeEvent e = new ChangeEvent(this);
        Object[] l = listeners.toArray();
        for (int i = 0; i < l.length; i++) {
            ((ChangeListener)l[i]).stateChanged(e);
        }
    }

    /**
     * Load the KeyStore from the file with the password
     */
    public void loadKeyStore(File file, char[] password) throws IOException, GeneralSecurityException {
        String type = file.getName().toLowerCase().matches(".*\\.(p12|pfx)") ? "PKCS12" : "JKS";
        KeyStore ks = KeyStore.getInstance(type);
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            try {
                ks.load(in, password);
            } finally {
                in.close();
            }
        } else {
            ks.load(null, password);
        }
        this.keystore = ks;
        this.type = type;
        this.file = file;
        this.password = password;
        this.changed = false;
        fireChanged();
    }

    /**
     * Ask the user for a KeyStore file and its password, and load it. Return false if the user
     * cancelled.
     */
    public boolean loadKeyStore(JComponent root) throws IOException, GeneralSecurityException {
        JFileChooser chooser = chooser();
        JPasswordField pw = new JPasswordField(20);
        KeyStoreDialogPanel dialog = new KeyStoreDialogPanel(this, true, pw, chooser);
        dialog.addComponent(chooser);
        dialog.addComponent(pw);
        if (!dialog.showDialog(root, UIManager.getString("PDFViewer.DigitalIdentities"))) {
            return false;
        }
        loadKeyStore(chooser.getSelectedFile(), pw.getPassword());
        return true;
    }

    private JFileChooser chooser() {
        JFileChooser chooser = Util.fixFileChooser(new JFileChooser(file == null ? new File(System.getProperty("user.home")) : file.getParentFile()));
        chooser.setControlButtonsAreShown(false);
        if (file != null) {
            chooser.setSelectedFile(file);
        }
        return chooser;
    }

    /**
     * Save the KeyStore to the file it was loaded from
     */
    public void saveKeyStore() throws IOException, GeneralSecurityException {
        if (keystore == null || file == null) {
            throw new IOException("No KeyStore is loaded");
        }
        OutputStream out = new FileOutputStream(file);
        try {
            keystore.store(out, password);
        } finally {
            out.close();
        }
        changed = false;
        fireChanged();
    }

    /**
     * Ask the user for a file and a password, and save the KeyStore there. Return false if the
     * user cancelled.
     */
    public boolean saveKeyStore(JComponent root) throws IOException, GeneralSecurityException {
        JFileChooser chooser = chooser();
        JPasswordField pw = new JPasswordField(20);
        KeyStoreDialogPanel dialog = new KeyStoreDialogPanel(this, false, pw, chooser);
        dialog.addComponent(chooser);
        dialog.addComponent(pw);
        if (!dialog.showDialog(root, UIManager.getString("PDFViewer.DigitalIdentities"))) {
            return false;
        }
        file = chooser.getSelectedFile();
        password = pw.getPassword();
        saveKeyStore();
        return true;
    }

    /**
     * Discard the changes: load the KeyStore again from its file
     */
    public void cancelKeyStore() {
        if (changed && file != null) {
            try {
                loadKeyStore(file, password);
            } catch (Exception e) {
                keystore = null;
                changed = false;
                fireChanged();
            }
        }
    }

    /**
     * Delete the entry with the alias
     */
    public void deleteEntry(String alias) throws GeneralSecurityException {
        keystore.deleteEntry(alias);
        changed = true;
        fireChanged();
    }

    /**
     * Create a new RSA key and a self-signed certificate for it, valid for the number of days,
     * and store them under the alias, protected by the password. Empty names are left out.
     */
    public void createSelfSignedKey(String alias, String cn, String ou, String o, String l, String st, String c, char[] password, int days) throws GeneralSecurityException {
        StringBuffer dn = new StringBuffer();
        String[] keys = { "CN", "OU", "O", "L", "ST", "C" };
        String[] values = { cn, ou, o, l, st, c };
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null && values[i].trim().length() > 0) {
                if (dn.length() > 0) {
                    dn.append(", ");
                }
                dn.append(keys[i]).append("=\"").append(values[i].trim()).append('"');
            }
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair pair = kpg.generateKeyPair();
        X500Principal name = new X500Principal(dn.toString());
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        long now = System.currentTimeMillis();
        gen.setSerialNumber(BigInteger.valueOf(now));
        gen.setIssuerDN(name);
        gen.setSubjectDN(name);
        gen.setNotBefore(new Date(now - 60000L));
        gen.setNotAfter(new Date(now + days * 86400000L));
        gen.setPublicKey(pair.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        X509Certificate cert = gen.generate(pair.getPrivate());
        keystore.setKeyEntry(alias, pair.getPrivate(), password, new Certificate[] { cert });
        changed = true;
        fireChanged();
    }
}
