/*
 * Presents several KeyStore objects as one. The store's SPI holds an ordered list that starts with
 * a primary store and grows with each read-only store added later. Each single-result lookup walks
 * that list in insertion order and returns the first non-null answer, so an alias in the primary
 * store hides the same alias in later stores. Writes, deletes, loads and saves go to the primary
 * store alone. Alias listing, size and the alias membership checks span every store in the list.
 */
package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class CombinedKeyStore extends KeyStore {

    /**
     * The same SPI object handed to the KeyStore superclass, kept here so addReadStore and
     * isReadOnly can reach its store list.
     */
    private CombinedKeyStoreSpi spi;
    
    /**
     * Create a new <code>CombinedKeyStore</code> based on the contents of <code>primaryStore</code>
     * which will combine keys and certificates from multiple underlying keystores. Additional stores
     * are added to the combined keystore with the {@link #addReadStore} method, such as a standard
     * <tt>cacerts</tt> keystore.
     * <p>The provided <tt>KeyStore</tt> will be modified directly when keys and certificate are added;
     * changes will be reflected in that <tt>KeyStore</tt>.
     * @param primaryStore the KeyStore to put new keys and certificates into.
     * @return the new CombinedKeyStore
     */
    public static CombinedKeyStore newInstance(KeyStore primaryStore) {
        // The SPI is built first because the superclass constructor needs it; provider and type
        // are copied from the primary store, so getProvider and getType report the primary's
        // values.
        CombinedKeyStoreSpi spi = new CombinedKeyStoreSpi(primaryStore);
        CombinedKeyStore store = new CombinedKeyStore(spi, primaryStore.getProvider(), primaryStore.getType());
        // Without this step the spi field stays null and addReadStore and isReadOnly would fail on
        // it.
        store.setSpi(spi);
        return store;
    }

    CombinedKeyStore(CombinedKeyStoreSpi ckssi, Provider p, String t) {
        super(ckssi, p, t);
    }
    
    private void setSpi(CombinedKeyStoreSpi spi) {
        this.spi = spi;
    }
    
    /**
     * Add a KeyStore to act as a read-only source of information.
     * If the same alias exists in multiple KeyStores, the first one added will be
     * returned.
     */
    public void addReadStore(KeyStore keystore) {
        // Appended after all earlier stores, so it is consulted last and never receives writes.
        spi.addStore(keystore);
    }
    
    /**
     * Returns true if the specified alias is not in the primary keystore.
     */
    public boolean isReadOnly(String alias) {
        // Also true when the primary store throws KeyStoreException, as KeyStore does before it is
        // loaded, so every alias then counts as read-only.
        return spi.isAliasAbsent(alias);
    }
    
    static class CombinedKeyStoreSpi extends KeyStoreSpi {

        private final KeyStore primaryStore;
        /**
         * Ordered search list: index 0 is always the primary store, followed by read stores in the
         * order they were added.
         */
        private final Vector stores;
        
        CombinedKeyStoreSpi(KeyStore primaryStore) {
            this.primaryStore = primaryStore;
            this.stores = new Vector();
            this.stores.add(primaryStore);
        }

        private void addStore(KeyStore alt) {
            stores.add(alt);
        }
        
        private boolean isAliasAbsent(String alias) {
            try {
                return !primaryStore.containsAlias(alias);
            }
            catch(KeyStoreException e) {
                return true;
            }
        }
        
        /**
         * Stops at the first store that returns a non-null key. An UnrecoverableKeyException from
         * any store visited, such as a wrong password, is rethrown only when no store supplies the
         * key. A KeyStoreException only moves the search on.
         */
        public Key engineGetKey(String alias, char[] charPassword) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            Key key = null;
            UnrecoverableKeyException exc = null;
            Enumeration en = stores.elements();
            // Example with stores [primary, cacerts]: if primary throws UnrecoverableKeyException
            // for alias x and cacerts returns a key for x, that key is returned and the exception
            // dropped; if cacerts returns null instead, the primary's exception is thrown.
            while(key == null && en.hasMoreElements()) {
                KeyStore ks = (KeyStore)en.nextElement();
                try{
                    key = ks.getKey(alias, charPassword);
                } catch(UnrecoverableKeyException e) {
                    if(exc == null) {
                        exc = e;
                    }
                } catch(KeyStoreException e) {
                    // try the next store
                }
            }
            if(key == null && exc != null) {
                throw exc;
            }
            return key;
        }
        
        /**
         * As in the other single-result lookups below, a store that throws KeyStoreException is
         * skipped, and null means no store answered for the alias.
         */
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate[] chain = null;
            Enumeration en = stores.elements();
            while(chain == null && en.hasMoreElements()) {
                KeyStore ks = (KeyStore)en.nextElement();
                try{
                    chain = ks.getCertificateChain(alias);
                } catch(KeyStoreException e) {
                    // try the next store
                }
            }
            return chain;
        }

        public Certificate engineGetCertificate(String alias) {
            Certificate cert = null;
            Enumeration en = stores.elements();
            while(cert == null && en.hasMoreElements()) {
                KeyStore ks = (KeyStore)en.nextElement();
                try{
                    cert = ks.getCertificate(alias);
                } catch(KeyStoreException e) {
                    // try the next store
                }
            }
            return cert;
        }

        public Date engineGetCreationDate(String alias) {
            Date date = null;
            Enumeration en = stores.elements();
            while(date == null && en.hasMoreElements()) {
                KeyStore ks = (KeyStore)en.nextElement();
                try{
                    date = ks.getCreationDate(alias);
                } catch(KeyStoreException e) {
                    // try the next store
                }
            }
            return date;
        }

        /**
         * New entries land in the primary store even when the alias exists only in a read store;
         * later lookups then find the primary's copy first.
         */
        public void engineSetKeyEntry(String alias, Key key, char[] charPassword, Certificate[] chain) throws KeyStoreException {
            primaryStore.setKeyEntry(alias, key, charPassword, chain);
        }

        public void engineSetKeyEntry(String alias, byte[] encoded, Certificate[] chain) throws KeyStoreException {
            primaryStore.setKeyEntry(alias, encoded, chain);
        }
        
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            primaryStore.setCertificateEntry(alias, cert);
        }

        /**
         * Only the primary's entry is removed, so an entry under the same alias in a read store is
         * still found afterwards.
         */
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            primaryStore.deleteEntry(alias);
        }

        /**
         * Aliases are gathered store by store in list order, so the primary's aliases come first;
         * a store that throws contributes none.
         */
        public Enumeration engineAliases() {
            Vector v = new Vector();
            Enumeration en = stores.elements();
            while(en.hasMoreElements()) {
                KeyStore ks = (KeyStore)en.nextElement();
                try {
                    for(Enumeration aen = ks.aliases(); aen.hasMoreElements(); ) {
                        v.addElement(aen.nextElement());
                    }
                } catch(KeyStoreException e) {
                    // Don't include keystore entries
                }
            }
            return v.elements();
        }

        public boolean engineContainsAlias(String alias) {
            Enumeration en = stores.elements();
            while(en.hasMoreElements()) {
                KeyStore ks = (KeyStore)en.nextElement();
                try {
                    if(ks.containsAlias(alias)) {
                        return true;
                    }
                } catch(KeyStoreException e) {
                    // Don't include keystore entries
                }
            }
            return false;
        }

        /**
         * Sum of each store's own size, where a store that throws adds zero.
         */
        public int engineSize() {
            int total = 0;
            Enumeration en = stores.elements();
            while(en.hasMoreElements()) {
                KeyStore ks = (KeyStore)en.nextElement();
                try {
                    total += ks.size();
                } catch(KeyStoreException e) {
                    // Don't include keystore entries
                }
            }
            return total;
        }

        /**
         * Every store is searched, not only the first one holding the alias.
         */
        public boolean engineIsKeyEntry(String alias) {
            Enumeration en = stores.elements();
            while(en.hasMoreElements()) {
                KeyStore ks = (KeyStore)en.nextElement();
                try {
                    if(ks.isKeyEntry(alias)) {
                        return true;
                    }
                } catch(KeyStoreException e) {
                    // Don't include keystore entries
                }
            }
            return false;
        }
        public boolean engineIsCertificateEntry(String alias) {
            Enumeration en = stores.elements();
            while(en.hasMoreElements()) {
                KeyStore ks = (KeyStore)en.nextElement();
                try {
                    if(ks.isCertificateEntry(alias)) {
                        return true;
                    }
                } catch(KeyStoreException e) {
                    // Don't include keystore entries
                }
            }
            return false;
        }

        /**
         * The first store holding a matching certificate supplies the alias, so a certificate in
         * both primary and a read store maps to the primary's alias.
         */
        public String engineGetCertificateAlias(Certificate cert) {
            String alias = null;
            Enumeration en = stores.elements();
            while(alias == null && en.hasMoreElements()) {
                KeyStore ks = (KeyStore)en.nextElement();
                try {
                    alias = ks.getCertificateAlias(cert);
                } catch(KeyStoreException e) {
                    // Don't include keystore entries
                }
            }
            return alias;
        }
        
        /**
         * Only the primary store's entries are written; entries from read stores are never saved
         * through this store.
         */
        public void engineStore(OutputStream stream, char[] charPassword) throws IOException, NoSuchAlgorithmException, CertificateException {
            try {
                primaryStore.store(stream, charPassword);
            } catch(KeyStoreException e) {
            }
        }

        public void engineStore(KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
            try {
                primaryStore.store(param);
            } catch(KeyStoreException e) {
            }
        }
        
        /**
         * KeyStore treats the combined store as initialized only after a load call, so one is
         * needed before any lookup; the call is passed to the primary store, which reloads its own
         * contents from the stream.
         */
        public void engineLoad(InputStream stream, char[] charPassword) throws IOException, NoSuchAlgorithmException, CertificateException {
            primaryStore.load(stream, charPassword);
        }

        public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
            primaryStore.load(param);            
        }
        
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter param) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
            KeyStore.Entry entry = null;
            Enumeration en = stores.elements();
            while(entry == null && en.hasMoreElements()) {
                KeyStore ks = (KeyStore)en.nextElement();
                // The same protection parameter goes to every store in turn, and the first
                // non-null entry wins.
                entry = ks.getEntry(alias, param);
            }
            return entry;
        }

        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter param) throws KeyStoreException {
            primaryStore.setEntry(alias, entry, param);            
        }

        /**
         * Checks the primary store only, so an alias that exists just in a read store gives false.
         */
        public boolean engineEntryInstanceOf(String alias, Class clazz) {
            try {
                return primaryStore.entryInstanceOf(alias, clazz);
            } catch(KeyStoreException e) {
                return false;
            }
        }
    }        
}
