/*
 * Presents several KeyStore objects as one standard KeyStore. The public class only builds the
 * instance and exposes addReadStore and isReadOnly, while the nested KeyStoreSpi does the work
 * that KeyStore forwards its calls to. The SPI keeps an ordered list whose first element is the
 * primary store, followed by each store added later. Every lookup asks the stores in that order
 * and returns the first non-null or true answer. Writes, deletes, load and store go only to the
 * primary. Because KeyStore refuses its entry methods until load has been called, the combined
 * store must be loaded first, and that call is passed on to the primary.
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

/**
 * A <code>KeyStore</code> containing the contents of other KeyStores. Entries are read from
 * all of them, but updates always happen in the primary KeyStore.
 */
public class CombinedKeyStore extends KeyStore {

    /**
     * A second reference to the SPI that the KeyStore superclass was given. The superclass keeps
     * its own copy private, so addReadStore and isReadOnly reach the store list through this
     * field.
     */
    private CombinedKeyStoreSpi spi;
    
    /**
     * Create and return a new KeyStore using this Primary KeyStore. Keys and certificates in the primary
     * KeyStore will be read/write, but by default there are no other KeyStores available for reading. This
     * call may be followed up with one or more calls to {@link #addReadStore}.
     */
    static public CombinedKeyStore newInstance(KeyStore priKeyStore) {
        // The SPI is built first because the KeyStore constructor needs it. The combined store
        // reports the primary's provider and type as its own.
        CombinedKeyStoreSpi spi = new CombinedKeyStoreSpi(priKeyStore);
        CombinedKeyStore ks = new CombinedKeyStore(spi, priKeyStore.getProvider(), priKeyStore.getType());
        // Set after construction because the constructor only hands the SPI to the superclass.
        // Without this step, addReadStore and isReadOnly would dereference a null field.
        ks.setSpi(spi);
        return ks;
    }
    
    /**
     * Package-private, so callers outside the package must go through newInstance. Only
     * newInstance also fills the spi field.
     */
    CombinedKeyStore(CombinedKeyStoreSpi spi, Provider provider, String type) {
        super(spi, provider, type);
    }

    private void setSpi(CombinedKeyStoreSpi spi) {
        this.spi = spi;
    }

    /**
     * Add a KeyStore from which keys and certificates can be read, but updates always happen in the
     * primary KeyStore.
     */
    public void addReadStore(KeyStore keyStore) {
        // Added stores are searched after the primary and after every store added earlier. When an
        // alias appears more than once, the earliest store wins.
        spi.addStore(keyStore);
    }

    /**
     * Return true if this alias is not in the primary KeyStore.
     */
    public boolean isReadOnly(String alias) {
        // Gives true both for an alias found only in a read store and for an alias found nowhere.
        // It also gives true when the primary throws, for example when it has not been loaded.
        return spi.isAliasMissing(alias);
    }

    /* package private */ static class CombinedKeyStoreSpi extends KeyStoreSpi {
        
        /**
         * Target of every write, delete, load and store, and also element 0 of stores.
         */
        private final KeyStore primary;
        /**
         * Lookup order: the primary comes first, then the read stores in the order they were
         * added. Entries are only ever appended.
         */
        private final Vector<KeyStore> stores;

        CombinedKeyStoreSpi(KeyStore priKeyStore) {
            this.primary = priKeyStore;
            stores = new Vector<>();
            // Putting the primary in the list lets every read method treat it like any other store
            // in a single loop.
            stores.add(priKeyStore);
        }

        private void addStore(KeyStore keyStore) {
            stores.add(keyStore);
        }
        
        private boolean isAliasMissing(String alias) {
            try {
                return !primary.containsAlias(alias);
            } catch (KeyStoreException kse) {
                return true;
            }
        }
        
        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, 
                       UnrecoverableKeyException {
            // Keeps the first UnrecoverableKeyException (for example, a wrong password) while the
            // remaining stores are tried, and throws it only if no store yields a key. Example:
            // the primary holds the alias under another password and a read store holds it under
            // this one; the read store's key is returned and nothing is thrown.
            UnrecoverableKeyException firstException = null;
            Key key = null;
            Enumeration en = stores.elements();
            // A store that throws KeyStoreException is skipped. NoSuchAlgorithmException is not
            // caught, so it ends the search and reaches the caller.
            while (key == null && en.hasMoreElements()) {
                KeyStore store = (KeyStore)en.nextElement();
                try {
                    key = store.getKey(alias,password);
                } catch (UnrecoverableKeyException uke) {
                    if (firstException == null) {
                        firstException = uke; // this might be the one we want to throw if nothing else works
                    }
                } catch (KeyStoreException kse) {
                    // Do nothing
                }
            }
            if (key == null && firstException != null) {
                throw firstException;
            }
            // Null when no store has a key under the alias and none threw
            // UnrecoverableKeyException.
            return key;
        }
        
        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // The first store giving a non-null chain wins, so a chain in the primary hides one
            // under the same alias in a read store. Stores that throw are skipped.
            Certificate[] chain = null;
            Enumeration en = stores.elements();
            while (chain == null && en.hasMoreElements()) {
                KeyStore store = (KeyStore)en.nextElement();
                try {
                    chain = store.getCertificateChain(alias);
                } catch (KeyStoreException uke) {
                    // Do nothing
                }
            }
            return chain;
        }
        
        @Override
        public Certificate engineGetCertificate(String alias) {
            // Same first-match search as for certificate chains: the primary is asked first, and
            // stores that throw are skipped.
            Certificate cert = null;
            Enumeration en = stores.elements();
            while (cert == null && en.hasMoreElements()) {
                KeyStore store = (KeyStore)en.nextElement();
                try {
                    cert = store.getCertificate(alias);
                } catch (KeyStoreException uke) {
                    // Do nothing
                }
            }
            return cert;
        }
        
