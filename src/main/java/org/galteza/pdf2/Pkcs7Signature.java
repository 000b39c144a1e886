/*
 * Builds, parses, signs and verifies PKCS#7 SignedData objects, including a bare PKCS#1 mode and
 * optional timestamp tokens from a timestamp authority. One of three constructors fixes the key,
 * certificates, algorithms and mode. initSignature then creates the MessageDigest and Signature
 * engines. The caller feeds data through getMessageDigest, or supplies a digest with setDigest,
 * and sign or verify finishes the work. writeTo encodes the current state as a DER ContentInfo,
 * and getTimestamp lazily extracts and checks any timestamp token in the unsigned attributes; in
 * PKCS#1 mode SignatureDigest wraps the digest so each data update also reaches the Signature
 * engine.
 */
package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.galteza.util.Base64OutputStream;
import org.galteza.util.MetaString;
import org.galteza.util.asn1.ASN1InputStream;
import org.galteza.util.asn1.ASN1Object;
import org.galteza.util.asn1.ASN1Oid;
import org.galteza.util.asn1.ASN1OutputStream;
import org.galteza.util.asn1.ASN1Sequence;
import org.galteza.util.asn1.ASN1Set;
import org.galteza.util.asn1.ASN1String;
import org.galteza.util.asn1.ASN1TaggedObject;
import org.galteza.util.asn1.AttributeSet;
import org.galteza.util.asn1.ContentInfo;
import org.galteza.util.asn1.SignedData;
import org.galteza.util.asn1.SignerInfo;
import org.galteza.util.asn1.TSTInfo;
import org.galteza.util.asn1.TimeStampRequest;
import org.galteza.util.asn1.TimeStampResponse;

/**
 * Holds a single signer: the parsing constructor keeps only the first SignerInfo, and writeTo
 * emits exactly one.
 */
final class Pkcs7Signature { 
   /**
    * Holds the single SignerInfo. The parsing constructor reads it, writeTo rebuilds it, and
    * getTimestamp hashes its encrypted digest.
    */
   private SignerInfo signedData; 
   private AttributeSet unsignedAttributes;
   /**
    * Null means the raw digest is signed and carried as content; non-null means the DER-encoded
    * attributes are signed instead. In signing mode 1 the constructor stores an empty set only as
    * this marker, and sign replaces it.
    */
   private AttributeSet signedAttributes;
   private Collection certificates;
   private Collection crls;
   private X509Certificate signingCertificate;
   private ASN1Oid digestAlgorithm;
   private ASN1Oid signatureAlgorithm;
   /**
    * Raw signature bytes, either parsed from the structure or filled in by sign.
    */
   private byte[] signature;
   /**
    * Content digest: read from a parsed object so verify can compare against it, or computed by
    * sign and written out by writeTo.
    */
   private byte[] digest;
   /**
    * Caller-supplied digest from setDigest. When set, it replaces the computed one in sign and
    * verify, and getMessageDigest then refuses to return the digest engine.
    */
   private byte[] suppliedDigest;
   /**
    * When true, data bytes go straight into signatureEngine through SignatureDigest, no digest is
    * compared or embedded, and setDigest is refused. It is package-visible because SignatureDigest
    * reads it on every update.
    */
   final boolean pkcs1Mode;

   /**
    * Timestamp token cached by getTimestamp once it has passed its checks; null until then.
    */
   private ContentInfo timestamp;
   private X509Certificate[] timestampCertificates;
   private URL timestampUrl;

   /**
    * Set only by the keystore constructor; when it is null, initSignature prepares the engine for
    * verification instead of signing.
    */
   private transient PrivateKey privateKey;
   private MessageDigest messageDigest;
   /**
    * Created by initSignature; package-visible so SignatureDigest can feed it in PKCS#1 mode.
    */
   Signature signatureEngine;

   /* Common algorithms */
   private final ASN1Oid md2Oid = ASN1Oid.MD2;
   private final ASN1Oid md5Oid = ASN1Oid.MD5;
   private final ASN1Oid sha1Oid = ASN1Oid.ID_SHA1;
   private final ASN1Oid sha256Oid = ASN1Oid.ID_SHA256;
   private final ASN1Oid sha384Oid = ASN1Oid.ID_SHA384;
   private final ASN1Oid sha512Oid = ASN1Oid.ID_SHA512;
   private final ASN1Oid ripemd160Oid = ASN1Oid.RIPEMD160;

