/*
 * Presents several KeyStores as one. CombinedKeyStore is a KeyStore whose engine,
 * CombinedKeyStoreSpi, searches an ordered list of read stores on every lookup and sends every
 * change to one optional write store. newInstance builds the engine, wraps it, and then gives the
 * wrapper a reference to the same engine so the public helpers can reach its list and its closed
 * flag. The write store, when present, heads the list, so its entries win lookups; added stores
 * follow in insertion order. Changes are refused when there is no write store, and the key,
 * certificate and delete setters also refuse an alias held by any other store.
 */
package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Use a combination of KeyStores to provide a unified view.
 * A <code>CombinedKeyStore</code> has a single "write" <code>KeyStore</code>
 * to which changes will be stored, and one or more "read" <code>KeyStore</code>s.
 * Keys will be retrieved from whichever keystore they are first found in.
 * This behaves badly if two keystores share the same alias but correspond to
 * different entries.
 */
public class CombinedKeyStore extends KeyStore {

    /**
     * Holds the same engine object that is passed to super, so addReadStore, close and isReadOnly
     * can reach the read list and the closed flag.
     */
    private CombinedKeyStoreSpi delegate;
    
    /**
     * With a null writer, the result uses the provider of a JKS instance and the type name
     * ReadOnly. If JKS cannot be obtained, the failure surfaces as a RuntimeException. As with any
     * KeyStore, load must be called before use.
     */
    public static CombinedKeyStore newInstance(KeyStore writer) {
        CombinedKeyStoreSpi spi = new CombinedKeyStoreSpi(writer);
        CombinedKeyStore ks;
        if (writer != null) {
            ks = new CombinedKeyStore(spi, writer.getProvider(), writer.getType());
        } else {
            try {
                ks = new CombinedKeyStore(spi, KeyStore.getInstance("JKS").getProvider(), "ReadOnly");
            } catch (KeyStoreException e) {
                throw new RuntimeException(e);
            }
        }
        // The wrapper exists only after its constructor returns, so the engine link is set here,
        // before the store is handed out.
        ks.setDelegate(spi);
        return ks;
    }

    CombinedKeyStore(CombinedKeyStoreSpi spi, Provider provider, String type) {
        super(spi, provider, type);
    }

    private void setDelegate(CombinedKeyStoreSpi delegate) {
        this.delegate = delegate;
    }

    /**
     * Add a KeyStore to the list of read KeyStores. The KeyStore should
     * have already been loaded before calling this method.
     */
    public void addReadStore(KeyStore store) {
        // After close, this call is silently ignored rather than failing.
        if (!delegate.closed) {
            delegate.addReadStore(store);
        }
    }

    /**
     * Close the keystore from any further modifications. Subsequent calls to
     * {@link #addReadStore} will have no effect.
     */
    public void close() {
        // Only addReadStore checks this flag; lookups and changes through the write store keep
        // working after close.
        delegate.closed = true;
    }

    /**
     * Return true if the specified alias is found in a read KeyStore other than
     * the write KeyStore passed to {@link #newInstance}, and so cannot be modified.
     * Also returns true if a KeyStore could not be queried.
     */
    public boolean isReadOnly(String alias) {
        // A store that throws while being queried counts as holding the alias, so the guarded
        // setters then refuse it.
        return delegate.hasReadOnlyAlias(alias);
    }


    private static class CombinedKeyStoreSpi extends KeyStoreSpi {

        /**
         * Null makes the combined store read-only. When set, this store is also the first element
         * of readStores.
         */
        private final KeyStore writeStore;
        /**
         * This is the search order for every lookup; the Vector keeps insertion order.
         */
        private final Vector<KeyStore> readStores;
        /**
         * Set by close and read only by the outer addReadStore.
         */
        private boolean closed;

        CombinedKeyStoreSpi(KeyStore writeStore) {
            this.writeStore = writeStore;
            readStores = new Vector<KeyStore>();
            if (writeStore != null) {
                readStores.add(writeStore);
            }
        }

        private void addReadStore(KeyStore store) {
            // Another combined store is flattened into its read stores, skipping any that contains
            // reports as already listed, so no store is searched twice. Its write store becomes a
            // plain read store here, so aliases it holds become read-only in this store.
            if (store instanceof CombinedKeyStore) {
                Enumeration e = ((CombinedKeyStore)store).delegate.readStores.elements();
                while (e.hasMoreElements()) {
                    KeyStore k = (KeyStore)e.nextElement();
                    if (!readStores.contains(k)) {
                        readStores.add(k);
                    }
                }
            } else {
                // A plain store is appended without a duplicate check. Adding it twice makes it
                // appear twice in aliases and count twice in size.
                readStores.add(store);
            }
        }

