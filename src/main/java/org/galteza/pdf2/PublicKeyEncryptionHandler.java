package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.galteza.util.ARC4InputStream;
import org.galteza.util.ARC4OutputStream;

/**
 * Encryption handler for the "Adobe.PubSec" public-key security handler. Documents are
 * encrypted with 128-bit RC4, or with 128-bit AES when targeting Acrobat 7 or 8 and the
 * crypto library provides AES. When decrypting, the private key is taken from a
 * [[java:KeyStore]]; when encrypting, each recipient is identified by an X509 certificate.
 */
public class PublicKeyEncryptionHandler extends EncryptionHandler {

    private KeyStore keyStore;
    private String recipientAlias;
    private transient char[] password;
    private List recipients;
    private int permissions;
    private int keyLength;
    private int version;
    private int revision;
    private boolean encryptMetadata;
    /**
     * Set by the version constructor when encrypting, or from a CFM of "AESV2" in
     * prepareToDecrypt. It also decides whether the salt enters the object key and how stream
     * lengths are computed.
     */
    private boolean useAes; // whether AES rather than RC4 is used

    /**
     * This is the first keyLength bytes of a SHA-1 digest, so it is at most 20 bytes. It stays
     * null until prepareToEncrypt or prepareToDecrypt has run.
     */
    private transient byte[] fileKey;
    /**
     * One stream is reset for every object, so only one RC4 encryption stream from this handler
     * may be in use at a time.
     */
    private ARC4OutputStream rc4Stream;
    private final boolean decrypting;

    /**
     * Mixed into the MD5 digest only for AES, after the object number and generation bytes.
     */
    private static final byte[] salt = new byte[] { 's','A','l','T'}; // appended to the object key digest when using AES

    /**
     * Create a PublicKeyEncryptionHandler for decrypting
     */
    public PublicKeyEncryptionHandler() {
        decrypting=true;
        useAes = false;
    }

    /**
    * Create a PublicKeyEncryptionHandler for decrypting, specifying the key to use. 
    */
    public PublicKeyEncryptionHandler(KeyStore keystore, String alias, char[] password) {
        this();
        setDecryptionKey(keystore,alias,password);
    }

    /**
    * Create a PublicKeyEncryptionHandler for encrypting *only*, targeting the
    * specified Acrobat version. Versions 5 and 6 use 128-bit RC4; versions 7 and 8
    * use 128-bit AES if it is available, otherwise 128-bit RC4.
    *
    * @param version the Acrobat version to target, 5, 6, 7 or 8.
    */
    public PublicKeyEncryptionHandler(int version) {
        // Version 5 maps to V 2, which selects the "adbe.pkcs7.s4" subfilter and a top-level
        // Recipients array. The other versions map to V 4 and a crypt filter dictionary.
        if(version==5) {
            this.version=2;
            useAes=false;
            revision=131095;
        } else if(version==6) {
            this.version=4;
            useAes=false;
            revision=131102;
        } else if(version==7 || version==8) {
            this.version=4;
            // Any Throwable from the probe, including a missing provider, falls back to RC4 while
            // keeping V 4.
            try {
                Cipher.getInstance("AES"); // test for AES support
                useAes=true;
            } catch(Throwable t) {
                useAes=false;
            }
            revision=131102;
        } else {
            throw new IllegalArgumentException("Acrobat version must be 5, 6, 7 or 8");
        }
        decrypting=false;
        // 16 bytes, so Length is written as 128.
        keyLength=16;
        encryptMetadata=true;
        this.recipients=new ArrayList(1);
    }

    /**
     * Set whether or not to encrypt the [[@EncryptMetadata]] element. Defaults to `true`.
     * *This method can only be called when the Handler is encrypting*
     */
    public void setEncryptedMetadata(boolean encryptMetadata) {
        if(decrypting)
            throw new IllegalStateException("This method can only be called when encrypting");
        this.encryptMetadata=encryptMetadata;
        // EncryptMetadata is only written in the crypt filter branch of prepareToEncrypt, so V is
        // forced to 4 here. On an Acrobat 5 handler this also changes the subfilter to
        // "adbe.pkcs7.s5".
        version=4;
    }
    
