package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.galteza.util.ARC4InputStream;
import org.galteza.util.ARC4OutputStream;

/**
 * Password-based handler using RC4 or AES. It derives one document key from the owner and user
 * passwords and the encryption dictionary, and from that a key for each object.
 */
public class StandardEncryptionHandler extends EncryptionHandler {
    private final static byte[] PAD_BYTES = new byte[] {(byte)0x28, (byte)0xbf, (byte)0x4e, (byte)0x5e, (byte)0x4e, (byte)0x75, (byte)0x8a, (byte)0x41, (byte)0x64, (byte)0x00, (byte)0x4e, (byte)0x56, (byte)0xff, (byte)0xfa, (byte)0x01, (byte)0x08, (byte)0x2e, (byte)0x2e, (byte)0x00, (byte)0xb6, (byte)0xd0, (byte)0x68, (byte)0x3e, (byte)0x80, (byte)0x2f, (byte)0x0c, (byte)0xa9, (byte)0xfe, (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7a};
    private final static byte[] SALT = new byte[] {(byte)0x73, (byte)0x41, (byte)0x6c, (byte)0x54};

    private String ownerPassword=null, userPassword="";
    private int permissions;
    private int keyLength;
    private int version;
    private int revision;
    /**
     * transient, so the key is left out of Java serialization.
     */
    private transient byte[] encryptionKey; // The key used to encrypt and decrypt all subsequent objects   
    private boolean aes;
    private boolean encryptStreams = true, encryptStrings = true, encryptEmbedded = true, encryptMetadata = true;
    private boolean authenticated;
    
    /** User is not allowed to print */
    public static final int PRINT_NONE     = 0x00;
    
    /** User is allowed to print at low resolution only */
    public static final int PRINT_LOWRES   = 0x04;

    /** User is allowed to print at any resolution. */    
    public static final int PRINT_HIGHRES = 0x804;

    /** User is not allowed to extract text or images. */
    public static final int EXTRACT_NONE = 0x000;

    /** User is allowed to extract text or images only for accessibility purposes, ie by the blind. */
    public static final int EXTRACT_ACCESSIBILITY = 0x200;

    /** User is allowed to extract text or images. */
    public static final int EXTRACT_ALL = 0x210;

    /** User is not allowed to change this document at all. */
    public static final int CHANGE_NONE = 0x000;

    /** User is allowed to modify the form elements, but not change any of the text content */
    public static final int CHANGE_FORMS = 0x100;

    /** User is allowed to modify the form elements and annotations */
    public static final int CHANGE_ANNOTATIONS = 0x120;

    /** User is allowed to change this document at least in the ways described by the others <code>change</code> constants */
    public static final int CHANGE_LAYOUT = 0x400;

    /** User is allowed to make any changes to this document */
    public static final int CHANGE_ALL = 0x0528;
    
    /**
     * Create a new handler using Acrobat 3 level encryption with all rights granted.
     */
    public StandardEncryptionHandler() {
        setAcrobat3Level(true, true, true, true);
        // A new handler has no password to check, so streams may be encrypted at once.
        // prepareToDecrypt resets this flag.
        authenticated = true;
    }

    StandardEncryptionHandler(final String userPassword) {
        this();
        setUserPassword(userPassword);
    }
    
    /**
     * Returns <code>true</code> if the two handlers have the same encryption key and algorithm.
     */
    public boolean equals(final Object o) {
        if (o instanceof StandardEncryptionHandler) {
            final StandardEncryptionHandler seh = (StandardEncryptionHandler)o;
            return Arrays.equals(encryptionKey, seh.encryptionKey) && seh.aes == aes;
        } else {
            return false;
        }
    }

    /**
     * Clones this StandardEncryptionHandler, including a copy of the encryption key.
     * @return the clone
     */
    public Object clone() {
        // The key array is copied, so the clone and the original never share it.
        final StandardEncryptionHandler cloned = (StandardEncryptionHandler)super.clone();
        if (encryptionKey != null) {
            cloned.encryptionKey= new byte[encryptionKey.length];
            System.arraycopy(encryptionKey, 0, cloned.encryptionKey, 0, encryptionKey.length);
        }
        return cloned;
    }

    /**
     * Set the owner password to use when encrypting PDFs - ie the password
     * that allows the "owner" to perform all actions. May be an empty String.
     * By default it's whatever the user password is set to.
     */
    public void setOwnerPassword(String ownerPassword) {
        markChanged();
        if (ownerPassword==null) {
            ownerPassword = "";
        }
        this.ownerPassword = ownerPassword;
    }
    
    /**
     * Set the password required to open the document. If null, the document will 
     * have no password to open it.
     */
    public void setUserPassword(String userPassword) {
        markChanged();
        if (userPassword==null) {
            userPassword = "";
        }
        this.userPassword = userPassword;
    }
    
    /**
     * Set the original Acrobat level of encryption to use when
     * encrypting PDFs.
     */
    public void setAcrobat3Level(final boolean allowPrint, final boolean allowAnnotations, final boolean allowCopy, final boolean allowChange) {
        markChanged();
        this.version = 1;
        this.revision = 2;
        // Bits 0x04 print, 0x08 change, 0x10 copy and 0x20 annotations. Granting everything gives
        // 0x3c, which isRequired treats as unrestricted at version 1.
        this.permissions = (allowPrint?PRINT_LOWRES:0) + (allowChange?0x08:0) + (allowCopy?0x10:0) + (allowAnnotations?0x20:0);
    }

    /**
     * Set Acrobat 5.0 level encryption, with the specified print, change and extract rights.
     */
    public void setAcrobat5Level(final int print, final int change, final int extract) {
        markChanged();
        this.version = 2;
        this.revision = 3;
        // The mask keeps bits 0x3c and 0xf00. The full grant PRINT_HIGHRES|CHANGE_ALL|EXTRACT_ALL
        // is 0x804|0x528|0x210 = 0xf3c, which isRequired treats as unrestricted.
        this.permissions = (print & 0xf3c) | (change & 0xf3c) | (extract & 0xf3c);
    }

    /**
     * Set Acrobat 6.0 level encryption. If <code>encryptMetadata</code> is false,
     * the metadata of the document is left unencrypted.
     */
    public void setAcrobat6Level(final int print, final int change, final int extract, final boolean encryptMetadata) {
        setAcrobat5Level(print, change, extract);
        // Unencrypted metadata needs version 4 and revision 4, because EncryptMetadata is written
        // only from revision 4.
        if (!encryptMetadata) {
            this.version = 4;
            this.revision = 4;
            this.encryptMetadata = false;
        }
    }
    
    /**
     * Set Acrobat 7.0 level encryption. This version allows partial encryption of the document and encryption using
     * 128 bit-AES.
     * @throws NoSuchAlgorithmException if AES is not available
     */
    public void setAcrobat7Level(final int print, final int change, final int extract, final boolean encryptMetadata) throws NoSuchAlgorithmException {
        markChanged();
        try {
            // The AES probe runs before any field changes, so a failure leaves the level,
            // permissions and aes flag as they were.
            Cipher.getInstance("AES");
        }
        catch (final Throwable t) {
            throw new NoSuchAlgorithmException("No AES available: "+t.toString());
        }
        setAcrobat5Level(print, change, extract);
        this.version = 4;
        this.revision = 4;
        this.encryptMetadata = encryptMetadata;
        this.aes = true;
    }

    /**
     * Set Acrobat 9 level encryption. This version allows 256 bit-AES encryption.
     * 
     * @param print the print permission
     * @param change the change permission
     * @param extract the extract permission
     * @param encryptMetadata whether to encrypt the metadata
     * @throws NoSuchAlgorithmException if AES is not available
     */
    
    public void setAcrobat9Level(final int print, final int change, final int extract, final boolean encryptMetadata) throws NoSuchAlgorithmException {
        setAcrobat7Level(print, change, extract, encryptMetadata);
        // The aes flag and metadata setting from setAcrobat7Level are kept; only the version and
        // revision are raised.
        this.revision = 5;
        this.version = 5;
    }
    
    /**
     * Get the <code>V</code> to be used in the Encryption dictionary
     */
    public int getVersion() {
        return version;
    }
    
    boolean usesAes() {
        return aes;
    }

    /**
     * Returns whether the metadata should be encrypted.
     */
    public boolean isMetadataEncrypted() {
        return encryptMetadata;
    }

    /**
     * Returns whether streams should be encrypted.
     */
    public boolean isStreamEncrypted() {
        return encryptStreams;
    }

    /**
     * Returns whether the strings should be encrypted.
     */
    public boolean isStringEncrypted() {
        return encryptStrings;
    }

    /**
     * Returns whether the embedded files should be encrypted.
     */
    public boolean isEmbeddedFileEncrypted() {
        return encryptEmbedded;
    }
    
    /**
     * Get the <code>change</code> rights allowed by this operation. A bitmap containing the <code>CHANGE_</code> flags
     * or 0 (or <code>CHANGE_NONE</code>)
     */
    public int getChange() {
        // CHANGE_ALL covers bits 0x08, 0x20, 0x100 and 0x400.
        int i = permissions & CHANGE_ALL;
        if (revision==2 && (i&0xff)==0) { // Revision 2 grants no change rights unless one of the low bits is set
            i = 0;
        }
        return i;
    }
    
    /**
     * Get the <code>extract</code> rights allowed by this operation. Returns either <code>EXTRACT_ALL</code> or <code>EXTRACT_NONE</code>.
     * If the revision of the encryption is greater than 2, this function may also return
     * <code>EXTRACT_ACCESSIBILITY</code> allowing text and image extraction for accesibility rights only
     */
    public int getExtract() {
        int i = permissions & (EXTRACT_ALL);
        if (revision==2 && (i&0x10)==0) { // Revision 2 reserves bit 0x200 and always sets it, so only bit 0x10 grants extraction
            i = 0;
        }
        return i;
    }
    
    /**
     * Get the <code>print</code> rights allowed by this operation. Returns <code>PRINT_NONE</code>,
     * <code>PRINT_LOWRES</code> or <code>PRINT_HIGHRES</code>
     */
    public int getPrint() {
        int i = permissions & (PRINT_LOWRES | PRINT_HIGHRES);
        if (revision==2 && (i&PRINT_LOWRES)==0) { // Revision 2 reserves bit 0x800 and always sets it, so only bit 0x04 grants printing
            i = 0;
        }
        return i;
    }
    
    /**
     * Return whether the specified right is granted for this document with the current supplied passwords.
     */
    public boolean hasRight(final String action) {
        if ("Print".equals(action)) {
            return getPrint()!=PRINT_NONE;
        }
        else
            if ("Extract".equals(action)) {
                return getExtract()==EXTRACT_ALL;
            }
            else
                if ("Assemble".equals(action)) {
                    return getChange()==CHANGE_ALL || getChange()==CHANGE_LAYOUT;
                }
                else
                    if ("OpenAnyway".equals(action)) {
                        // For revision 4 and later, an EFOpen auth event allows opening without a
                        // correct password. Documents written here always use DocOpen.
                        return authenticated || (revision >= 4 && "EFOpen".equals(getNameValue("CF.StdCF.AuthEvent")));
                    }
                    else
                        return true;
    }
    
    /**
     * Get the filter name used to identify the encyrption handler
     */
    public String getFilterName() {
        return "Standard";
    }
    
    /**
     * Get the sub filter name used to supplement the identification of the encyrption handler.
     * Always returns <code>null</code>
     */
    public String getSubFilterName() {
        return null;
    }

    /**
     * Get a description of the encryption algorithm used in the format "NNN-bit XXX" e.g "128-bit AES"
     */
    public String getDescription() {
        // keyLength is in bytes, so 16 prints as "128-bit". It stays 0 until prepareToEncrypt or
        // prepareToDecrypt sets it.
        final int i=keyLength*8;
        return i+"-bit "+(usesAes()?"AES":"RC4");
    }

    /**
     * Returns <code>true</code> if this encyrption handler requires passwords or restrictions to be set
     */
    public boolean isRequired() {
        return (ownerPassword != null && ownerPassword.length() != 0) || 
               (userPassword != null && userPassword.length() != 0) || 
               ((version == 1) && permissions != 0x3c) ||
               (((version == 2) || (version >= 4)) && permissions != (PRINT_HIGHRES | CHANGE_ALL | EXTRACT_ALL)) ||
               (version >= 4 && !encryptMetadata);
    }
    
    /*
     * Compute the key used to encrypt an individual object.
     */
    private byte[] computeObjectKey(final int objectnum, final int generation) throws NoSuchAlgorithmException {
        // Version 5 AES uses the document key for every object. Other versions derive a per-object
        // key from an MD5 of the key, the low three bytes of the object number, the low two bytes
        // of the generation, and SALT when AES is in use.
        if (usesAes() && getVersion() == 5) {
            return encryptionKey;
        }
        final MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(encryptionKey);
        md.update((byte)(objectnum & 0xff));
        md.update((byte)((objectnum >> 8) & 0xff));
        md.update((byte)((objectnum >> 16) & 0xff));
        md.update((byte)(generation & 0xff));
        md.update((byte)((generation >> 8) & 0xff));
        if (aes) { // Also know as the "salt".
            md.update(SALT);
        }
        return md.digest();
    }
    
    /**
     * The decrypted length of a stream given its encrypted length.
     * @return <code>length</code> if <code>usesAes()</code> is false, else -1.
     */
    public int getDecryptedStreamLength(final int length) {
        // AES padding length is unknown until the data is decrypted, so -1 is returned.
        return aes ? -1 : length;
    }
    
    /**
     * The encrypted length of a stream given the supplied decrypted length
     * @return <code>decryptedLength</code> if <code>usesAes()</code> is false, else <code>decryptedLength+32-decrypted%16</code>.
     */
    public int getEncryptedStreamLength(final int dl) {
        // Padding rounds dl up to the next multiple of 16, and 16 more bytes are added. For
        // example, 20 gives 48, 31 gives 48, and 32 gives 64, so the result is always 17 to 32
        // bytes larger.
        return !aes ? dl : (dl + 32 - (dl%16));
    }

    /**
     * Return a stream that can be used to encrypt a stream belonging to object <code>objnum</code>
     * and generation <code>generation</code>. This method is usually only used by internal classes.
     */
    public OutputStream getEncryptionStream(OutputStream out, final int objectnum, final int generation) {
        if (!authenticated) {
            throw new IllegalStateException("Correct password was not supplied during decryption");
        }
        // Below revision 5 the object key length is keyLength+5, capped at 16. For example, a
        // 5-byte key gives 10 and a 16-byte key gives 16.
        final int keylen = revision == 5 ? keyLength : Math.min(16, keyLength + 5); // Below revision 5 the key is at most 128 bits
        try {
            final byte[] key = computeObjectKey(objectnum, generation);
            if (aes) {
                out = Crypto.encryptAesCbc(out, key, 0, keylen);
            } else {
                out = new ARC4OutputStream(out, key, 0, keylen);
            }
        } catch (final Exception e) {
            throw PDFObject.wrapException(e);
        }
        return out;
    }
    
    /**
     * Return a stream that can be used to decrypt a stream belonging to object <code>objnum</code>
     * and generation <code>generation</code>. This method is usually only used by internal classes.
     */
    public InputStream getDecryptionStream(InputStream in, final int objectnum, final int generation) {
        if (!authenticated) {
            throw new IllegalStateException("Correct password was not supplied during decryption");
        }
        final int keylen = revision == 5 ? keyLength : Math.min(16, keyLength + 5); // Below revision 5 the key is at most 128 bits
        try {
            final byte[] key = computeObjectKey(objectnum, generation);
            if (aes) {
                in = Crypto.decryptAesCbc(in, key, 0, keylen);
            } else {
                in = new ARC4InputStream(in, key, 0, keylen);
            }
        } catch (final Exception e) {
            throw PDFObject.wrapException(e);
        }
        return in;
    }
    
    /**
     * Called when decryption of this Document has finished.
     * This method is usually only used by internal classes.
     */
    public void finishedDecrypt() {
    }
    
    /**
     * Once the encryption dictionary and trailer has been set up, this method prepares the handler if required 
     * to decrypt the PDF once an output has been selected. This method is usually only used by internal classes.
     */
    public void prepareToDecrypt() throws IOException {
        try {
            final byte[] o_hash = getStringValue("O");
            final byte[] u_hash = getStringValue("U");
            permissions = (int)getNumericValue("P");
            version = (int)getNumericValue("V");
            revision = (int)getNumericValue("R");
            // AES applies only from revision 4, and only when the StdCF filter names AESV2 or
            // AESV3.
            aes = (revision>=4) && (("AESV2".equals(getNameValue("CF.StdCF.CFM"))) || ("AESV3".equals(getNameValue("CF.StdCF.CFM"))));
            // Length is in bits and stored here in bytes. A missing Length means 40 bits, which is
            // 5 bytes.
            keyLength = (Float.isNaN(getNumericValue("Length")) ? 40 : (int)getNumericValue("Length")) / 8;
            if (revision >= 4) {
                // From revision 4, a missing StrF, StmF or EFF entry leaves that kind of data
                // unencrypted. A missing EncryptMetadata entry means metadata is encrypted.
                encryptMetadata = !containsKey("EncryptMetadata") || getBooleanValue("EncryptMetadata");
                encryptStrings = containsKey("StrF") && !"Identity".equals(getNameValue("StrF"));
                encryptStreams = containsKey("StmF") && !"Identity".equals(getNameValue("StmF"));
                encryptEmbedded = containsKey("EFF") && !"Identity".equals(getNameValue("EFF"));
            }
            // Only the revisions written by this class are read: up to 5, the AES-256 of Acrobat 9
            if (revision > 5) {
                authenticated = false;
                throw new IOException("Unsupported encryption revision " + revision);
            }
            if (revision == 5) { // AES-256
                // The single supplied password is held in userPassword. It is tried first as the
                // owner password, then as the user password.
                final byte[] pwb = toUtf8Truncated(userPassword); // ensure UTF-8
                // On an owner match the fields swap, so that ownerPassword holds the supplied
                // password and userPassword becomes null.
                if (checkOwnerPassword256(pwb, u_hash, o_hash)) {
                    ownerPassword = userPassword;
                    userPassword = null;
                    encryptionKey = recoverKey(pwb, u_hash, o_hash, true);
                    // The recovered key is accepted only if it decrypts Perms to the same value as
                    // P. Otherwise the key is dropped and a PasswordException follows.
                    if (!checkPerms(encryptionKey)) {
                        encryptionKey = null;
                    }
                } else if (checkUserPassword256(pwb, u_hash)) {
                    ownerPassword = null;
                    encryptionKey = recoverKey(pwb, u_hash, o_hash, false);
                    if (!checkPerms(encryptionKey)) {
                        encryptionKey = null;
                    }
                }
                if (encryptionKey != null) {
                    authenticated = true;
                    return;
                }
            } else { // AES-128 or RC4
                // Revision 2 compares all 32 bytes of U. Later revisions compare only the first
                // 16, because computeUserValue3 fills the last 16 with zeros.
                byte[] u_check = (revision == 2) ? computeUserValue2(userPassword, o_hash) : computeUserValue3(userPassword, o_hash);
                boolean userPasswordCorrect = true;
                for (int i = 0; i < (revision == 2 ? 32 : 16); i++) {
                    if (u_hash[i] != u_check[i]) {
                        userPasswordCorrect = false;
                    }
                }
                if (userPasswordCorrect) {
                    encryptionKey = computeEncryptionKey(userPassword, o_hash);
                    authenticated = true;
                    return;
                }
                // The supplied password did not work as a user password, so treat it as the owner
                // password. Decrypt O with the key derived from it to recover the padded user
                // password, then test that.
                ownerPassword = userPassword;
                userPassword = null;
                final byte[] md5key = computeMd5Key(ownerPassword);
                byte[] pwd;

                if (revision == 2) {
                    final ByteArrayOutputStream pwo = new ByteArrayOutputStream();
                    final ARC4OutputStream out = new ARC4OutputStream(pwo, md5key);
                    try {
                        out.write(o_hash);
                        out.close();
                    } catch (final Exception e) {
                    }
                    pwd = pwo.toByteArray();
                }
                else { // Revision 3 and above
                    final byte[] key2 = new byte[md5key.length];
                    byte[] tmpdata = o_hash;

                    ByteArrayOutputStream pwo = new ByteArrayOutputStream();
                    // Each RC4 pass XORs a keystream that depends only on its key, so the passes
                    // commute. Running the keys in ascending order therefore undoes the twenty
                    // ascending passes of rc4OwnerPassword.
                    for (int i = 0; i < 20; i++) {
                        pwo.reset();
                        for (int j = 0; j < key2.length; j++) {
                            key2[j] = (byte) (md5key[j] ^ (byte) i);
                        }
                        final ARC4OutputStream out = new ARC4OutputStream(pwo, key2);
                        out.write(tmpdata);
                        out.close();
                        tmpdata = pwo.toByteArray();
                    }
                    pwd = tmpdata;
                }
                userPassword = PDFObject.fromBytes(pwd);
                byte[] u_check2 = revision == 2 ? computeUserValue2(userPassword, o_hash) : computeUserValue3(userPassword, o_hash);
                boolean ownerPasswordCorrect = true;

                for (int i = 0; ownerPasswordCorrect && i < (revision == 2 ? 32 : 16); i++) {
                    if (u_hash[i] != u_check2[i]) {
                        ownerPasswordCorrect = false;
                    }
                }
                if (ownerPasswordCorrect) {
                    encryptionKey = computeEncryptionKey(userPassword, o_hash);
                    authenticated = true;
                    return;
                } else if (ownerPassword.length() != 0) {
                    userPassword = "";
                    byte[] u_check3 = revision == 2 ? computeUserValue2(userPassword, o_hash) : computeUserValue3(userPassword, o_hash);
                    boolean userPasswordOfOwnerPasswordCorrect = true;

                    for (int i = 0; userPasswordOfOwnerPasswordCorrect && i < (revision == 2 ? 32 : 16); i++) {
                        if (u_hash[i] != u_check3[i]) {
                            userPasswordOfOwnerPasswordCorrect = false;
                        }
                    }
                    if (userPasswordOfOwnerPasswordCorrect) {
                        encryptionKey = computeEncryptionKey(userPassword, o_hash);
                        authenticated = true;
                        return;
                    }
                }
            }
            // Leaving this false makes getEncryptionStream and getDecryptionStream throw until a
            // correct password is supplied.
            authenticated = false;
            throw new PasswordException("Invalid password");
        } catch (final NoSuchAlgorithmException e) {
            throw PDFObject.wrapException(e);
        }
    }

    /*
     * Generate a set of standard entries ready to be put into the EncryptDictionary
     */
    public void prepareToEncrypt() throws IOException {
        try {
            // An unauthenticated handler leaves the dictionary untouched and returns without
            // error.
            if (!authenticated) {
                return;
            }
            // Keep only the meaningful permission bits and force every other bit to 1. For
            // example, 0x3c at version 1 and 0xf3c at later versions both become 0xfffffffc, which
            // is -4 as an int.
            permissions = (permissions & (version == 1 ? 0x3c : 0xf3c)) | (version == 1 ? 0xffffffc0 : 0xfffff0c0);
            keyLength = (version == 1 ? 5 : (version == 5 ? 32 : 16));  // 40-bits for version 1, 256-bits for version 5, else 128-bits

            // ownerPassword is null only when it was never set or after decryption, in which case
            // the user password serves as the owner password. Calling setOwnerPassword(null)
            // stores "", not the user password.
            String pw = ownerPassword == null ? userPassword : ownerPassword;
            final byte[] u, o;
            
            if (getVersion() == 5) {
                // Version 5 draws a fresh random 32-byte key on every call. U, UE, O, OE and Perms
                // are all derived from it, so they change together.
                encryptionKey = new byte[32];
                new SecureRandom().nextBytes(encryptionKey);
                final byte[][] bb = createUserEntries(encryptionKey, toUtf8Truncated(userPassword));
                u = bb[0];
                putStringValue("UE", bb[1]);
                // The owner entries hash all 48 bytes of U, so U must be created first.
                final byte[][] cc = createOwnerEntries(encryptionKey, toUtf8Truncated(pw), bb[0]);
                o = cc[0];
                putStringValue("OE", cc[1]);
                putStringValue("Perms", createPerms(encryptionKey, permissions, encryptMetadata)); 
            } else {
                // O is computed first because both U and the encryption key hash it.
                o = computeOwnerValue(pw, userPassword);
                u = revision == 2 ? computeUserValue2(userPassword, o) : computeUserValue3(userPassword, o);
                // The key must be computed after permissions are normalised above, because
                // computeEncryptionKey hashes the permissions value.
                encryptionKey = computeEncryptionKey(userPassword, o);
            }
            putNameValue("Filter", getFilterName());
            putNumericValue("Length", keyLength * 8);
            putNumericValue("V", version);
            putNumericValue("R", revision);
            putStringValue("U", u);
            putStringValue("O", o);
            putNumericValue("P", permissions);
            if (revision >= 4) {
                putNameValue("StmF", encryptStreams ? "StdCF" : "Identity");
                putNameValue("StrF", encryptStrings ? "StdCF" :  "Identity");
                if (!encryptEmbedded) {
                    putNameValue("EFF", "Identity");
                }
                putBooleanValue("EncryptMetadata", encryptMetadata);
                putDictionaryValue("CF");
                putDictionaryValue("CF.StdCF");
                putNumericValue("CF.StdCF.Length", getVersion() == 5 ? 32.0F : 128.0F);
                putNameValue("CF.StdCF.CFM", (usesAes() ? (getVersion() == 5 ? "AESV3" : "AESV2") : "V2"));
                putNameValue("CF.StdCF.AuthEvent", "DocOpen");
            }
        } catch (final NoSuchAlgorithmException e) {
            throw PDFObject.wrapException(e);
        }
    }
    
    /**
     * Called when encryption of this Document has finished.
     * This method is usually only used by internal classes.
     */
    public void finishedEncrypt() {
    }
    
// -----------------------------------------
// private methods

    // Compute the document encryption key from the user password and O value
    private byte[] computeEncryptionKey(String password, final byte[] o_hash) throws NoSuchAlgorithmException {
        final byte[] padded = padPassword(password);
        final MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(padded);
        md.update(o_hash);
        
        // Need to write the permissions as unsigned. There doesn't 
        // seem to be a nice way to do this so we just write 4 bytes directly.
        for (int i = 0; i < 4; i++) {
            // Write the four bytes low byte first. For example, -4 (0xfffffffc) is hashed as fc ff
            // ff ff.
            md.update((byte)((permissions >> (i * 8)) & 0xff));
        }
        
        if (getFileId() != null) {
            md.update(getFileId());
        }

        // From revision 4 onwards, unencrypted metadata adds four 0xff bytes, so the key differs
        // from one that encrypts metadata.
        if (revision > 3 && !encryptMetadata) {
            md.update((byte) 0xff);
            md.update((byte) 0xff);
            md.update((byte) 0xff);
            md.update((byte) 0xff);
        }

        // From revision 3 onwards, rehash the full 16-byte digest 50 times before truncating it to
        // keyLength.
        if (revision > 2)
            for (int i = 0; i < 50; i++) {
                final byte[] tmpkey = md.digest();

                md.reset();
                md.update(tmpkey);
            }
        final byte[] key1 = md.digest();

        // keyLength must not exceed 16, the MD5 digest length, for the truncating copy below.
        if (key1.length == keyLength) {
            return key1;
        } else {
            final byte[] key2 = new byte[keyLength];

            System.arraycopy(key1, 0, key2, 0, key2.length);
            return key2;
        }
    }

    // Create the U value and encrypted UE key (based on the user password)
    private byte[][] createUserEntries(final byte[] enckey, final byte[] userPwd) {
        try {
            // The layout is 32 bytes of hash, 8 bytes of validation salt at offset 32, then 8
            // bytes of key salt at offset 40.
            final byte[] val = new byte[48]; // U+E
            new SecureRandom().nextBytes(val);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(userPwd); // ...don't forget in UTF-8!
            md.update(val, 32, 8); // Random
            System.arraycopy(md.digest(), 0, val, 0, 32);
            md.reset();
            md.update(userPwd); // ...in UTF-8 again
            md.update(val, 40, 8); // Random for user key
            final ByteArrayOutputStream fo = new ByteArrayOutputStream();
            // The 32-byte document key is encrypted without padding under SHA-256(password + key
            // salt), so UE is also 32 bytes.
            final OutputStream co = Crypto.encryptAesCbcNoPadding(fo, md.digest(), 0, 32);
            co.write(enckey);
            co.close();
            final byte[] encryptedKey = fo.toByteArray();
            return new byte[][] { val, encryptedKey };
        } catch (final Exception e) {
            // This message comes from a JCE that restricts AES key sizes.
            if(e instanceof InvalidKeyException && "Illegal key size".equals(e.getMessage())) {
                throw PDFObject.wrapExceptionWithMessage("AES256 unsupported - install unlimited strength policy files", e);                
            } else {
                throw PDFObject.wrapException(e); 
            }
        }
    }
    
    // Create an encrypted owner key (based on the owner password)
    private byte[][] createOwnerEntries(final byte[] enckey, final byte[] ownPwd, final byte[] ueval) {
        try {
            final byte[] val = new byte[48]; // O+E
            new SecureRandom().nextBytes(val);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(ownPwd); // ...don't forget UTF-8 conversion
            md.update(val, 32, 8); // Random
            // Unlike the user entries, both owner hashes also cover all 48 bytes of U.
            md.update(ueval, 0, 48);
            System.arraycopy(md.digest(), 0, val, 0, 32);
            md.reset();
            md.update(ownPwd); // ...in UTF-8
            md.update(val, 40, 8); // Random for owner key
            md.update(ueval, 0, 48);
            final ByteArrayOutputStream fo = new ByteArrayOutputStream();
            final OutputStream co = Crypto.encryptAesCbcNoPadding(fo, md.digest(), 0, 32);
            co.write(enckey);
            co.close();
            final byte[] encryptedKey = fo.toByteArray();
            return new byte[][] { val, encryptedKey };
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    // Create 16-byte "perms" entry
    private byte[] createPerms(final byte[] enckey, final int perms, final boolean encMeta) {
        try {
            final byte[] block = new byte[16]; // bytes 0-3: permissions, 4-7: 0xff, 8: 'T' or 'F' for metadata encryption, 9-11: "adb", 12-15 random
            new SecureRandom().nextBytes(block);
            block[0] = (byte)(perms);
            block[1] = (byte)(perms >> 8);
            block[2] = (byte)(perms >> 16);
            block[3] = (byte)(perms >> 24);
            block[7] = (byte)0xff;
            block[6] = (byte)0xff;
            block[5] = (byte)0xff;
            block[4] = (byte)0xff;
            block[8] = (byte)(encMeta ? 'T' : 'F');
            block[9] = (byte)'a';
            block[10] = (byte)'d';
            block[11] = (byte)'b';
            final ByteArrayOutputStream fo = new ByteArrayOutputStream();
            // A single 16-byte block, so ECB encrypts exactly one block.
            final OutputStream co = Crypto.encryptAesEcb(fo, enckey, 0, 32);
            co.write(block);
            co.close();
            return fo.toByteArray();
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    // Check a user password against the U value (only use for 256-bit keys)
    private boolean checkUserPassword256(final byte[] userPwd, final byte[] ul) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(userPwd); // Assumes UTF-8
            // Bytes 32 to 39 of U are the validation salt.
            md.update(ul, 32, 8);
            return rangeEquals(md.digest(), 0, ul, 0, 32);
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    // Check an owner password against the O value (only use for 256-bit keys)
    private boolean checkOwnerPassword256(final byte[] ownPwd, final byte[] ul, final byte[] ol) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(ownPwd); // Assumes UTF-8
            md.update(ol, 32, 8);
            md.update(ul, 0, 48);
            return rangeEquals(md.digest(), 0, ol, 0, 32);
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Check the permissions (only use for 256-bit keys)
    private boolean checkPerms(final byte[] key) {
        try {
            final InputStream in = Crypto.decryptAesEcb(new ByteArrayInputStream(getStringValue("Perms")), key, 0, 32);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            PDFObject.copyStream(in, out);
            final byte[] b = out.toByteArray();
            // The first four decrypted bytes hold the permissions low byte first, mirroring
            // createPerms.
            final int perms=(b[0]&0xff) | ((b[1]&0xff)<<8) | ((b[2]&0xff)<<16) | ((b[3]&0xff)<<24);
            return (perms == getNumericValue("P"));
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    // Convert to UTF-8 and truncate (only use for 256-bit keys)
    private byte[] toUtf8Truncated(final String s) {
        try {
            final byte[] b = s.getBytes("UTF-8");
            // The password is cut to 127 bytes, which may split a multi-byte character. Only the
            // bytes are hashed, so this is consistent between writing and reading.
            if (b.length > 127) {
                final byte[] c = new byte[127];
                System.arraycopy(b, 0, c, 0, 127);
                return c;
            }
            return b;
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    // Recover encrytion key (only use for 256-bit keys)
    private byte[] recoverKey(final byte[] password, final byte[] ul, final byte[] ol, final boolean owner) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(password);
            if (owner) {
                // The owner key uses the key salt at offset 40 of O plus all of U. The user key
                // uses the key salt at offset 40 of U.
                md.update(ol, 40, 8);
                md.update(ul, 0, 48);
            } else {
                md.update(ul, 40, 8);
            }
            final byte[] suep = md.digest();
            final byte[] ue = getStringValue(owner ? "OE" : "UE");
            final InputStream co = Crypto.decryptAesCbcNoPadding(new ByteArrayInputStream(ue), suep, 0, 32);
            final ByteArrayOutputStream fo = new ByteArrayOutputStream();
            PDFObject.copyStream(co, fo);
            final byte[] s = fo.toByteArray();
            return s;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Compare a range of two byte arrays
    private boolean rangeEquals(final byte[] b1, final int off1, final byte[] b2, final int off2, final int length) {
        for (int i = 0; i < length; i++) {
            if (b1[off1 + i] != b2[off1 + i]) {
                return false;
            }
        }
        return true;
    }

    // Add padding bytes to a password, truncating it to 32 bytes
    private byte[] padPassword(final String password) {
        final byte[] res = new byte[32];
        int p=0;
        // Each char is cast to a byte, keeping only its low 8 bits. For example, U+00E9 becomes
        // 0xe9.
        for ( ; p<password.length() && p<32; p++) {
            res[p] = (byte)password.charAt(p);
        }
        for ( ; p<32 ;p++) {
            // Padding starts at PAD_BYTES[0]. For example, a 5-char password takes
            // PAD_BYTES[0..26] into positions 5 to 31.
            res[p] = PAD_BYTES[p - password.length()];
        }
        return res;
    }
    
    private byte[] computeOwnerValue(final String ownerPwd, final String userPwd) throws IOException, NoSuchAlgorithmException {
        return rc4OwnerPassword(computeMd5Key(ownerPwd), userPwd);
    }

    /**
     * This builds the RC4 key for the O value from the padded password. It uses the same 50
     * rehashes from revision 3 onwards and the same truncation to keyLength.
     */
    private byte[] computeMd5Key(final String password) throws IOException, NoSuchAlgorithmException {
        final byte[] pwarr = padPassword(password);
        final MessageDigest md = MessageDigest.getInstance("MD5");

        md.update(pwarr);
        
        if (revision > 2) {
            for (int i = 0; i < 50; i++) {
                final byte[] tmpkey = md.digest();

                md.reset();
                md.update(tmpkey);
            }
        }
        final byte[] rc4Key = md.digest();

        if (rc4Key.length == keyLength) {
            return rc4Key;
        } else {
            final byte[] tmp2 = new byte[keyLength];

            System.arraycopy(rc4Key, 0, tmp2, 0, tmp2.length);
            return tmp2;
        }
    }

    // Calculate the O value from the RC4 key and the user password
    private byte[] rc4OwnerPassword(final byte[] rc4Key, final String userPwd) throws IOException {
        final ByteArrayOutputStream pwo = new ByteArrayOutputStream();
        final ARC4OutputStream arc4 = new ARC4OutputStream(pwo, rc4Key);
        
        // O is the padded user password encrypted with RC4 under the key derived from the owner
        // password.
        arc4.write(padPassword(userPwd));
        arc4.close();
        if (revision > 2) {
            final byte[] tmpkey = new byte[rc4Key.length];
            
            // The first pass above used the key unchanged, which is XOR 0, so passes 1 to 19 make
            // twenty passes in all.
            for (int i = 1; i < 20; i++) {
                final byte[] b = pwo.toByteArray();
                pwo.reset();
                for (int j = 0; j < tmpkey.length; j++) {
                    tmpkey[j] = (byte) (rc4Key[j] ^ (byte) i);
                }
                final ARC4OutputStream arc4b = new ARC4OutputStream(pwo, tmpkey);
                arc4b.write(b);
                arc4b.close();
            }
        }
        return pwo.toByteArray();
    }
    
    // Compute the U value (ie the value of the user password) for revision 2.
    private byte[] computeUserValue2(final String userPwd, final byte[] o_hash) throws IOException, NoSuchAlgorithmException {
        final byte[] rc4Key = computeEncryptionKey(userPwd, o_hash);
        final ByteArrayOutputStream pwo = new ByteArrayOutputStream();

        final ARC4OutputStream arc4 = new ARC4OutputStream(pwo, rc4Key);
        arc4.write(PAD_BYTES);
        arc4.close();
        
        return pwo.toByteArray();
    }

    // Compute the U value (ie the value of the user password) for higher revisions.
    private byte[] computeUserValue3(final String userPwd, final byte[] o_hash) throws IOException, NoSuchAlgorithmException {
        final byte[] rc4Key = computeEncryptionKey(userPwd, o_hash);

        final MessageDigest md = MessageDigest.getInstance("MD5");

        // For revision 3 and later, U is the MD5 of the padding bytes and the file id, put through
        // twenty RC4 passes.
        md.update(PAD_BYTES);
        if (getFileId() != null) {
            md.update(getFileId());
        }
        
        ByteArrayOutputStream pwo = new ByteArrayOutputStream();
        final ARC4OutputStream arc4 = new ARC4OutputStream(pwo, rc4Key);
        
        arc4.write(md.digest());
        arc4.close();

        final byte[] tmpkey = new byte[rc4Key.length];
        for (int i = 1; i < 20; i++) {
            final byte[] b = pwo.toByteArray();
            pwo.reset();
            for (int j = 0; j < tmpkey.length; j++) {
                tmpkey[j] = (byte) (rc4Key[j] ^ (byte) i);
            }
            final ARC4OutputStream arc4b = new ARC4OutputStream(pwo, tmpkey);
            arc4b.write(b);
            arc4b.close();
        }

        // padding
        final byte[] pwarr = new byte[32];
        // Only the first 16 bytes carry the check value, and the remaining 16 stay zero.
        // prepareToDecrypt compares only those first 16.
        System.arraycopy(pwo.toByteArray(), 0, pwarr, 0, 16);
        return pwarr;
    }

    /**
     * Add any required features that this handler depends on into the OutputProfile.
     * This method is usually only used by internal classes.
     */
    void addEncryptionFeatures(final OutputProfile profile) {
        // Version 1 marks only the generic Encryption feature.
        profile.clear(OutputProfile.Feature.NonStandardEncryption);
        profile.set(OutputProfile.Feature.Encryption);
        if (getVersion() == 2) {
            profile.set(OutputProfile.Feature.Acrobat5Encryption);
        } else if (getVersion() == 4) {
            profile.set(OutputProfile.Feature.Acrobat6Encryption);
        }
        if (usesAes()) {
            profile.set(OutputProfile.Feature.AESEncryption);
            if (getVersion() == 5) {
                profile.set(OutputProfile.Feature.AES256Encryption);
            }
        }    
    }
    
}
