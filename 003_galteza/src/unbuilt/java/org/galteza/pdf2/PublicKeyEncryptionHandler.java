/*
 * Implements PDF public-key encryption: a per-file key is protected for each recipient certificate
 * as a PKCS#7 envelope and used to encrypt or decrypt every object stream. In encrypt mode, a
 * compatibility-level constructor and addRecipient fill the recipient list, then prepareToEncrypt
 * writes the encryption dictionary and derives fileKey. In decrypt mode, the no-argument or
 * KeyStore constructor plus setDecryptionKey supply keys, then prepareToDecrypt reads the
 * dictionary, unwraps one recipient blob and derives the same fileKey. Both directions must finish
 * their prepare method before getEncryptionStream or getDecryptionStream, because computeObjectKey
 * hashes fileKey into each per-object key.
 */
package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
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
import javax.security.auth.x500.X500Principal;

import org.galteza.util.ARC4InputStream;
import org.galteza.util.ARC4OutputStream;

/**
 * The class that represents PDF Public-Key based encryption.
 * <p>
 * This class is <b>not thread safe</b>.
 */
public class PublicKeyEncryptionHandler extends EncryptionHandler {

	private KeyStore keyStore;
	private transient char[] password;

	/**
	 * Each entry is an Object[] of {X509Certificate, Integer permissions} built by addRecipient
	 * and unpacked by prepareToEncrypt in the same order.
	 */
	private List<Object> recipients; // X509Certificate,Integer (permission)
    /**
     * Set only in prepareToDecrypt, from the four bytes that follow the 20-byte seed in the
     * unwrapped recipient blob.
     */
    private int permissions;
	/**
	 * Key length in bytes, not bits; prepareToEncrypt writes it times 8 as /Length and
	 * prepareToDecrypt divides /Length by 8.
	 */
	private int keyLength;
	private int version;
	private int revision;
	private boolean encryptMetadata;
	private boolean useAes;
    private boolean decryptMode;

	/**
	 * Truncated SHA-1 digest set by either prepare method; it must be at most 20 bytes long, or
	 * the arraycopy that fills it throws.
	 */
	private transient byte[] fileKey;
	/**
	 * One ARC4 stream reused across calls to getEncryptionStream, so each call resets the stream
	 * returned earlier and the caller must finish one object before asking for the next.
	 */
	private ARC4OutputStream rc4Stream;

	/**
	 * Appended to the MD5 input in computeObjectKey only when AES is in use.
	 */
	private final static byte[] aesSalt = new byte[] { (byte)0x73, (byte)0x41, (byte)0x6c, (byte)0x54 };
	
	/**
	 * Create a decryption handler. This is used to decrypt an incoming PDF file. 
	 */
	public PublicKeyEncryptionHandler() {
        decryptMode = true;
        useAes = false;     // may be changed in prepareToDecrypt()
	}
	
	/**
	 * Create a decryption handler. This is used to decrypt an incoming PDF file
	 * encrypted via Public Key encryption, using the supplied KeyStore.
	 */
	public PublicKeyEncryptionHandler(KeyStore ks, String alias, char[] password) throws GeneralSecurityException {
		this();
		setDecryptionKey(ks, alias, password);
	}

	/**
	 * Create an encryption handler. Supported compatibility values are 5, 6, 7 and 8,
	 * corresponding to Acrobat 5, 6, 7 and 8.
	 */
	public PublicKeyEncryptionHandler(int compatibility) {
		// Version 2 selects subfilter adbe.pkcs7.s4 with a top-level Recipients array; version 4
		// selects adbe.pkcs7.s5 with a crypt filter.
		if (compatibility==5) {
			version = 2;
			useAes = false;
			revision = 131095;
		} else if (compatibility==6) {
			version = 4;
			useAes = false;
			revision = 131102;
		} else if (compatibility==7 || compatibility==8) {
			version = 4;
			// Asking for an AES cipher up front makes a missing provider fail here with
			// IllegalArgumentException rather than later while writing streams.
			try {
				Cipher.getInstance("AES");
				useAes = true;
			} catch (Throwable t) {
				throw new IllegalArgumentException("AES cipher not available", t);
			}
			revision = 131102;
		} else {
			throw new IllegalArgumentException("Acrobat version must be 5, 6, 7 or 8");
		}
		decryptMode = false;
		keyLength = 16;
		encryptMetadata = true;
		recipients = new ArrayList<Object>(1);
	}