    /**
     * Set the private key which will decrypt the file.
     * *This method can only be called when the Handler is decrypting*
     * @param keyStore the `KeyStore` to use
     * @param keyStoreAlias the alias of the key in `keyStore` you wish to read the file with.
     *            Normally you should just use `null` here, which means "try them all". 
     * @param password the password for the specified key
     */
    public void setDecryptionKey(KeyStore keyStore, String keyStoreAlias, char[]password) {
        if(!decrypting)
            throw new IllegalStateException("This method can only be called when decrypting");
        this.keyStore=keyStore;
        this.recipientAlias=keyStoreAlias;
        // A null password stays null. Otherwise the array is copied, so later changes to the
        // caller's array have no effect.
        if(password==null) {
            this.password=null;
        } else { 
            this.password = new char[password.length];
            System.arraycopy(password,0,this.password,0,password.length);
        }
    }
    
    /**
     * Add a public key as a recipient for the data, specifying what permissions
     * they should have. This method can only be used when encrypting.
     * The three permission values are combined.
     * @param certificate the X509 certificate identifying the recipient
     * @param flags permission bits to grant
     * @param changeMask further permission bits to grant
     * @param bitsToSet further permission bits to grant
     */
    public void addRecipient(X509Certificate certificate, int flags, int changeMask, int bitsToSet) {
        markChanged();
        if(decrypting)
            throw new IllegalStateException("Cannot add recipients to decryption handler");
        // Each argument keeps only the bits in 0xF3C before they are ORed together. For example,
        // flags 0xFFFF with zeros for the others gives 0xF3C. Adding the same certificate twice
        // produces two envelopes.
        flags = (flags & 0xF3C) | (changeMask & 0xF3C) | (bitsToSet & 0xF3C);
        recipients.add(new Object[] {certificate, new Integer(flags)});
    }

    /**
     * Equality is defined only by equality of reference
     */
    public boolean equals(Object o) { 
        return this==o; 
    }

    /**
     * Return the permission bits relating to changing the document
     */
    public int getChange() { 
        return permissions & 0x528;
    }

    /**
     * Return the permission bits relating to extraction of content
     */
    public int getExtract() {
        return permissions & 0x210;
    }

    /**
     * Return the permission bits relating to printing the document
     */
    public int getPrint() {
        return permissions & 0x804;
    }

    /**
     * Return true if the user has the specified right. "Print", "Extract" and "Assemble"
     * are checked against the permissions, "OpenAnyway" is refused and any other right returns true.
     * @param right the right to query
     * @return true if the user has that right
     */
    public boolean hasRight(String right) { 
        if("Print".equals(right)) 
            return getPrint()!=0;
        if("Extract".equals(right)) 
            return getExtract()==0x210; 
        if("Assemble".equals(right)) 
            return getChange()==0x528 || getChange()==0x400; 
        return super.hasRight(right); // Don't know or care
    }

    /** Returns "Adobe.PubSec" */
    public String getFilterName() {
        return "Adobe.PubSec";
    }
    /** Returns either "adbe.pkcs7.s4", "adbe.pkcs7.s5" depending on the version
     *  @return `null` when decrypting, `adbe.pkcs7.s4` if this is an Acrobat 5 Handler, 
     *   otherwise `adbe.pkcs7.s5`. 
     */
    public String getSubFilterName() {
        if(decrypting) return null;
        if(version==2) 
            return "adbe.pkcs7.s4";
        else 
            return "adbe.pkcs7.s5";
    }

    /** "128-bit AES" if AES encryption is in use, else "128-bit RC4" */
    public String getDescription() {
        return "128-bit "+(useAes ? "AES":"RC4");
    }