   /* Alternative algorithm values */
   private final ASN1Oid md2AltOid = ASN1Oid.md2WithRSAEncryption;
   private final ASN1Oid md5AltOid = ASN1Oid.MD5WITHRSAENCRYPTION;
   private final ASN1Oid sha1AltOid = ASN1Oid.SHA1WITHRSAENCRYPTION;
   private final ASN1Oid sha256AltOid = ASN1Oid.SHA256WITHRSAENCRYPTION;
   private final ASN1Oid rsaEncryptionOid = ASN1Oid.RSAENCRYPTION;
   private final ASN1Oid dsaOid = ASN1Oid.ID_DSA;

   /**
    * Attribute key under which sign stores, and getTimestamp looks up, the timestamp token in the
    * unsigned attributes.
    */
   private final ASN1Oid timestampTokenOid = new ASN1Oid("1.2.840.113549.1.9.16.2.14");

   /**
    * Construct a PKCS#1 signature
    */
   Pkcs7Signature(X509Certificate[] certificates, byte[] signature) throws NoSuchAlgorithmException, InvalidKeyException { 
      // The first certificate in the array is taken as the signer, and the whole array is kept for
      // writeTo. The algorithms are fixed to SHA1 and RSA.
      this.signingCertificate = certificates[0];
      this.digestAlgorithm = sha1Oid;
      this.signatureAlgorithm = rsaEncryptionOid;
      this.certificates = new ArrayList();
      this.crls = Collections.EMPTY_LIST;
      this.signedAttributes = null;
      this.unsignedAttributes = null;
      this.pkcs1Mode = true;
      for (int i=0;i<certificates.length;i++) {
         this.certificates.add(certificates[i]);
      }
      try {
         // The signature argument must decode as DER to an octet string whose contents become the
         // raw signature. A read failure is rethrown through PDFObject.wrapException.
         this.signature = ((ASN1String)new ASN1InputStream(new ByteArrayInputStream(signature)).readObject()).getBytes();
      } catch (IOException e) {
         throw PDFObject.wrapException(e);
      }
   }

   
   /**
    * Parse a PKCS#7 object
    */
   Pkcs7Signature(byte[] derbytes) throws GeneralSecurityException,IOException {
      // Expects a ContentInfo whose content is SignedData; any other structure fails the cast.
      SignedData signedData = (SignedData)ContentInfo.getInstance(new ASN1InputStream(new ByteArrayInputStream(derbytes)).readObject()).getContent();
      this.certificates = new ArrayList<X509Certificate>();
      this.crls = new ArrayList<X509CRL>();
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      // Implicit tag 0 of the SignedData holds the certificate set. Only SEQUENCE elements are
      // parsed, so other entries are skipped, and an absent set leaves the list empty.
      ASN1Set der = signedData.getTaggedObject(0).getImplicitSet();
      Iterator t = der == null ? null : der.all().iterator();
      while (t != null && t.hasNext()) {
         ASN1Object oct = (ASN1Object)t.next();
         if (oct instanceof ASN1Sequence) {
            certificates.add(cf.generateCertificate(new ByteArrayInputStream(oct.getEncoded())));
         }
      }
      // Tag 1 holds the CRL set. Every element here is handed to the factory, with no type filter
      // as for certificates.
      der = signedData.getTaggedObject(1).getImplicitSet();
      t = der == null ? null : der.all().iterator();
      while (t != null && t.hasNext()) {
         ASN1Object oct = (ASN1Object)t.next();
         crls.add(cf.generateCRL(new ByteArrayInputStream(oct.getEncoded()))); 
      }
      // Both lists become read-only after parsing; writeTo only reads them.
      this.certificates = Collections.unmodifiableCollection(certificates);
      this.crls = Collections.unmodifiableCollection(crls);

      // Just read first object
      this.signedData = signedData.getSignerInfo(0);
      // The signer is located by the issuer and serial number in the SignerInfo; construction
      // fails if no certificate in the set matches.
      this.signingCertificate = findSigningCertificate(this.signedData, certificates);
      this.signature = this.signedData.getEncryptedDigest();
      /* Keep both attribute sets, so they are written out again unchanged
       */
      this.signedAttributes = this.signedData.getAuthenticatedAttributes();
      this.unsignedAttributes = this.signedData.getUnauthenticatedAttributes();
      // The stored OIDs are reused unchanged by digestAlgorithmName, keyAlgorithmName and writeTo.
      this.digestAlgorithm = this.signedData.getDigestAlgorithm();
      this.signatureAlgorithm = this.signedData.getDigestEncryptionAlgorithm();

      boolean pkcs1Mode = false;
      // The digest is looked for first as embedded content, which is how writeTo stores it when
      // there are no signed attributes, then as the messageDigest signed attribute. With neither,
      // the signature is treated as plain PKCS#1 over the data.
      if (signedData.getContentInfo().getContent() != null) {
         this.digest = ((ASN1String)signedData.getContentInfo().getContent()).getBytes();
      } else {
         ASN1Object digestAttr = signedAttributes == null ? null : signedAttributes.get(ASN1Oid.PKCS_9_AT_MESSAGEDIGEST);
         if (digestAttr != null) {
            this.digest = ((ASN1String)digestAttr).getBytes();
         } else {  // use PKCS#1 mode
            pkcs1Mode = true;
         }
      }
      this.pkcs1Mode = pkcs1Mode;
   } 