        @Override
        public Date engineGetCreationDate(String alias) {
            // Same first-match search, so the date comes from the first store that knows the
            // alias.
            Date creationDate = null;
            Enumeration en = stores.elements();
            while (creationDate == null && en.hasMoreElements()) {
                KeyStore store = (KeyStore)en.nextElement();
                try {
                    creationDate = store.getCreationDate(alias);
                } catch (KeyStoreException uke) {
                    // Do nothing
                }
            }
            return creationDate;
        }
       
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password,
                                      Certificate[] chain) throws KeyStoreException {
             // Writes go to the primary even when the alias currently resolves to a read store.
             // Afterwards the primary's entry hides the read store's one.
             primary.setKeyEntry(alias,key,password,chain);
        }
        
        @Override
        public void engineSetKeyEntry(String alias, byte[] key,
                                      Certificate[] chain) throws KeyStoreException {
            primary.setKeyEntry(alias,key,chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert)
            throws KeyStoreException {
            primary.setCertificateEntry(alias,cert);
        }
        
        @Override
        public void engineDeleteEntry(String alias)
              throws KeyStoreException {
            // Only the primary's entry is removed. An entry under the same alias in a read store
            // stays visible to every lookup afterwards.
            primary.deleteEntry(alias);
        }
        
        @Override
        public Enumeration<String> engineAliases() {
            // Concatenates the aliases of each store in list order without removing repeats, so an
            // alias held by two stores appears twice.
            Vector<String> aliases = new Vector<>();
            Enumeration en = stores.elements();
            while (en.hasMoreElements()) {
                KeyStore store = (KeyStore)en.nextElement();
                try {
                    for (Enumeration en2 = store.aliases(); en2.hasMoreElements();) {
                        aliases.add((String)en2.nextElement());
                    }
                } catch (KeyStoreException kse) {
                    // Do nothing
                }
            }
            return aliases.elements();
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            boolean containsAlias = false;
            Enumeration en = stores.elements();
            // Stops at the first store that reports true. A store that throws counts as not
            // containing the alias.
            while (!containsAlias && en.hasMoreElements()) {
                KeyStore store = (KeyStore)en.nextElement();
                try {
                    containsAlias = store.containsAlias(alias);
                } catch (KeyStoreException uke) {
                    // Do nothing
                }
            }
            return containsAlias;
        }
        
        @Override
        public int engineSize() {
            // Sum of each store's size, so aliases held by more than one store are counted once
            // per store. A store that throws adds nothing.
            int size = 0;
            Enumeration en = stores.elements();
            while (en.hasMoreElements()) {
                KeyStore store = (KeyStore)en.nextElement();
                try {
                    size += store.size();
                } catch (KeyStoreException uke) {
                    // Do nothing
                }
            }
            return size;
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // True when any store holds a key entry under the alias, checked in list order.
            boolean isKey = false;
            Enumeration en = stores.elements();
            while (!isKey && en.hasMoreElements()) {
                KeyStore store = (KeyStore)en.nextElement();
                try {
                    isKey = store.isKeyEntry(alias);
                } catch (KeyStoreException kse) {
                    // Do nothing
                }
            }
            return isKey;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // True when any store holds a trusted certificate entry under the alias, checked in
            // list order.
            boolean isCert = false;
            Enumeration en = stores.elements();
            while (!isCert && en.hasMoreElements()) {
                KeyStore store = (KeyStore)en.nextElement();
                try {
                    isCert = store.isCertificateEntry(alias);
                } catch (KeyStoreException kse) {
                    // Do nothing
                }
            }
            return isCert;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            // Returns the alias from the first store, primary first, that holds a matching
            // certificate.
            String alias = null;
            Enumeration en = stores.elements();
            while (alias == null && en.hasMoreElements()) {
                KeyStore store = (KeyStore)en.nextElement();
                try {
                    alias = store.getCertificateAlias(cert);
                } catch (KeyStoreException uke) {
                    // Do nothing
                }
            }
            return alias;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            try {
                // Saves only the primary's entries; read stores are never written out.
                primary.store(stream,password);
            } catch (KeyStoreException uke) {
                // Do nothing
            }
        }

        @Override
        public void engineStore(LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
            try {
                primary.store(param);
            } catch (KeyStoreException uke) {
                // Do nothing
            }
        }
        
        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            // Loading the combined store loads only the primary. Read stores are used in whatever
            // state they were in when added.
            primary.load(stream,password);
        }
    
        @Override
        public void engineLoad(LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
            primary.load(param);
        }
        
        @Override
        public Entry engineGetEntry(String alias, ProtectionParameter param) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
            // An exception thrown by any store, including UnrecoverableEntryException, leaves the
            // loop at once and reaches the caller; later stores are not tried.
            Entry entry = null;
            Enumeration en = stores.elements();
            while (entry == null && en.hasMoreElements()) {
                KeyStore store = (KeyStore)en.nextElement();
                entry = store.getEntry(alias,param);
            }
            return entry;
        }

        @Override
        public void engineSetEntry(String alias, Entry entry, ProtectionParameter param) throws KeyStoreException {
            primary.setEntry(alias,entry,param);
        }
        
        @Override
        public boolean engineEntryInstanceOf(String alias, 
                                             Class<? extends Entry> entryClass) {
            boolean isInstance = false;
            try {
                // Only the primary is consulted, so an alias held only in a read store gives
                // false. A KeyStoreException also gives false.
                isInstance = primary.entryInstanceOf(alias,entryClass);
            } catch (KeyStoreException kse) {
                // Do nothing
            }
            return isInstance;
        }
    }
}