        private boolean hasReadOnlyAlias(String alias) {
            try {
                Enumeration e = readStores.elements();
                while (e.hasMoreElements()) {
                    KeyStore store = (KeyStore)e.nextElement();
                    // Only this store's write store is skipped, compared by reference. For
                    // example, if an alias exists in the write store and in one added store, the
                    // result is true, and the alias cannot be changed even in the write store.
                    if (store != writeStore && store.containsAlias(alias)) {
                        return true;
                    }
                }
                return false;
            } catch (KeyStoreException e) {
                // Any store error makes the alias count as read-only.
                return true;
            }
        }

        /**
         * Returns the first non-null key in store order. A recovery failure does not stop the
         * search, and the first one is rethrown only if no store returned the key.
         */
        public Key engineGetKey (String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            Key key = null;
            UnrecoverableKeyException ex = null;
            Enumeration e = readStores.elements();
            while (e.hasMoreElements()) {
                KeyStore store = (KeyStore)e.nextElement();
                // A store that is not loaded, or otherwise fails, throws KeyStoreException and is
                // skipped without trace.
                try {
                    key = store.getKey(alias, password);
                    if (key != null) {
                        break;
                    }
                } catch (KeyStoreException exe) {
                } catch (UnrecoverableKeyException e2) {
                    // Only the first recovery failure is kept. For example, a wrong password in
                    // the first store plus a match in the second returns the second store's key
                    // with no error.
                    if (ex == null) {
                        ex = e2;
                    }
                }
            }
            if (key == null && ex != null) {
                throw ex;
            }
            return key;
        }
        /**
         * Like the certificate, date and alias getters below, this takes the first non-null answer
         * in store order and ignores stores that throw. It returns null when no store answers.
         */
        public Certificate[] engineGetCertificateChain (String alias) {
            Certificate[] chain = null;
            Enumeration e = readStores.elements();
            while (e.hasMoreElements()) {
                KeyStore store = (KeyStore)e.nextElement();
                try {
                    chain = store.getCertificateChain(alias);
                    if (chain != null) {
                        break;
                    }
                } catch (KeyStoreException e2) {
                }
            }
            return chain;
        }

        /**
         * First certificate found for the alias in store order; stores that throw are skipped.
         */
        public Certificate engineGetCertificate (String alias) {
            Certificate cert = null;
            Enumeration e = readStores.elements();
            while (e.hasMoreElements()) {
                KeyStore store = (KeyStore)e.nextElement();
                try {
                    cert = store.getCertificate(alias);
                    if (cert != null) {
                        break;
                    }
                } catch (KeyStoreException e2) {
                }
            }
            return cert;
        }

        /**
         * The date comes from whichever store first reports one, which is not necessarily the
         * store that getKey or getCertificate would use if an earlier store failed.
         */
        public java.util.Date engineGetCreationDate (String alias) {
            java.util.Date date = null;
            Enumeration e = readStores.elements();
            while (e.hasMoreElements()) {
                KeyStore store = (KeyStore)e.nextElement();
                try {
                    date = store.getCreationDate(alias);
                    if (date != null) {
                        break;
                    }
                } catch (KeyStoreException e2) {
                }
            }
            return date;
        }

        /**
         * The two setKeyEntry forms, setCertificateEntry and deleteEntry share this guard. A
         * change reaches the write store only when no other read store holds the alias.
         */
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (writeStore == null || hasReadOnlyAlias(alias)) {
                throw new KeyStoreException("read-only");
            }
            writeStore.setKeyEntry(alias, key, password, chain);
        }