   /**
    * Given an identifier, return the first certificate in a list that matches it. 
    */
   private static X509Certificate findSigningCertificate(SignerInfo cin, Collection certs) throws GeneralSecurityException, IOException {
      // Both issuer and serial must match, since a serial number is only unique within one issuer.
      // For example, a SignerInfo naming serial 5 from issuer A skips a certificate with serial 5
      // from issuer B.
      BigInteger expectSerial = cin.getSerialNumber();
      javax.security.auth.x500.X500Principal expectIssuer = cin.getIssuer();
      Iterator i = certs.iterator();
      while (i.hasNext()) {
         X509Certificate cert = (X509Certificate)i.next();
         BigInteger serial = cert.getSerialNumber();
         javax.security.auth.x500.X500Principal issuer = cert.getIssuerX500Principal();
         if (expectSerial.equals(serial) && expectIssuer.equals(issuer)) {
            return cert;
         }
      }
      throw new GeneralSecurityException("Can't find signing certificate with serial "+expectSerial);
   }
   
   /**
    * Create a PKCS #7 signature
    */
   Pkcs7Signature(KeyStore keystore, String alias, char[] password, String digest, int signVersion) throws GeneralSecurityException {
      // A null key, as for an alias that is missing or holds only a certificate, is reported as
      // unrecoverable. Only RSA and DSA keys are accepted.
      privateKey = (PrivateKey)keystore.getKey(alias, password);
      if (privateKey == null) {
         throw new UnrecoverableKeyException("No key \""+alias+"\" in keystore");
      } else if (privateKey.getAlgorithm().equals("RSA")) {
         signatureAlgorithm = rsaEncryptionOid;
      } else if (privateKey.getAlgorithm().equals("DSA")) {
         signatureAlgorithm = dsaOid;
      } else {
         throw new NoSuchAlgorithmException("Unknown Key Algorithm "+privateKey.getAlgorithm());
      }

      boolean pkcs1Mode = false;
      // signVersion picks the layout. 0 signs a SHA1 digest with no signed attributes, 1 signs the
      // requested digest through signed attributes, and 2 signs the data directly in PKCS#1 mode;
      // the digest argument is read only for mode 1.
      if (signVersion == 0) {
         // PKCS#7 with SHA1 and no signed attributes
         digestAlgorithm = sha1AltOid;
         signedAttributes = null;
      } else if (signVersion == 1) { 
         // PKCS#7 with signed attributes and the requested digest
         if (digest.equals("MD5")) {
            digestAlgorithm = md5Oid;
         } else if (digest.equals("SHA1")) {
            digestAlgorithm = sha1Oid;
         } else if (digest.equals("SHA256")) {
            digestAlgorithm = sha256Oid;
         } else if (digest.equals("SHA384")) {
            digestAlgorithm = sha384Oid;
         } else if (digest.equals("SHA512")) {
            digestAlgorithm = sha512Oid;
         } else if (digest.equals("RIPEMD160")) {
            digestAlgorithm = ripemd160Oid;
         } else {
            throw new NoSuchAlgorithmException("Unknown Hash Algorithm "+digest);
         }
         // An empty set here only marks that signed attributes are wanted; sign fills in the real
         // content-type and message-digest attributes.
         signedAttributes = new AttributeSet();
      } else if (signVersion == 2) { 
         // PKCS#1 with SHA1
         digestAlgorithm = sha1Oid;
         signedAttributes = null;
         pkcs1Mode = true;
      } else {
         throw new IllegalArgumentException("Unknown mode");
      }
      this.pkcs1Mode = pkcs1Mode;
      // The keystore chain starts with the key's own certificate, so element 0 becomes the signing
      // certificate. The list stays mutable because issuers are appended below.
      this.certificates = new ArrayList(Arrays.asList(keystore.getCertificateChain(alias)));
      this.crls = Collections.EMPTY_LIST;
      this.signingCertificate = (X509Certificate)((List)certificates).get(0);
      // getKeyUsage returns null when the certificate has no key usage extension, and that case is
      // accepted.
      boolean[] usages = signingCertificate.getKeyUsage();
      if (usages != null && !usages[0]) { // 0 is Digital Signature bit
          throw new CertificateException("Specified certificate cannot be used for digital signatures");
      }

      /* Add certificates from the keystore that issued a certificate already in the
       * chain, repeating until no more are added
       */
      boolean found;
      // Each pass scans every trusted-certificate entry and appends one whose subject equals the
      // issuer of any listed certificate, skipping any already present, so the loop ends when a
      // full pass adds nothing. For example, with chain [leaf issued by CA1] and entries
      // enumerated as Root then CA1, pass one skips Root and adds CA1, pass two adds Root, and
      // pass three adds nothing.
      do {
          found = false;
          Enumeration<String> i = keystore.aliases();
          while (i.hasMoreElements()) {
              String a = i.nextElement();
              if (keystore.isCertificateEntry(a)) {
                  X509Certificate cert = (X509Certificate)keystore.getCertificate(a);
                  Principal issuer = cert.getSubjectDN();
                  Iterator<X509Certificate> j = certificates.iterator();
                  boolean issues = false;
                  while (!issues && j.hasNext()) {
                      if (issuer.equals((j.next()).getIssuerDN()) && !certificates.contains(cert)) {
                          issues = true;
                      }
                  }
                  if (issues) {
                      certificates.add(cert);
                      found = true;
                  }
              }
          }
      } while (found);
   }