	/**
	 * Set whether or not the Metadata section of the PDF file should be encrypted.
	 * By default this is <tt>true</tt>.
	 * <p>
	 * This method can only be called when encrypting a file.
	 * @see EncryptionHandler#isMetadataEncrypted()
	 */
	public void setEncryptedMetadata(boolean b) {
		if (decryptMode) {
			throw new IllegalStateException("This method can only be called when encrypting");
		}
		encryptMetadata = b;
		// Forcing version 4 switches getSubFilterName to adbe.pkcs7.s5, the only branch of
		// prepareToEncrypt that can record EncryptMetadata false.
		version = 4;
	}
	
	/**
	 * Set the Keystore that this handler will use for decryption.
	 *
	 * @param ks the keystore
	 * @param alias the alias of the default key in the keystore
	 */
	public void setDecryptionKey(KeyStore ks, String alias, char[] password) throws GeneralSecurityException {
		if (!decryptMode) {
			throw new IllegalStateException("This method can only be called when decrypting");
		}

		this.keyStore = ks;
		if (password==null)
			this.password = null;
		else {
			// A private copy is kept so the caller's array can be changed or cleared;
			// finishedDecrypt later drops this copy.
			this.password = new char[password.length];
			System.arraycopy(password,0,this.password,0,password.length);
		}
	}

	/**
	 * Add a certificate to the list of certificates that this encryption handler will allow the user
	 * to decrypt, with the specified permissions. The 'permissions' that can be specified are
	 * the bits used to determine "Print", "Extract" and "Assemble" permissions.
	 */
	public void addRecipient(X509Certificate cert,int print,int extract, int assemble) {
		// Runs before the mode check, so it happens even when the call then throws in decrypt
		// mode.
		markChanged();
		if (decryptMode)
			throw new IllegalStateException("Cannot add recipients to decryption handler");
		
		// Only bits inside 0xf3c survive from each argument before they are ORed; prepareToEncrypt
		// adds the fixed bits later.
		print &= 0x00000f3c;
		extract &= 0x00000f3c;
		assemble &= 0x00000f3c;
		recipients.add(new Object[]{cert,Integer.valueOf( print|extract|assemble)} );
	}
	
	/**
	 * Return the granted "print" permission (see {@link #addRecipient} for details).
	 */
	public int getPrint() {
		return(permissions & 0x00000804);
	}

	/**
	 * Return the granted "extract" permission (see {@link #addRecipient} for details).
	 */
	public int getExtract() {
		return(permissions & 0x00000210);
	}

	/**
	 * Return the granted "change" permissions (see {@link #addRecipient} for details).
	 */
	public int getChange() {
		return(permissions & 0x00000528);
	}
	
	/**
	 * Extract needs both bits of 0x210; Assemble accepts the full 0x528 set or 0x400 alone; any
	 * other key falls back to the superclass.
	 */
	@Override
	public boolean hasRight(String key) {
		if ("Print".equals(key)) {
			return getPrint() != 0;
		} else if ("Extract".equals(key)) {
			return getExtract() == 0x00000210;
		} else if ("Assemble".equals(key)) {
			return getChange() == 0x00000528 || getChange() == 0x00000400;
		} else {
			return super.hasRight(key);
		}
	}
	
	@Override
	public String getFilterName() {
		return("Adobe.PubSec");
	}