    /** Returns true if encrypting and there is at least one recipient */
    public boolean isRequired() {
        return !decrypting && recipients.size()>0;
    }

    /** Returns true if metadata should be encrypted */
    public boolean isMetadataEncrypted() {
        return encryptMetadata;
    }

    /** Returns the input length + 32 - inputLength % 16 if AES, otherwise inputLength */ 
    public int getEncryptedStreamLength(int inputLength) {
        // Rounds up to the next multiple of 16, adding a whole block when already aligned, then
        // adds 16 more. So 100 gives 128, and 96 also gives 128.
        return useAes ? inputLength + 32 - inputLength % 16 : inputLength;
    }

    /** Returns -1 if AES, as the padding is only known once the data is decrypted, otherwise inputLength */
    public int getDecryptedStreamLength(int inputLength) {
        return useAes ? -1 : inputLength;
    }

    /**
     * MD5 over the file key, the low three bytes of the object number and the low two bytes of the
     * generation, least significant first, plus the salt for AES. Object 0x012345 generation 0
     * feeds 45 23 01 00 00.
     */
    private byte[] computeObjectKey(int objNum, int objGen) throws NoSuchAlgorithmException {
        byte[] objBytes = new byte[5];
        objBytes[0]=(byte)(objNum & 0xFF);
        objBytes[1]=(byte)((objNum>>8) & 0xFF);
        objBytes[2]=(byte)((objNum>>16) & 0xFF);
        objBytes[3]=(byte)(objGen & 0xFF);
        objBytes[4]=(byte)((objGen>>8) & 0xFF);
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(fileKey);
        digest.update(objBytes);
        if(useAes)
            digest.update(salt);
        byte[] key = digest.digest();
        return key;
    }

    public OutputStream getEncryptionStream(OutputStream wrap, int objNum, int objGen) {
        // A decrypting handler encrypts only with the file key it has read
        if(decrypting && fileKey==null)
            throw new IllegalStateException("This filter can only be used for decryption");
        try {
            // The per-object key uses 5 bytes more than the file key, capped at the 16-byte MD5
            // length. A 5-byte file key gives 10, a 16-byte one gives 16.
            int len = Math.min(16,5+keyLength);
            byte[] key = computeObjectKey(objNum,objGen);
            if(useAes) {
                return Crypto.encryptAesCbc(wrap,key,0,len);
            } else {
                if(rc4Stream==null) rc4Stream=new ARC4OutputStream(null,null);
                rc4Stream.reset(wrap,key,0,len);
                return rc4Stream;
            }
        } catch(Exception e) { 
            throw PDFObject.wrapException(e);
        }
    }

    public InputStream getDecryptionStream(InputStream wrap, int objNum, int objGen) {
        if(!decrypting)
            throw new IllegalStateException("This filter can only be used for encryption");
        try {
            int len = Math.min(16,5+keyLength);
            byte[] key = computeObjectKey(objNum,objGen);
            return useAes ? Crypto.decryptAesCbc(wrap,key,0,len) : (InputStream)(new ARC4InputStream(wrap,key,0,len));
        } catch(Exception e) { 
            throw PDFObject.wrapException(e); 
        }
    }