   /**
    * Return the name of the digest algorithm, such as MD5, SHA1, SHA256 etc.
    */
   String digestAlgorithmName() {
      // Both the bare digest OIDs and the with-RSA signature OIDs map to a name, because a signer
      // info may carry either in its digest field. The name feeds MessageDigest.getInstance and
      // Signature.getInstance.
      if (digestAlgorithm.equals(md5Oid) || digestAlgorithm.equals(md5AltOid)) {
         return "MD5";
      } else if (digestAlgorithm.equals(md2Oid) || digestAlgorithm.equals(md2AltOid)) {
         return "MD2";
      } else if (digestAlgorithm.equals(sha1Oid) || digestAlgorithm.equals(sha1AltOid)) {
         return "SHA1";
      } else if (digestAlgorithm.equals(sha256Oid) || digestAlgorithm.equals(sha256AltOid)) {
         return "SHA256";
      } else if (digestAlgorithm.equals(sha384Oid)) {
         return "SHA384";
      } else if (digestAlgorithm.equals(sha512Oid)) {
         return "SHA512";
      } else if (digestAlgorithm.equals(ripemd160Oid)) {
         return "RIPEMD160";
      }
      // Unrecognised OIDs give null.
      return null;
   }

   /**
    * Return the name of the private-key algorithm, ie one of RSA, DSA etc.
    */
   String keyAlgorithmName() {
      // Two OIDs map to RSA, so a parsed object carrying SHA1-with-RSA in the signature algorithm
      // field still resolves.
      if (signatureAlgorithm.equals(rsaEncryptionOid)) {
         return "RSA";
      } else if (signatureAlgorithm.equals(sha1AltOid)) {
         return "RSA";
      } else if (signatureAlgorithm.equals(dsaOid)) {
         return "DSA";
      }
      return null;
   }

   /**
    * Return the certificate associated with the signature. May be one of
    * the values returned by {@link #getCertificates() getCertificates()}
    * @see #getCertificates()
    */
   X509Certificate getSigningCertificate() {
      return signingCertificate;
   }

   /**
    * Return an array of all the certificates in this signature
    */
   X509Certificate[] getCertificates() {
      // Returns a new array on each call.
      return (X509Certificate[])certificates.toArray(new X509Certificate[0]);
   }

   /**
    * ToString implementation, displays algorithm, serial number and digests
    */
   public String toString() {
      // Produces, for example, algo='SHA256withRSA'; a null name from either lookup shows as the
      // text null.
      return "[PKCS7: algo='"+digestAlgorithmName()+"with"+keyAlgorithmName()+"'"+
             " signcert.serial=0x"+signingCertificate.getSerialNumber().toString(16)+
             " Digest="+MetaString.hex(getSignature()) +
             " SignedContent="+MetaString.hex(digest) + "]";
   }

   /**
    * Returns the value of the named attribute in the issuer name, or null if it is absent. The
    * name is a label such as CN or O, or a dotted OID for unlabelled types.
    */
   static String getIssuerAttribute(X509Certificate cert, String att) throws CertificateException {
      return getNameAttribute(cert, false, att);
   }

   static String getSubjectAttribute(X509Certificate cert, String att) throws CertificateException {
      return getNameAttribute(cert, true, att);
   }