	@Override
	public String getSubFilterName() {
		if (decryptMode) {
			return null; // don't need
		} else {
			return(version==2 ? "adbe.pkcs7.s4" : "adbe.pkcs7.s5");
		}
	}
		
	public String getDescription() {
		return("128-bit "+(useAes ? "AES" : "RC4"));
	}

	/**
	 * Encryption is required when encrypting with at least one recipient.
	 */
	@Override
	public boolean isRequired() {
		if (decryptMode)
			return false;
		else
			return recipients.size() > 0;
	}

	@Override
	public boolean isMetadataEncrypted() {
		return(encryptMetadata);
	}

    /**
     * AES output grows to the next 16-byte boundary plus one extra block; for example 20 gives
     * 20+32-4 = 48 and 32 gives 64, while RC4 keeps the length unchanged.
     */
    @Override
    public int getEncryptedStreamLength(int i) {
		if (!useAes)
			return i;
		else
			return i+32-(i%16);
	}
	
	/**
	 * Builds an MD5 input from fileKey, then the low three bytes of objnum and the low two of
	 * gennum, least significant first, then the salt for AES; the 16-byte digest is cut to the
	 * caller's length.
	 */
	private byte[] computeObjectKey(int objnum,int gennum) throws NoSuchAlgorithmException {
		byte[] b = new byte[] { (byte)(objnum&0xff), (byte)((objnum>>8)&0xff), (byte)((objnum>>16)&0xff), (byte)(gennum&0xff), (byte)((gennum>>8)&0xff) };
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(fileKey);
		md5.update(b);
		if (useAes)
			md5.update(aesSalt);
		return md5.digest();
	}
	
	@Override
	public OutputStream getEncryptionStream(OutputStream out, int objnum, int gennum) {
		if (decryptMode)
			throw new IllegalStateException("This filter can only be used for decryption");
		
		try {
			// The key used is keyLength+5 bytes, capped at 16; with the encrypting default of 16
			// this gives min(16,21) = 16.
			int l = Math.min(16,5+keyLength);
			byte[] key = computeObjectKey(objnum,gennum);
			if (useAes)
				return AesStreams.encrypt(out,key,0,l);
			else {
				if (rc4Stream==null) {
					rc4Stream = new ARC4OutputStream(null,null);
				}
				rc4Stream.reset(out,key,0,l);
				return rc4Stream;
			}
		} catch (Exception e) {
			throw PdfFunction.toRuntimeException(e);
		}
	}

	@Override
	public InputStream getDecryptionStream(InputStream in, int objnum, int gennum) {
        if (!decryptMode)
            throw new IllegalStateException("This filter can only be used for encryption");
		try {
			// With no /Length entry the key length defaults to 0x28 bits, which is 5 bytes, so l =
			// min(16,10) = 10.
			int l = Math.min(16,5+keyLength);
			byte[] key = computeObjectKey(objnum,gennum);
			if (useAes)
				return AesStreams.decrypt(in,key,0,l);
			else {
				return new ARC4InputStream(in,key,0,l);
			}
		} catch (Exception e) {
			throw PdfFunction.toRuntimeException(e);
		}
	}

