/*
 * Wraps the JDK's default X509 trust manager and installs it in a TLS context whose socket factory
 * becomes the default for HttpsURLConnection. Client checks and the accepted issuers go straight
 * to the wrapped manager. A server chain that the wrapped manager rejects still passes if the user
 * confirms trust in its first certificate through a dialog shown on the event thread. Confirmed
 * certificates are kept for the life of this manager. If the dialog fails or the user declines,
 * the original exception is thrown.
 */
package org.galteza.pdf2.viewer2.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.galteza.pdf2.viewer2.PDFViewer;

/**
 * A trust manager for the HTTPS connections the viewer makes: a server certificate trusted by the
 * JDK's trust store is accepted, and any other is accepted only if the user agrees to trust it
 * (for the rest of the session).
 */
public class KeyStoreTrustManager implements X509TrustManager {
    private final X509TrustManager standard;
    private final PDFViewer viewer;
    /**
     * Guarded by synchronizing on itself, since checks may run on several connection threads.
     */
    private final Set accepted = new HashSet();

    KeyStoreTrustManager(X509TrustManager standard, PDFViewer viewer) {
        this.standard = standard;
        this.viewer = viewer;
    }

    /**
     * Install a KeyStoreTrustManager for the HTTPS connections of this JVM
     */
    public static void install(PDFViewer viewer) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JDK's default trust store.
        factory.init((KeyStore)null);
        TrustManager[] managers = factory.getTrustManagers();
        // Only the first X509TrustManager is wrapped; if there is none, nothing is installed and
        // no error is raised.
        for (int i = 0; i < managers.length; i++) {
            if (managers[i] instanceof X509TrustManager) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] { new KeyStoreTrustManager((X509TrustManager)managers[i], viewer) }, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
                return;
            }
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        standard.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            standard.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            // With no certificate there is nothing to show the user, so the rejection stands.
            if (chain == null || chain.length == 0) {
                throw e;
            }
            // The first certificate of the chain is the server's own; only it is remembered and
            // shown.
            final X509Certificate cert = chain[0];
            synchronized (accepted) {
                if (accepted.contains(cert)) {
                    return;
                }
            }
            // A one-element array lets the anonymous Runnable pass its answer back.
            final boolean[] ok = new boolean[1];
            Runnable ask = new Runnable() {
                public void run() {
                    ok[0] = JOptionPane.showConfirmDialog(viewer, "Trust the certificate of \"" + cert.getSubjectX500Principal().getName() + "\", issued by \"" + cert.getIssuerX500Principal().getName() + "\"?", "Certificate", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
                }
            };
            try {
                // invokeAndWait cannot be called from the event thread, so the dialog runs
                // directly there.
                if (SwingUtilities.isEventDispatchThread()) {
                    ask.run();
                } else {
                    SwingUtilities.invokeAndWait(ask);
                }
            } catch (Exception e2) {
                // If the dialog cannot be run or waiting is interrupted, the original rejection is
                // thrown.
                throw e;
            }
            if (!ok[0]) {
                throw e;
            }
            // Remembered so later connections to the same server are not asked about again.
            synchronized (accepted) {
                accepted.add(cert);
            }
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return standard.getAcceptedIssuers();
    }
}