   private static String getNameAttribute(X509Certificate cert, boolean sub, String att) throws CertificateException {
      try {
          ASN1Sequence asn1 = (ASN1Sequence)(new ASN1InputStream(new ByteArrayInputStream(cert.getTBSCertificate())).readObject());
            // The TBSCertificate sequence starts with an optional tagged version. When it is
            // present, issuer is element 3 and subject element 5, otherwise 2 and 4. For a v3
            // certificate with sub true, the index is 3+2=5.
            ASN1Sequence name = asn1.getSequence((asn1.get(0) instanceof ASN1TaggedObject ? 3 : 2) + (sub ? 2 : 0));
            for (int i=0;i<name.size();i++) {
                // Each RDN is a set whose first type-and-value pair is read; further pairs in a
                // multi-valued RDN are not examined.
                ASN1Sequence el = (ASN1Sequence)((ASN1Set)name.get(i)).get(0);
                String oid = ((ASN1Oid)el.get(0)).toNumericString();
                // Known attribute OIDs become short labels; any other OID stays in dotted form, so
                // att can name it that way.
                if (oid.equals("2.5.4.6")) {
                    oid = "C";
                } else if (oid.equals("2.5.4.10")) {
                    oid = "O";
                } else if (oid.equals("2.5.4.11")) {
                    oid = "OU";
                } else if (oid.equals("2.5.4.3")) {
                    oid = "CN";
                } else if (oid.equals("2.5.4.7")) {
                    oid = "L";
                } else if (oid.equals("2.5.4.8")) {
                    oid = "ST";
                } else if (oid.equals("1.2.840.113549.1.9.1")) {
                    oid = "Email";
                }
                // The first matching RDN wins; later ones with the same label are never returned.
                if (att.equals(oid)) {
                    return ((ASN1String)el.get(1)).getString();
                }
            }
            return null;
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        }
   }

   /**
    * Reset the given signature, so it will be ready to verify or sign data.
    * If initializing a signature for signing, use {@link #getSigningCertificate()} 
    * to determine which certificate you'll be signing with.
    */
   void initSignature() throws NoSuchAlgorithmException, InvalidKeyException {
      // Both engines are built from the stored OIDs. For example, SHA256 and RSA give the
      // Signature algorithm SHA256withRSA, and an unsupported pair fails here.
      this.messageDigest = MessageDigest.getInstance(digestAlgorithmName());
      this.signatureEngine = Signature.getInstance(digestAlgorithmName()+"with"+keyAlgorithmName());
      // Without a private key the object came from parsing or from the PKCS#1 constructor, so the
      // engine checks against the signing certificate's public key.
      if (privateKey == null) {
          signatureEngine.initVerify(signingCertificate.getPublicKey());
      } else {
          signatureEngine.initSign(privateKey);
      }
      // The wrapper shares the real digest, so each update through getMessageDigest feeds both the
      // digest and the signature.
      if (pkcs1Mode) { // Feed the data straight into the signature as well
          messageDigest = new SignatureDigest(this, messageDigest.getAlgorithm(), messageDigest);
      }
   }

   /**
    * Return the message digest object. To set the message digest explicitly, call
    * {@link #setDigest(byte[])} instead; once that has been done this method throws
    * an IllegalStateException.
    */
   MessageDigest getMessageDigest() {
      // Once a digest has been supplied, sign and verify would ignore further updates, so the
      // engine is withheld.
      if (suppliedDigest != null) {
          throw new IllegalStateException("Cannot update digest after call to setDigest");
      }
      return messageDigest;
   }

   /**
    * Set the digest used to verify or sign this file, instead of having it calculated
    * from the MessageDigest. This is not possible in PKCS#1 mode.
    */
   void setDigest(byte[] suppliedDigest) {
      // PKCS#1 mode signs the data stream itself, so there is no separate digest to replace.
      if (pkcs1Mode) {
          throw new IllegalStateException("Cannot set digest in PKCS#1 mode");
      }
      this.suppliedDigest = suppliedDigest;
   }

   /**
    * Verify the signature. A common pattern for reading a signature in would be
    *
    * <pre>
    * Pkcs7Signature sig = new Pkcs7Signature(derbytes);
    * sig.initSignature();
    * sig.getMessageDigest().update(buffer1);
    * sig.getMessageDigest().update(buffer2);
    * ...
    * sig.verify();
    * </pre>
    *
    * @return whether the signature is valid
    *
    * @exception SignatureException if a supplied digest has the wrong length or the signature can't be checked
    */
   boolean verify() throws SignatureException {
      if (!pkcs1Mode) {
          // The computed digest is taken even when one was supplied, so its length can check the
          // supplied one. For example, SHA256 yields 32 bytes, and a 20-byte supplied digest
          // throws.
          byte[] digest = messageDigest.digest();
          if (suppliedDigest != null) {
              if (suppliedDigest.length != digest.length) {
                  throw new SignatureException("Supplied digest is the wrong length - should be "+digest.length+" not "+suppliedDigest.length);
              }
              digest = suppliedDigest;
          }
          if (!Arrays.equals(digest, this.digest)) { // Ish, this only verifies the content
              return false;
          }
          // With signed attributes, the signature covers their DER encoding, kept unchanged from
          // parsing, so those bytes are fed instead of the digest.
          if (signedAttributes != null) {
              signatureEngine.update(encodeSignedAttributes());
          } else {
              signatureEngine.update(digest);
          }
      }
      // In PKCS#1 mode nothing is fed here, because SignatureDigest has already passed every data
      // byte to the engine.
      return signatureEngine.verify(signature);
   }