	@Override
	public void prepareToDecrypt() throws IOException {
		/* Get the version, that determines encryption algorithms */
		version = (int)getNumericValue("V");
		revision = (int)getNumericValue("R");
		
		String subfilter = containsKey("SubFilter") ? getNameValue("SubFilter") : null;
		// getNumericValue returns NaN when /Length is absent, which selects the 40-bit default.
		int keylength = Float.isNaN(getNumericValue("Length")) ? 0x28 : (int)getNumericValue("Length");
		keyLength = keylength / 8;

		PdfArray rset;
		// s3 and s4 keep Recipients directly in the encryption dictionary and use RC4 with
		// metadata encrypted; every other subfilter is read through the crypt filter named by
		// /StmF.
		if ("adbe.pkcs7.s3".equals(subfilter) || "adbe.pkcs7.s4".equals(subfilter)) {
			rset = getEncryptDictionary().getArray("Recipients");
			encryptMetadata = true;
			useAes = false;
		} else /* /adbe.pkcs7.s5 */ {
			String stmf = getEncryptDictionary().getName("StmF").getValue();
			PdfDictionary dict = getEncryptDictionary().getDictionary("CF").getDictionary(stmf);
			// if dict has a /Length, this is the keylength
			rset = dict.getArray("Recipients");
			// A missing EncryptMetadata entry counts as true.
			encryptMetadata = !dict.containsKey("EncryptMetadata") || dict.getBoolean("EncryptMetadata").booleanValue();
			String cfm = dict.containsKey("CFM") ? dict.getName("CFM").getValue() : "None";
			if (cfm.equals("AESV2")) {
				useAes = true;
			}
			// A /Length in the crypt filter overrides the top-level length computed above.
			if (dict.containsKey("Length")) {
				// number is in bits, not bytes.
				this.keyLength = dict.getNumber("Length").intValue() / 8;
			}
		}
		List<X500Principal> principals = new ArrayList<X500Principal>();
		List<BigInteger> serials = new ArrayList<BigInteger>();
		// The first pass only lists issuers and serial numbers for chooseRecipient; blobs that
		// fail to parse are skipped here but are parsed again in the second pass below.
		for (int i=0;i<rset.size();i++) {
			byte[] bb = rset.get(i).getBytes();
			try {
				collectRecipients(bb,principals,serials);
			} catch (Exception e) { // ignore
			}
		}
		if (chooseRecipient((X500Principal[])principals.toArray(new X500Principal[0]),(BigInteger[])serials.toArray(new BigInteger[0])))
            ;
		else
			throw new PasswordException("No valid recipient specified");

        // Checked after chooseRecipient, so a subclass can still inspect the recipients when no
        // KeyStore was given.
        if (keyStore==null)
            throw new PasswordException("KeyStore not specified");

		byte[] foundin = null;
		// Stops at the first blob that the KeyStore can open; a GeneralSecurityException on any
		// blob aborts the whole pass instead of moving to the next one.
		for (int i=0;i<rset.size();i++) {
			byte[] bb = rset.get(i).getBytes();
			try {
				foundin = decryptEnvelopedContent(new ByteArrayInputStream(bb),keyStore,password);
			} catch (GeneralSecurityException e) {
                IOException e2 = new IOException("SecurityException while decrypting");
				e2.initCause(e);
				throw e2;
			}
			if (foundin!=null) {
				// Bytes 20 to 23 of the unwrapped blob hold the permissions big-endian, the same
				// layout prepareToEncrypt writes.
				int i1 = (int)(foundin[23]&0xff | ((foundin[22]&0xff)<<8) | ((foundin[21]&0xff)<<16) | ((foundin[20]&0xff)<<24));
				this.permissions = i1;
				break;
			}
		}
		if (foundin==null)
			throw new PasswordException("Recipient is not listed or key is invalid");

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			throw PdfFunction.toRuntimeException(e);
		}
		// Hashes the 20-byte seed, then every recipient blob in array order, then four 0xff bytes
		// when metadata is not encrypted; this mirrors prepareToEncrypt so both sides reach the
		// same fileKey.
		md.update(foundin,0,20);
		for (int i=0;i<rset.size();i++) {
			md.update(rset.get(i).getBytes());
		}
		if (!encryptMetadata) {
			md.update((byte)0xff);
			md.update((byte)0xff);
			md.update((byte)0xff);
			md.update((byte)0xff);
		}
		byte[] digest = md.digest();
		fileKey = new byte[keyLength];