    public void prepareToDecrypt() throws IOException {
        version = (int)getNumericValue("V");
        revision = (int)getNumericValue("R");
        String encryptType = containsKey("SubFilter") ? getNameValue("SubFilter") : null;
        // Length is in bits and defaults to 40 when missing, so keyLength is in bytes: 40 gives 5,
        // 128 gives 16.
        keyLength = (Float.isNaN(getNumericValue("Length")) ? 40 : (int)getNumericValue("Length"))/8;
        PDFArray recipients;
        // These subfilters keep Recipients directly in the encryption dictionary and always use
        // RC4 with encrypted metadata.
        if("adbe.pkcs7.s3".equals(encryptType) || "adbe.pkcs7.s4".equals(encryptType)) { // v1, RC4
            recipients = getDictionary().getArray("Recipients");
            encryptMetadata = true;
            useAes=false;
        } else {
            // Otherwise recipients, cipher and metadata flag come from the crypt filter named by
            // StmF. A CFM other than "AESV2" leaves RC4 in use.
            String defaultCryptFilter = getDictionary().getName("StmF").getName();
            PDFDictionary cryptFilter = getDictionary().getDictionary("CF").getDictionary(defaultCryptFilter);
            recipients = cryptFilter.getArray("Recipients");
            encryptMetadata = cryptFilter.containsKey("EncryptMetadata") ? cryptFilter.getBoolean("EncryptMetadata").getValue() : true;
            String cipher = cryptFilter.containsKey("CFM") ? cryptFilter.getName("CFM").getName() : "None";
            if(cipher.equals("AESV2"))
                useAes = true;
            // A Length in the crypt filter overrides the top-level value.
            if(cryptFilter.containsKey("Length"))   
                keyLength = cryptFilter.getNumber("Length").intValue()/8;
        }

        // Pull out the X500Principals & Serial Numbers for all
        // enclosed enveloped content, then ask the subclass
        // whether to continue.

        List principals = new ArrayList();
        List serials = new ArrayList();
        // An envelope that fails to parse contributes nothing further to the lists passed to
        // chooseRecipient, but it is still tried for decryption below.
        for(int i=0;i<recipients.size();i++) {
            byte[] envelope = recipients.getString(i).getDecodedBytes();
            try {
                collectRecipients(envelope, principals, serials);
            } catch(Exception e) {
                // just ignore rather then crash and burn.
            }
        }
        if(!chooseRecipient((X500Principal[])principals.toArray(new X500Principal[0]), (BigInteger[])serials.toArray(new BigInteger[0])))
            throw new PasswordException("No valid recipient specified");

        // Checked only after chooseRecipient, so an override can still supply the key through
        // setDecryptionKey.
        if(keyStore == null)
            throw new PasswordException("KeyStore not specified");

        byte[] seed=null;
        // The first envelope that decrypts supplies the seed. A GeneralSecurityException from any
        // envelope ends the search instead of moving on to the next one.
        for(int i=0;i<recipients.size();i++) {
            byte[] envelope = recipients.getString(i).getDecodedBytes();
            try {
                seed = decryptEnvelope(new ByteArrayInputStream(envelope), keyStore, recipientAlias, password);                
            } catch(GeneralSecurityException e) {
                IOException ee = new IOException("SecurityException while decrypting");
                ee.initCause(e);
                throw ee;
            }
            if(seed!=null) {
                // Bytes 20 to 23 of the decrypted content hold the permissions, most significant
                // byte first.
                this.permissions=((seed[23]&0xFF)+((seed[22]&0xFF)<<8)+((seed[21]&0xFF)<<16)+((seed[20]&0xFF)<<24));
                break;
            }
        }
        if(seed==null)
            throw new PasswordException("Recipient is not listed or key is invalid");
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA1");
        } catch(NoSuchAlgorithmException e) { 
            throw PDFObject.wrapException(e);
        }
        digest.update(seed,0,20); // only the first 20 bytes are the seed, the rest are permissions
        // Every envelope is hashed in array order, not just the one that decrypted, so the file
        // key depends on the whole Recipients array as stored.
        for(int i=0;i<recipients.size();i++) {
            byte[] envelope = recipients.getString(i).getDecodedBytes();
            digest.update(envelope);
        }
        // Four 0xFF bytes are hashed only when metadata is left unencrypted.
        if(!encryptMetadata) {
            digest.update((byte)0xFF);
            digest.update((byte)0xFF);
            digest.update((byte)0xFF);
            digest.update((byte)0xFF);
        }
        byte[] key = digest.digest();
        // Only the first keyLength bytes of the 20-byte SHA-1 digest are kept. A keyLength above
        // 20 makes this copy throw.
        fileKey = new byte[keyLength];
        System.arraycopy(key,0,fileKey,0,fileKey.length);
    }

    /**
     * Called before decrypting with the issuers and serial numbers of all the recipients
     * listed in the document. Returns true by default.
     * @param certs the issuer [[javax/security/auth/x500/X500Principal]]s of the recipient certificates
     * @param serials the serial numbers of the recipient certificates
     * @return true if decryption should continue; false to abort.
     */
    protected boolean chooseRecipient(X500Principal[]certs, BigInteger[]serials) {
        // We'll just try them all
        return true;
    }

    public void prepareToEncrypt() throws IOException {
        // A handler that decrypted the document keeps the dictionary and file key it read, so the
        // same recipients open the document again
        if(decrypting)
            return;
        putNameValue("Filter", getFilterName());
        putNameValue("SubFilter", getSubFilterName());
        putNumericValue("Length", keyLength*8);
        putNumericValue("V", version);
        putNumericValue("R", revision);

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA1");
        } catch(NoSuchAlgorithmException e) { 
            throw PDFObject.wrapException(e);
        }

        // Create the enveloped data for each recipient.
        // This contains a random 20 byte seed from which the
        // file key is derived, followed by the permission
        // flags in the last four bytes.
        SecureRandom random = new SecureRandom();
        // One seed is shared by every recipient; only the permission bytes differ between
        // envelopes.
        byte[] encryptionKey = new byte[20];
        random.nextBytes(encryptionKey);
        // The digest takes the seed first, then each envelope in the order it is added to the
        // Recipients array. prepareToDecrypt rereads them in that same array order.
        digest.update(encryptionKey);

        PDFArray rec = new PDFArray(recipients.size());
        for(int i=0;i<recipients.size();i++) {
            Object[] recipient = (Object[])recipients.get(i);
            X509Certificate cert = (X509Certificate)recipient[0];
            int flags = ((Integer)recipient[1]).intValue();
            // Only bits in 0xF3F are kept and bits 0xC3 are always set, so flags 0x004 becomes
            // 0x0C7.
            flags = (flags & 0xF3F) | 0x000000C3;
            byte[] envelope = new byte[24];
            System.arraycopy(encryptionKey,0,envelope,0,encryptionKey.length);
            // Permissions go in bytes 20 to 23, most significant first, which is the layout
            // prepareToDecrypt reads back.
            envelope[23] = (byte)((flags)&0xFF);
            envelope[22] = (byte)((flags>>8)&0xFF);
            envelope[21] = (byte)((flags>>16)&0xFF);
            envelope[20] = (byte)((flags>>24)&0xFF);
            try {
                org.galteza.util.asn1.ASN1Object keyData = createEnvelopedData(envelope, cert);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                org.galteza.util.asn1.ASN1OutputStream aout = new org.galteza.util.asn1.ASN1OutputStream(bos);
                aout.write(keyData);
                byte[] ed = bos.toByteArray();
                rec.add(new PDFString(ed));
                digest.update(ed);
            } catch(GeneralSecurityException e) {
                IOException ex = new IOException("Error Encrypting");
                try {
                    ex.initCause(e);
                } catch(Throwable t) {
                    ex = new IOException("Error encrypting: "+e);
                }
                throw ex;
            }
        }
        // Acrobat 5 handlers store Recipients at the top level. Others put them in a
        // DefaultCryptFilter used for both streams and strings.
        if(getSubFilterName().equals("adbe.pkcs7.s4")) { // v1
            getDictionary().put("Recipients", rec);
        } else {
            putNameValue("StmF", "DefaultCryptFilter");
            putNameValue("StrF", "DefaultCryptFilter");
            putDictionaryValue("CF");
            putDictionaryValue("CF.DefaultCryptFilter");
            // Copies the top-level Length written above, so both hold keyLength*8.
            putNumericValue("CF.DefaultCryptFilter.Length", getNumericValue("Length"));
            putNameValue("CF.DefaultCryptFilter.CFM", useAes ? "AESV2" : "V2");
            putNameValue("CF.DefaultCryptFilter.AuthEvent", "DocOpen");
            if(!encryptMetadata) {
                putBooleanValue("CF.DefaultCryptFilter.EncryptMetadata", false);
                digest.update(new byte[] { (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF });
            }
            getDictionary().getDictionary("CF").getDictionary("DefaultCryptFilter").put("Recipients", rec);
        }
        byte[] key = digest.digest();
        fileKey = new byte[keyLength];
        System.arraycopy(key,0,fileKey,0,fileKey.length);
    }
    
    public void finishedEncrypt() {}

    public void finishedDecrypt() {
        // Drops the reference to the copied password once decryption is finished.
        password=null;
    }

    //-------------------------------------------------
    // Methods to decrypt and create the PKCS#7
    // enveloped data for each recipient.
    //-------------------------------------------------

    /**
     * Decrypt a PKCS#7 enveloped data structure, if a private key matching one of its
     * recipients can be found in the supplied keyStore. If the "PKCS7" debug property
     * is set, the structure is first written to the file named by "debug.PKCS7".
     * @param encrypted the enveloped data in DER format
     * @param keyStore the `KeyStore` to use
     * @param keyStoreAlias the alias of the key to use, or null to try every key entry
     * @param password the password for the key
     * @return the decrypted content, or `null` if no matching recipient was found.
     */
    private byte[] decryptEnvelope(InputStream encrypted, KeyStore keyStore, String keyStoreAlias, char[] password) throws GeneralSecurityException, IOException {
        // When the "PKCS7" property is set, the envelope is written to the debug file and read
        // back from it, so parsing still sees the same bytes.
        if(PDF.hasProperty("PKCS7")) {
            String f = PDF.getPropertyManager().getProperty("debug.PKCS7");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(f);
                PDFObject.copyStream(encrypted, out);
                out.close();
                out = null;
                FileInputStream in = new FileInputStream(f);
                try {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    PDFObject.copyStream(in, bout);
                    encrypted = new ByteArrayInputStream(bout.toByteArray());
                } finally {
                    in.close();
                }
            } catch(IOException e) { 
                throw PDFObject.wrapException(e);
            } finally {
                if(out!=null) {
                    try {
                        out.close();
                    } catch(IOException e) { }
                }
            }
        }
        org.galteza.util.asn1.ASN1InputStream ain = new org.galteza.util.asn1.ASN1InputStream(encrypted);
        org.galteza.util.asn1.ContentInfo ci = org.galteza.util.asn1.ContentInfo.getInstance(ain.readObject());
        org.galteza.util.asn1.EnvelopedData ed = (org.galteza.util.asn1.EnvelopedData)ci.getContent();
        org.galteza.util.asn1.EnvelopedData ris = ed;
        // findRecipientInfo stores the matching alias in recipientAlias, and getKey below reads
        // that field, so this call must come first.
        org.galteza.util.asn1.RecipientInfo ri = findRecipientInfo(ris, keyStore, keyStoreAlias);
        if(ri!=null) {
            Key key = keyStore.getKey(recipientAlias, password);
            return decryptContentKey(key, ed, ri);
        } else {
            return null;
        }
    }

    private void collectRecipients(byte[] encryptedData, List certs, List serials) throws GeneralSecurityException, IOException {
        org.galteza.util.asn1.ASN1InputStream ain = new org.galteza.util.asn1.ASN1InputStream(encryptedData);
        org.galteza.util.asn1.ContentInfo ci = org.galteza.util.asn1.ContentInfo.getInstance(ain.readObject());
        org.galteza.util.asn1.EnvelopedData ed = (org.galteza.util.asn1.EnvelopedData)ci.getContent();
        org.galteza.util.asn1.EnvelopedData ris = ed;
        for(int i=0;i<ris.getNumRecipients();i++) {
            org.galteza.util.asn1.RecipientInfo ri = ris.getRecipientInfo(i);
            X500Principal name = ri.getIssuer();
            certs.add(name);
            serials.add(ri.getSerialNumber());
        }
    }

    /**
     * Search through the given RecipientInfos to find one whose issuer and serial number
     * match a certificate in the store, and remember the alias of that entry.
     */
    private org.galteza.util.asn1.RecipientInfo findRecipientInfo(org.galteza.util.asn1.EnvelopedData ris, KeyStore ks, String alias) throws IOException, GeneralSecurityException {
        String[] aliases;
        // With no alias, every key entry is tried. Certificate-only entries are skipped, as no
        // private key could be read from them.
        if(alias==null) {
            List aliaslist = new ArrayList();
            for(Enumeration e=ks.aliases();e.hasMoreElements();) {
                String s = (String)e.nextElement();
                if(ks.isKeyEntry(s))
                    aliaslist.add(s);
            }
            aliases = (String[])aliaslist.toArray(new String[0]);
        } else {
            aliases = new String[] { alias };
        }

        // Recipients are searched in document order and aliases in keystore order. The first match
        // on both serial number and issuer wins.
        for(int i=0;i<ris.getNumRecipients();i++) {
            org.galteza.util.asn1.RecipientInfo ri = ris.getRecipientInfo(i);
            X500Principal name = ri.getIssuer();
            BigInteger serial = ri.getSerialNumber();
            for(int j=0;j<aliases.length;j++) {
                X509Certificate cert = (X509Certificate)ks.getCertificate(aliases[j]);
                if(cert!=null) {
                    org.galteza.util.asn1.ASN1InputStream din = new org.galteza.util.asn1.ASN1InputStream(new ByteArrayInputStream(cert.getTBSCertificate()));
                    org.galteza.util.asn1.ASN1Sequence seq = (org.galteza.util.asn1.ASN1Sequence) din.readObject();
                    // the issuer follows the optional tagged version, the serial number and the signature
                    org.galteza.util.asn1.ASN1Object im = seq.get(seq.get(0) instanceof org.galteza.util.asn1.ASN1TaggedObject ? 3 : 2);
                    X500Principal curname = new X500Principal(im.getEncoded());
                    if(cert.getSerialNumber().equals(serial) && curname.equals(name)) {
                        // Remembered here because decryptEnvelope reads the private key under this
                        // alias.
                        recipientAlias = aliases[j];
                        return ri;
                    }
                }
            }
        }
        return null;
    }

    private byte[] decryptContentKey(Key key, org.galteza.util.asn1.EnvelopedData envelopedData, org.galteza.util.asn1.RecipientInfo recipientRIinfo) throws IOException, GeneralSecurityException {
        // Only RSA key transport and Triple DES content
        // encryption are implemented.

        org.galteza.util.asn1.ASN1Oid ea = envelopedData.getEncryptionAlgorithm();
        // an OCTET STRING parameter gives its bytes, any other its encoding, a NULL none
        byte[] iv = envelopedData.getEncryptionAlgorithmParams();

        org.galteza.util.asn1.ASN1Oid algid =  recipientRIinfo.getKeyEncryptionAlgorithm();
        // Any other key-encryption OID is refused before the private key is used.
        if(!algid.toNumericString().equals("1.2.840.113549.1.1.1"))
            throw new GeneralSecurityException("PKCS#7 key encryption algorithm \""+algid.toNumericString()+"\" not implemented");

        // perform RSA Decryption of the session key
        byte[] encSessionKey = recipientRIinfo.getEncryptedKey();
        Cipher keyCipher = Cipher.getInstance("RSA");
        keyCipher.init(Cipher.DECRYPT_MODE, key);

        byte[] keybytes = keyCipher.doFinal(encSessionKey);

        // perform Triple DES Decryption of the contents
        byte[] data;
        // Only this content-encryption OID is accepted. The Triple DES key is the RSA-decrypted
        // session key.
        if(ea.toNumericString().equals("1.2.840.113549.3.7")) {
            Cipher dataCipher = Cipher.getInstance("TripleDES/CBC/PKCS5Padding");
            SecretKeySpec tripleDesKey = new SecretKeySpec(keybytes, "TripleDES");
            if(iv==null) iv = new byte[8]; // no IV supplied, use zeros
            IvParameterSpec ivp = new IvParameterSpec(iv);                     
            dataCipher.init(Cipher.DECRYPT_MODE, tripleDesKey,  ivp);
            data = dataCipher.doFinal(envelopedData.getEncryptedContent());
        } else {
            throw new GeneralSecurityException("PKCS#7 content encryption algorithm \""+ea.toNumericString()+"\" not implemented");
        }
        return data;
    }
    
    /**
     * Create a PKCS#7 enveloped data structure containing the data, encrypted
     * with Triple DES and a session key encrypted to the certificate's public key.
     * @param data the data to encrypt
     * @param cert the X509Certificate for the public key to encrypt to.
     */
    private org.galteza.util.asn1.ASN1Object createEnvelopedData(byte[]data, X509Certificate cert) throws GeneralSecurityException, IOException {
        // 8 bytes matches the Triple DES block size. The IV is stored with the algorithm
        // identifier, so decryptContentKey can read it back.
        byte[] ivbytes = new byte[8];
        new SecureRandom().nextBytes(ivbytes);

        String crypto = "1.2.840.113549.3.7";
        KeyGenerator keygen = KeyGenerator.getInstance("DESede");
        // 168 bits is the effective length of a three-key DESede key.
        keygen.init(168);
        SecretKey key = keygen.generateKey();
        Cipher cipher = Cipher.getInstance("TripleDES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivbytes));
        byte[] edata = cipher.doFinal(data);

        org.galteza.util.asn1.RecipientInfo rinfo = createKeyTransportInfo(cert, key.getEncoded());
        org.galteza.util.asn1.RecipientInfo[] edInfo = new org.galteza.util.asn1.RecipientInfo[] { rinfo };
        org.galteza.util.asn1.ASN1Oid algid = new org.galteza.util.asn1.ASN1Oid(crypto);

        org.galteza.util.asn1.EnvelopedData envData = new org.galteza.util.asn1.EnvelopedData(org.galteza.util.asn1.ASN1Oid.DATA, algid, new org.galteza.util.asn1.ASN1String(ivbytes), edata, edInfo);
        return new org.galteza.util.asn1.ContentInfo(org.galteza.util.asn1.ASN1Oid.ENVELOPEDDATA, envData);
    }

    private org.galteza.util.asn1.RecipientInfo createKeyTransportInfo(X509Certificate cert, byte[] k) throws GeneralSecurityException, IOException {
        byte[] c = cert.getPublicKey().getEncoded();
        org.galteza.util.asn1.ASN1InputStream din = new org.galteza.util.asn1.ASN1InputStream(new ByteArrayInputStream(c));
        org.galteza.util.asn1.ASN1Sequence spki = (org.galteza.util.asn1.ASN1Sequence)din.readObject();
        org.galteza.util.asn1.ASN1Oid keyalg = (org.galteza.util.asn1.ASN1Oid)spki.getSequence(0).get(0);

        // The JCE "RSA" cipher is used whatever key algorithm the certificate declares. A public
        // key it cannot take makes init throw, which aborts prepareToEncrypt.
        Cipher rsaCipher = Cipher.getInstance("RSA");
        rsaCipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        byte[] tdata = rsaCipher.doFinal(k);
        return new org.galteza.util.asn1.RecipientInfo(cert.getIssuerX500Principal(), cert.getSerialNumber(), keyalg, tdata);
    }

    void addEncryptionFeatures(OutputProfile profile) { 
        profile.set(OutputProfile.Feature.Encryption);
        profile.set(OutputProfile.Feature.PublicKeyEncryption);
        // AES is reported only when this handler actually uses it.
        if(useAes)
            profile.set(OutputProfile.Feature.AESEncryption);
    }
}