   /**
    * DER-encodes the signed attribute set. These bytes are what the signature covers in both sign
    * and verify.
    */
   private byte[] encodeSignedAttributes() throws SignatureException {
       ByteArrayOutputStream out = new ByteArrayOutputStream();
       try {
           ASN1OutputStream ders = new ASN1OutputStream(out);
           ders.write(signedAttributes);
           ders.close();
       } catch (IOException e) {
           throw PDFObject.wrapException(e);
       }
       return out.toByteArray();
   }

   /**
    * Create a PKCS#7 signature, given the private key and certificates
    * set with the {@link Pkcs7Signature(KeyStore,String,char[],String,int) constructor}.
    * The WHOLE file should be written to the MessageDigest (see {@link #getMessageDigest()}) 
    * *before* this method is called.
    */
    void sign() throws GeneralSecurityException, IOException {
      if (!pkcs1Mode) {
          // Same digest selection as verify: compute the digest, check the supplied digest's
          // length against it, then prefer the supplied one.
          digest = messageDigest.digest();
          if (suppliedDigest != null) {
              if (suppliedDigest.length != digest.length) {
                  throw new SignatureException("Supplied digest is the wrong length - should be "+digest.length+" not "+suppliedDigest.length);
              }
              digest = suppliedDigest;
          }
          if (signedAttributes != null) {
              // The placeholder set from the constructor is replaced with two attributes, content
              // type data and the message digest, and their encoding is what gets signed.
              AttributeSet attrs = new AttributeSet();
              attrs.add(ASN1Oid.PKCS_9_AT_CONTENTTYPE, ASN1Oid.DATA);
              attrs.add(ASN1Oid.PKCS_9_AT_MESSAGEDIGEST, new ASN1String(digest));
              this.signedAttributes = attrs;
              signatureEngine.update(encodeSignedAttributes());
          } else {
              signatureEngine.update(digest);
          }
      }
      // The engine must already have been set up for signing by initSignature with a private key.
      this.signature = signatureEngine.sign();

      // A timestamp is requested over a hash of the signature value, using the signer's digest
      // algorithm; getTimestamp later checks the token against the same hash.
      if (timestampUrl != null) {
          String tsDigest = digestAlgorithmName();
          MessageDigest tsDigestEngine = MessageDigest.getInstance(tsDigest);
          tsDigestEngine.update(signature);
          byte[] tsDigestValue = tsDigestEngine.digest();

          AttributeSet currentAttrs = new AttributeSet();
          ContentInfo timestamp = requestTimestamp(tsDigestValue, tsDigest, timestampUrl);
          ASN1Object tsAsn1 = timestamp;
          currentAttrs.add(timestampTokenOid, tsAsn1);
          // The token becomes the only unsigned attribute, replacing any earlier set.
          this.unsignedAttributes = currentAttrs;
      }
   }

   /**
    * Return the signature, either as a reference to an internal array, or
    * calculated at {@link #sign() sign()} time.
    */
   byte[] getSignature() {
      return signature;
   }

   /**
    * Write the DER encoded PKCS#7 signature object to the given OutputStream.
    */
   void writeTo(OutputStream out) throws IOException, GeneralSecurityException {
      X509Certificate[] certificatesASN1 = (X509Certificate[])certificates.toArray(new X509Certificate[0]);
      X509CRL[] crlsASN1 = (X509CRL[])crls.toArray(new X509CRL[0]);
      // The digest is embedded as data content only when there are no signed attributes, which is
      // how the parsing constructor tells the two layouts apart.
      ContentInfo p7type = new ContentInfo(ASN1Oid.DATA,
                                                        signedAttributes == null ? new ASN1String(digest) : null);
      // The SignerInfo is rebuilt from current state on each call and stored back into the field,
      // which getTimestamp reads. The issuer and serial let findSigningCertificate find the signer
      // when the output is parsed.
      signedData = new SignerInfo(signingCertificate.getIssuerX500Principal(), signingCertificate.getSerialNumber(),
                                                digestAlgorithm, 
                                                signedAttributes, 
                                                signatureAlgorithm,
                                                getSignature(),
                                                unsignedAttributes);
        SignedData p7sign = new SignedData(p7type, certificatesASN1, crlsASN1, signedData);
        ContentInfo p7 = new ContentInfo(ASN1Oid.SIGNEDDATA, p7sign);
        ASN1OutputStream derout = new ASN1OutputStream(out);
        derout.write(p7);
        derout.close();
   }