		System.arraycopy(digest,0,fileKey,0,fileKey.length);
	}

    /**
     * Choose which recipient to use when decrypting. 
     * @param principals The list of X500Principals being checked, in the order they appear.
     * @param serials The list of BigIntegers corresponding to the principals supplied.
     * @return <tt>true</tt> to continue decrypting, <tt>false</tt> to abort
     */
    protected boolean chooseRecipient(X500Principal[] principals, BigInteger[] serials) {
        return true;
    }
	
	@Override
	public void prepareToEncrypt() throws IOException {
		putNameValue("Filter",getFilterName());
		putNameValue("SubFilter",getSubFilterName());
		// Written before the crypt filter section reads /Length back for its own Length entry.
		putNumericValue("Length", keyLength*8);
		putNumericValue("V",version);
		putNumericValue("R",revision);

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			throw PdfFunction.toRuntimeException(e);
		}
		SecureRandom rnd = new SecureRandom();
		
		// One random 20-byte seed is shared by all recipients; it feeds the file key digest, so
		// every recipient who unwraps it derives the same fileKey.
		byte[] psuedo = new byte[20];
		rnd.nextBytes(psuedo);
		md.update(psuedo);
		PdfArray rset = new PdfArray(recipients.size());
		for (int i=0;i<recipients.size();i++) {
			Object[] foo = (Object[])recipients.get(i);
			X509Certificate cert = (X509Certificate)foo[0];
			int perms = ((Integer)foo[1]).intValue();

			// 0xc3 is always ORed in; for example print = 0x4 with no other rights gives 0xc3 |
			// 0x4 = 0xc7.
			perms = 0xc3 | (perms & 0xf3f); // these bits are always set

			// Layout is the seed in bytes 0 to 19 and the permissions big-endian in bytes 20 to
			// 23, which is the layout prepareToDecrypt reads back.
			byte[] b = new byte[24];
			System.arraycopy(psuedo,0,b,0,psuedo.length);
			b[23] = (byte)(perms&0xff);
			b[22] = (byte)((perms>>8)&0xff);
			b[21] = (byte)((perms>>16)&0xff);
			b[20] = (byte)((perms>>24)&0xff);
			try {
				b = wrapContentKey(b,cert);
			} catch (GeneralSecurityException e) {
                IOException ioe = new IOException("Error Encrypting");
                try {
				ioe.initCause(e);
                } catch (Throwable t) {
                       ioe = new IOException("Error encrypting: "+e);
                }
				throw ioe;
			}
			BinaryString bs = new BinaryString(b);
			bs.setHex(true);
			rset.add(bs);
			// The digest takes each wrapped blob in list order, matching the order
			// prepareToDecrypt hashes the Recipients array.
			md.update(b);
		}
		
		// Version 2 stores Recipients at the top level; otherwise a DefaultCryptFilter for streams
		// and strings is built and the recipients go inside it.
		if (getSubFilterName().equals("adbe.pkcs7.s4")) {
			getEncryptDictionary().put("Recipients",rset);
		} else {
			putNameValue("StmF","DefaultCryptFilter");
			putNameValue("StrF","DefaultCryptFilter");
			putDictionaryValue("CF");
			putDictionaryValue("CF.DefaultCryptFilter");
			putNumericValue("CF.DefaultCryptFilter.Length",getNumericValue("Length"));
			String method = useAes ? "AESV2" : "V2";
			putNameValue("CF.DefaultCryptFilter.CFM", method);
			putNameValue("CF.DefaultCryptFilter.AuthEvent","DocOpen");
			if (!encryptMetadata) {
				putBooleanValue("CF.DefaultCryptFilter.EncryptMetadata",false);
				// Only this branch can append the four 0xff bytes, which is why
				// setEncryptedMetadata also forces version 4.
				md.update(new byte[] { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff });
			}
			getEncryptDictionary().getDictionary("CF").getDictionary("DefaultCryptFilter").put("Recipients",rset);
		}
		
		byte[] digest = md.digest();
		fileKey = new byte[keyLength];
		System.arraycopy(digest,0,fileKey,0,fileKey.length);
	}
	
	@Override
	public void finishedEncrypt() {
		// don't need
	}
	@Override
	public void finishedDecrypt() {
        // Drops only the reference to the password copy; the array contents are not overwritten.
        this.password = null;
	}
	
	private byte[] decryptEnvelopedContent(InputStream in, KeyStore ks, char[] password) throws java.security.GeneralSecurityException, IOException {
		// When PKCS7 debugging is on, the envelope is first written to the file named by
		// debug.PKCS7 and then read back from that file as the input.
		if (PDF.isDebug("PKCS7")) {
			String s = PDF.getPropertyManager().getProperty("debug.PKCS7");
			try {
				FileOutputStream fos = new FileOutputStream(s);
				try {
					PdfFunction.copy(in,fos);
				} finally {
					fos.close();
				}
				in = new ByteArrayInputStream(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(s)));
			} catch (IOException e) {
				throw PdfFunction.toRuntimeException(e);
			}
		}
		org.galteza.util.asn1.ASN1InputStream ain = new org.galteza.util.asn1.ASN1InputStream(in);
		org.galteza.util.asn1.ContentInfo ci = org.galteza.util.asn1.ContentInfo.getInstance(ain.readObject());
		org.galteza.util.asn1.EnvelopedData ed = (org.galteza.util.asn1.EnvelopedData)ci.getContent();
		
		// Returns on the first recipient that matches a key entry by both serial number and
		// issuer; returns null when nothing in the KeyStore matches.
		for (int i=0,n=ed.getNumRecipients();i<n;i++) {
			org.galteza.util.asn1.RecipientInfo ri = ed.getRecipientInfo(i);
			for (Enumeration e=ks.aliases();e.hasMoreElements();) {
				String alias = (String)e.nextElement();
				if (ks.isKeyEntry(alias)) {
					X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
					if (cert.getSerialNumber().equals(ri.getSerialNumber())) {
						if (cert.getIssuerX500Principal().equals(ri.getIssuer())) {
							if (ri.getKeyEncryptionAlgorithm().equals(org.galteza.util.asn1.ASN1Oid.RSAENCRYPTION)) {
								Cipher rsacipher = Cipher.getInstance("RSA");
								// The same password is used for every key entry in the KeyStore.
								rsacipher.init(Cipher.DECRYPT_MODE,ks.getKey(alias,password));
								byte[] b = rsacipher.doFinal(ri.getEncryptedKey());
								
								Cipher cipher = null;
								byte[] iv = null;
								org.galteza.util.asn1.ASN1Oid ealg = ed.getEncryptionAlgorithm();
								byte[] param = ed.getEncryptionAlgorithmParams();
								if (ealg.equals(org.galteza.util.asn1.ASN1Oid.DES_EDE3_CBC)) {
									// A missing IV parameter falls back to eight zero bytes.
									iv = param!=null ? param : new byte[8];
									cipher = Cipher.getInstance("TripleDES/CBC/PKCS5Padding");
								} else {
									throw new java.security.GeneralSecurityException("PKCS#7 content encryption algorithm \""+ealg+"\" not implemented");
								}
								cipher.init(Cipher.DECRYPT_MODE,new javax.crypto.spec.SecretKeySpec(b,"TripleDES"),new javax.crypto.spec.IvParameterSpec(iv));
								b = ed.getEncryptedContent();
								b = cipher.doFinal(b);
								return b;
							} else {
								throw new java.security.GeneralSecurityException("PKCS#7 key encryption algorithm \""+ri.getKeyEncryptionAlgorithm()+"\" not implemented");
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	private void collectRecipients(byte[] data, List<X500Principal> principals, List<BigInteger> serials) throws java.security.GeneralSecurityException, IOException {
		org.galteza.util.asn1.ASN1InputStream ain = new org.galteza.util.asn1.ASN1InputStream(data);
		org.galteza.util.asn1.ContentInfo ci = org.galteza.util.asn1.ContentInfo.getInstance(ain.readObject());
		org.galteza.util.asn1.EnvelopedData ed = (org.galteza.util.asn1.EnvelopedData)ci.getContent();

		// Adds one issuer and one serial per RecipientInfo, so the two lists stay parallel by
		// index.
		for (int i=0,n=ed.getNumRecipients();i<n;i++) {
			org.galteza.util.asn1.RecipientInfo ri = ed.getRecipientInfo(i);
			X500Principal issuer = ri.getIssuer();
			BigInteger serial = ri.getSerialNumber();
			principals.add(issuer);
			serials.add(serial);
		}
	}

	/**
	 * Encrypts the data under a fresh 168-bit Triple-DES key with a random 8-byte IV, encrypts
	 * that key with the certificate's public key, and returns the DER encoding of a
	 * single-recipient PKCS#7 EnvelopedData.
	 */
	private byte[] wrapContentKey(byte[] data,X509Certificate cert) throws java.security.GeneralSecurityException, IOException {
		byte[] iv = new byte[8];
		new SecureRandom().nextBytes(iv);

		Cipher cipher = null;
		KeyGenerator kgen = KeyGenerator.getInstance("DESede");
		kgen.init(168);
		SecretKey sk = kgen.generateKey();
		cipher = Cipher.getInstance("TripleDES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,sk,new javax.crypto.spec.IvParameterSpec(iv));
		byte[] encryptedData = cipher.doFinal(data);
		
		org.galteza.util.asn1.ASN1Oid keyalg;
		String algname = cert.getPublicKey().getAlgorithm();
		if (algname.equals("RSA"))
			keyalg = org.galteza.util.asn1.ASN1Oid.RSAENCRYPTION;
		else if (algname.equals("DSA"))
			keyalg = org.galteza.util.asn1.ASN1Oid.ID_DSA;
		else
			throw new IllegalStateException("Unknown key algorithm "+algname);

		Cipher rsacipher = Cipher.getInstance("RSA");
		rsacipher.init(Cipher.ENCRYPT_MODE,cert.getPublicKey());
		byte[] encryptedKey = rsacipher.doFinal(sk.getEncoded());
		
		// The recipient is identified by issuer and serial number, the same pair
		// decryptEnvelopedContent compares against KeyStore certificates.
		org.galteza.util.asn1.RecipientInfo ri = new org.galteza.util.asn1.RecipientInfo(cert.getIssuerX500Principal(),cert.getSerialNumber(),keyalg,encryptedKey);
		org.galteza.util.asn1.ASN1Oid encAlgo = org.galteza.util.asn1.ASN1Oid.DES_EDE3_CBC;
		// The IV is stored as the content algorithm parameter, which the decrypting side reads
		// back through getEncryptionAlgorithmParams.
		org.galteza.util.asn1.ASN1String param = new org.galteza.util.asn1.ASN1String(iv);
		org.galteza.util.asn1.EnvelopedData ed = new org.galteza.util.asn1.EnvelopedData(org.galteza.util.asn1.ASN1Oid.DATA,encAlgo,param,encryptedData,new org.galteza.util.asn1.RecipientInfo[]{ ri });
		org.galteza.util.asn1.ContentInfo ci = new org.galteza.util.asn1.ContentInfo(org.galteza.util.asn1.ASN1Oid.ENVELOPEDDATA,ed);
		byte[] d = ci.getEncoded();
		return d;
	}
	
	@Override
	void configureOutputProfile(OutputProfile profile) {
		profile.set(OutputProfile.Feature.Encryption);
		profile.set(OutputProfile.Feature.PublicKeyEncryption);
		// The AES feature is set only when streams use AES, as chosen by the constructor or by
		// prepareToDecrypt.
		if (useAes)
			profile.set(OutputProfile.Feature.AESEncryption);
	}
}