        public void engineSetKeyEntry(String alias, byte[] encodedKey, Certificate[] chain) throws KeyStoreException {
            if (writeStore == null || hasReadOnlyAlias(alias)) {
                throw new KeyStoreException("read-only");
            }
            writeStore.setKeyEntry(alias, encodedKey, chain);
        }

        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            if (writeStore == null || hasReadOnlyAlias(alias)) {
                throw new KeyStoreException("read-only");
            }
            writeStore.setCertificateEntry(alias, cert);
        }

        public void engineDeleteEntry(String alias) throws KeyStoreException {
            if (writeStore == null || hasReadOnlyAlias(alias)) {
                throw new KeyStoreException("read-only");
            }
            writeStore.deleteEntry(alias);
        }

        /**
         * Concatenates each store's aliases without removing duplicates, so an alias held by two
         * stores is listed twice.
         */
        public Enumeration<String> engineAliases() {
            Vector<String> v = new Vector<String>();
            Enumeration e = readStores.elements();
            while (e.hasMoreElements()) {
                KeyStore store = (KeyStore)e.nextElement();
                try {
                    Enumeration e2 = store.aliases();
                    while (e2.hasMoreElements()) {
                        v.add((String)e2.nextElement());
                    }
                } catch (KeyStoreException e2) {}
            }
            return v.elements();           
        }

        public boolean engineContainsAlias(String alias) {
            Enumeration e = readStores.elements();
            while (e.hasMoreElements()) {
                KeyStore store = (KeyStore)e.nextElement();
                try {
                    if (store.containsAlias(alias)) {
                        return true;
                    }
                } catch (KeyStoreException e2) {
                }
            }
            return false;
        }

        /**
         * Sum of the per-store sizes. For example, stores of 3 and 2 entries that share one alias
         * report 5, not 4.
         */
        public int engineSize() {
            int total = 0;
            Enumeration e = readStores.elements();
            while (e.hasMoreElements()) {
                KeyStore store = (KeyStore)e.nextElement();
                try {
                    total += store.size();
                } catch (KeyStoreException e2) {
                }
            }
            return total;
        }

        /**
         * True if any store reports a key entry for the alias; errors from single stores are
         * skipped.
         */
        public boolean engineIsKeyEntry(String alias) {
            Enumeration e = readStores.elements();
            while (e.hasMoreElements()) {
                KeyStore store = (KeyStore)e.nextElement();
                try {
                    if (store.isKeyEntry(alias)) {
                        return true;
                    }
                } catch (KeyStoreException e2) {
                }
            }
            return false;           
        }

        public boolean  engineIsCertificateEntry(String alias) {
            Enumeration e = readStores.elements();
            while (e.hasMoreElements()) {
                KeyStore store = (KeyStore)e.nextElement();
                try {
                    if (store.isCertificateEntry(alias)) {
                        return true;
                    }
                } catch (KeyStoreException e2) {
                }
            }
            return false;
        }

        /**
         * Returns the alias from the first store that recognises the certificate, so the same
         * certificate under different aliases yields the earliest store's name.
         */
        public String engineGetCertificateAlias (Certificate cert) {
            String alias = null;
            Enumeration e = readStores.elements();
            while (e.hasMoreElements()) {
                KeyStore store = (KeyStore)e.nextElement();
                try {
                    alias = store.getCertificateAlias(cert);
                    if (alias != null) {
                        break;
                    }
                } catch (KeyStoreException e2) {
                }
            }
            return alias;
        }

        /**
         * Only the write store's entries are written; read stores are never saved. With no write
         * store this throws IllegalStateException rather than a KeyStoreException.
         */
        public void engineStore(java.io.OutputStream out, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            if (writeStore == null) {
                throw new IllegalStateException("read-only");
            }
            try {
                writeStore.store(out, password);
            } catch (KeyStoreException e) {
            }
        }

        public void engineStore(KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
            if (writeStore == null) {
                throw new IllegalStateException("read-only");
            }
            try {
                writeStore.store(param);
            } catch (KeyStoreException e) {
            }
        }

        /**
         * Only the write store is loaded, so read stores must already be loaded before
         * addReadStore. With no write store, load(null, null) is accepted so KeyStore can mark
         * this store initialized, while a real stream is rejected.
         */
        public void engineLoad (java.io.InputStream in, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            if (writeStore != null) {
                writeStore.load(in, password);
            } else if (in != null) {
                throw new IllegalStateException("read-only");
            }
        }

        public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
            if (writeStore != null) {
                writeStore.load(param);
            } else if (param != null) {
                throw new IllegalStateException("read-only");
            }
        }

        /**
         * Always reports that a stream is not in this store's format.
         */
        public boolean engineProbe(InputStream in) throws IOException {
            return false;
        }

        /**
         * Unlike the other lookups, an exception from any store propagates and ends the search
         * instead of moving on to the next store.
         */
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter param) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
            KeyStore.Entry entry = null;
            Enumeration e = readStores.elements();
            while (e.hasMoreElements()) {
                KeyStore store = (KeyStore)e.nextElement();
                entry = store.getEntry(alias, param);
                if (entry != null) {
                    break;
                }
            }
            return entry;
        }

        /**
         * This setter is refused only when there is no write store; the alias is not checked
         * against the read stores.
         */
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter param) throws KeyStoreException {
            if (writeStore == null) {
                throw new KeyStoreException("read-only");
            }
            writeStore.setEntry(alias, entry, param);
        }

        /**
         * A store error ends the search with false, the opposite of hasReadOnlyAlias, which treats
         * errors as true.
         */
        public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> c) {
            try {
                Enumeration e = readStores.elements();
                while (e.hasMoreElements()) {
                    KeyStore store = (KeyStore)e.nextElement();
                    if (store.entryInstanceOf(alias, c)) {
                        return true;
                    }
                }
                return false;
            } catch (KeyStoreException e) {
                return false;
            }
        }
    }
}