   /**
    * Must be set before sign for a timestamp to be requested; null means signing proceeds without
    * one.
    */
   void setTimestampUrl(URL url) {
      this.timestampUrl = url;
   }

   /**
    * Accepts only the names MD5, SHA1, SHA256, SHA384, SHA512 and RIPEMD160. The OID tells the
    * authority which hash produced content.
    */
   private ContentInfo requestTimestamp(byte[] content, String digest, URL url) throws GeneralSecurityException,IOException,IllegalArgumentException {
       ASN1Oid oid = null;
       if ("MD5".equals(digest)) {
           oid = md5Oid;
       } else if ("SHA1".equals(digest)) {
           oid = sha1Oid;
       } else if ("SHA256".equals(digest)) {
           oid = sha256Oid;
       } else if ("SHA384".equals(digest)) {
           oid = sha384Oid;
       } else if ("SHA512".equals(digest)) {
           oid = sha512Oid;
       } else if ("RIPEMD160".equals(digest)) {
           oid = ripemd160Oid;
       } else {
           throw new IllegalArgumentException("Unknown hash algorithm for timestamp: "+digest);
       }

       HttpURLConnection connection = null;
       byte[] postdata = null;
       // a nonce, and the TSA's certificate in the reply
       TimeStampRequest request = new TimeStampRequest(oid, content, null, generateNonce(), true, null);
       connection = (HttpURLConnection)url.openConnection();
       connection.setRequestMethod("POST");
       connection.setRequestProperty("Content-Type", "application/timestamp-query");
       connection.setRequestProperty("Accept", "*/*");
       connection.setRequestProperty("User-Agent", "Big Faceless PDF Library v"+PDF.VERSION+" (Java "+System.getProperty("java.version")+"/"+System.getProperty("os.name")+") - http://pdf-vendor.example");
       // Credentials embedded in the URL as user info are sent as an HTTP Basic Authorization
       // header, taken as ISO-8859-1 bytes and then Base64-encoded.
       if (url.getUserInfo() != null) {
           connection.setRequestProperty("Authorization", "Basic "+Base64OutputStream.encode(url.getUserInfo().getBytes("ISO-8859-1")));
       }
       postdata = request.getEncoded();
       // The body length is known in advance from the encoded request.
       connection.setRequestProperty("Content-Length", ""+postdata.length);
       connection.setDoOutput(true);
       connection.setUseCaches(false);
       try {
           // Streams are closed in finally blocks, and the connection is disconnected even if
           // writing, reading or checking fails.
           OutputStream out = connection.getOutputStream();
           try {
               out.write(postdata);
           } finally {
               out.close();
           }
           InputStream in = connection.getInputStream();
           try {
               TimeStampResponse reply = TimeStampResponse.getInstance(new ASN1InputStream(in).readObject());
               // A status at or above rejected fails, as does a token whose TSTInfo does not match
               // the request; both raise GeneralSecurityException.
               if (reply.getStatus() >= TimeStampResponse.STATUS_REJECTED || !reply.getTSTInfo().matches(request)) {
                   throw new GeneralSecurityException("TimeStamp failed with "+reply.getStatus()+": "+reply.getStatusString());
               }
               // Only the token itself is returned, not the status wrapper.
               return reply.getContentInfo();
           } finally {
               in.close();
           }
       } finally {
           connection.disconnect();
       }
   }

   private BigInteger generateNonce() throws NoSuchAlgorithmException, NoSuchProviderException {
       // Eight random bytes from SHA1PRNG; the low four are then overwritten with the time.
       Random random = SecureRandom.getInstance("SHA1PRNG");
       byte[] bytes = new byte[8];
       random.nextBytes(bytes);
       long time = (new Date()).getTime();
       /* Fold the time into 32 bits and put it in the low bytes, so the value is unique
        */
       time = ((time >> 32) ^ time);
       // Only the low 32 bits of the folded value are used. For example, time 0x0000000100000003
       // folds to low bits 0x00000002, written as bytes 00 00 00 02.
       bytes[4] = (byte)(time >> 24);
       bytes[5] = (byte)(time >> 16);
       bytes[6] = (byte)(time >> 8);
       bytes[7] = (byte)(time >> 0);
       // Setting bit 0x80 of the first byte sets the sign bit of the big-endian two's-complement
       // input, so every result is negative and spans all eight bytes.
       bytes[0] |= 0x80;
       return new BigInteger(bytes);
   }

   private ContentInfo getTimestamp() throws GeneralSecurityException,IOException {
       // The token is checked and cached lazily, and the check repeats on each call until it
       // passes. Without a timestamp attribute, null is returned.
       if (timestamp == null && unsignedAttributes != null) {
           ASN1Object ats = unsignedAttributes.get(timestampTokenOid);
           if (ats != null) {
              ContentInfo cms = ContentInfo.getInstance(ats);
              ContentInfo timestamp = cms;
              // Certificates in the token's SignedData are read as in the parsing constructor, but
              // the one whose serial matches the token's signer goes to the front of
              // timestampCertificates.
              ASN1Set der = ((SignedData)cms.getContent()).getTaggedObject(0).getImplicitSet();
              if (der != null) {
                  CertificateFactory cf = CertificateFactory.getInstance("X.509");
                  List list = new ArrayList();
                  BigInteger sn;
                  try {
                      // An Error thrown here is turned into a GeneralSecurityException.
                      sn = ((SignedData)cms.getContent()).getSignerInfo(0).getSerialNumber();
                  } catch (Error e) {
                      throw new GeneralSecurityException("Java 1.4 needed to verify timestamps");
                  }
                  for (Iterator t=der.all().iterator();t.hasNext();) {
                      ASN1Object oct = (ASN1Object)t.next();
                      if (oct instanceof ASN1Sequence) {
                          byte[] bytes = oct.getEncoded();
                          X509Certificate cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(bytes));
                          if (sn != null && sn.equals(cert.getSerialNumber())) {
                              list.add(0, cert); // Insert signing certificate at the start of the array
                          } else {
                              list.add(cert);
                          }
                      }
                  }
                  this.timestampCertificates = (X509Certificate[])list.toArray(new X509Certificate[0]);
              }

              // checks the token's signature, and the signing certificate at the time of the stamp
              TSTInfo tstinfo = TimeStampResponse.verify(null, timestamp, null, null);
              // TSTInfo element 2 is the message imprint. Its element 0 is the hash
              // AlgorithmIdentifier, whose first entry is the OID, and its element 1 holds the
              // hashed bytes.
              ASN1Oid alg = (ASN1Oid)tstinfo.getSequence(2).getSequence(0).get(0);
              MessageDigest digest;
              if (alg.equals(md5Oid)) {
                  digest = MessageDigest.getInstance("MD5");
              } else if (alg.equals(sha1Oid)) {
                  digest = MessageDigest.getInstance("SHA1");
              } else if (alg.equals(sha256Oid)) {
                  digest = MessageDigest.getInstance("SHA256");
              } else if (alg.equals(sha384Oid)) {
                  digest = MessageDigest.getInstance("SHA384");
              } else if (alg.equals(sha512Oid)) {
                  digest = MessageDigest.getInstance("SHA512");
              } else if (alg.equals(ripemd160Oid)) {
                  digest = MessageDigest.getInstance("RIPEMD160");
              } else {
                  throw new GeneralSecurityException("Unknown message digest algorithm "+alg);
              }
              // The imprint must equal the hash of this signer's encrypted digest, which is what
              // sign timestamped. signedData must already be set, either by parsing or by writeTo.
              digest.update(signedData.getEncryptedDigest());
              if (!Arrays.equals(digest.digest(), ((ASN1String)tstinfo.getSequence(2).get(1)).getBytes())) {
                  throw new GeneralSecurityException("TimeStamp doesn't match the PKCS#7 object");
              }

              // Cached only after every check succeeds, so a failing token throws again on each
              // call.
              this.timestamp = timestamp; 
           }
       }
       return timestamp;
   }

   /**
    * Return the digital certificates used in the timestamp
    */
   X509Certificate[] getTimestampCertificates() throws IOException,GeneralSecurityException {
       // Called for its side effect of filling timestampCertificates. The result stays null when
       // there is no timestamp or the token has no certificate set.
       getTimestamp();
       return timestampCertificates;
   }

   /**
    * Return the date the timestamp was generated. This value is taken from the timestamp
    * authority generating the signature, and can't be relied on to be correct, but it
    * should be.
    */
   Calendar getTimestampTime() throws IOException,GeneralSecurityException {
       ContentInfo timestamp = getTimestamp();
       Calendar cal = null;
       if (timestamp != null)  {
          // The time comes from the TSTInfo inside the token and is placed in a UTC calendar; the
          // result is null when there is no timestamp.
          cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
          cal.setTime(((TSTInfo)((SignedData)timestamp.getContent()).getContentInfo().getContent()).getTime().getTime());
       }
       return cal;
   }
}
