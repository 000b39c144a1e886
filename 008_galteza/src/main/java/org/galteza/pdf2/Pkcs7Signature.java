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

final class Pkcs7Signature { 
   private org.a.a.b.r signedData; 
   private org.a.a.gb unsignedAttributes;
   private org.a.a.gb signedAttributes;
   private Collection certificates;
   private Collection crls;
   private X509Certificate signingCertificate;
   private org.a.a.xb digestAlgorithm;
   private org.a.a.xb signatureAlgorithm;
   private byte[] signature;
   private byte[] digest;
   private byte[] suppliedDigest;
   final boolean pkcs1Mode;

   private org.a.d.d timestamp;
   private X509Certificate[] timestampCertificates;
   private URL timestampUrl;

   private transient PrivateKey privateKey;
   private MessageDigest messageDigest;
   Signature signatureEngine;

   /* Common algorithms */
   private final org.a.a.xb md2Oid = org.a.a.h.b.z;
   private final org.a.a.xb md5Oid = org.a.a.h.b.B;
   private final org.a.a.xb sha1Oid = org.a.a.l.u.g;
   private final org.a.a.xb sha256Oid = org.a.a.f.a.a;
   private final org.a.a.xb sha384Oid = org.a.a.f.a.b;
   private final org.a.a.xb sha512Oid = org.a.a.f.a.c;
   private final org.a.a.xb ripemd160Oid = org.a.a.l.u.h;

   /* Alternative algorithm values */
   private final org.a.a.xb md2AltOid = org.a.a.h.b.b;
   private final org.a.a.xb md5AltOid = org.a.a.h.b.d;
   private final org.a.a.xb sha1AltOid = org.a.a.h.b.e;
   private final org.a.a.xb sha256AltOid = org.a.a.h.b.k_2;
   private final org.a.a.xb rsaEncryptionOid = org.a.a.h.b.a;
   private final org.a.a.xb dsaOid = org.a.a.m.a.O;

   private final org.a.a.xb timestampTokenOid = new org.a.a.xb("1.2.840.113549.1.9.16.2.14");

   /**
    * Construct a PKCS#1 signature
    */
   Pkcs7Signature(X509Certificate[] certificates, byte[] signature) throws NoSuchAlgorithmException, InvalidKeyException { 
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
         this.signature = ((org.a.a.z)new org.a.a.n(new ByteArrayInputStream(signature)).d()).b();
      } catch (IOException e) {
         throw PDFObject.wrapException(e);
      }
   }

   
   /**
    * Parse a PKCS#7 object
    */
   Pkcs7Signature(byte[] derbytes) throws GeneralSecurityException,IOException {
      org.a.a.b.p signedData = org.a.a.b.p.a(org.a.a.b.b.a(new org.a.a.n(new ByteArrayInputStream(derbytes)).d()).f());
      this.certificates = new ArrayList<X509Certificate>();
      this.crls = new ArrayList<X509CRL>();
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      org.a.a.gb der = signedData.f();
      Enumeration t = der == null ? null : der.b();
      while (t != null && t.hasMoreElements()) {
         org.a.a.t oct = ((org.a.a.hc)t.nextElement()).a();
         if (oct instanceof org.a.a.bb) {
            certificates.add(cf.generateCertificate(new ByteArrayInputStream(oct.c())));
         }
      }
      der = signedData.g();
      t = der == null ? null : der.b();
      while (t != null && t.hasMoreElements()) {
         org.a.a.t oct = ((org.a.a.hc)t.nextElement()).a();
         crls.add(cf.generateCRL(new ByteArrayInputStream(oct.c()))); 
      }
      this.certificates = Collections.unmodifiableCollection(certificates);
      this.crls = Collections.unmodifiableCollection(crls);

      // Just read first object
      this.signedData = org.a.a.b.r.a(signedData.h().a(0));
      this.signingCertificate = findSigningCertificate(this.signedData.f(), certificates);
      this.signature = this.signedData.i().b();
      /* Keep both attribute sets, so they are written out again unchanged
       */
      this.signedAttributes = this.signedData.g();
      this.unsignedAttributes = this.signedData.k();
      this.digestAlgorithm = this.signedData.h().b();
      this.signatureAlgorithm = this.signedData.j().b();

      boolean pkcs1Mode = false;
      if (signedData.b().f() != null) {
         this.digest = ((org.a.a.z)signedData.b().f()).b();
      } else {
         org.a.a.b.a digestAttr = signedAttributes == null ? null : (new org.a.a.b.t(signedAttributes)).a(org.a.a.b.u.b_2);
         if (digestAttr != null) {
            this.digest = ((org.a.a.z)digestAttr.f().a(0)).b();
         } else {  // use PKCS#1 mode
            pkcs1Mode = true;
         }
      }
      this.pkcs1Mode = pkcs1Mode;
   } 

   /**
    * Given an identifier, return the first certificate in a list that matches it. 
    */
   private static X509Certificate findSigningCertificate(org.a.a.b.q cin, Collection certs) throws GeneralSecurityException, IOException {
      org.a.a.b.e inAndSer = org.a.a.b.e.a(cin.f());
      BigInteger expectSerial = inAndSer.f().b();
      org.a.a.l.p expectIssuer = inAndSer.b();
      Iterator i = certs.iterator();
      while (i.hasNext()) {
         X509Certificate cert = (X509Certificate)i.next();
         org.a.a.l.l asn1 = org.a.a.l.l.a(new org.a.a.n(new ByteArrayInputStream(cert.getTBSCertificate())).d());
         org.a.a.b.e inAndSer2 = new org.a.a.b.e(asn1.h(), asn1.f().b());
         BigInteger serial = inAndSer2.f().b();
         org.a.a.l.p issuer = inAndSer2.b();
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
         signedAttributes = new org.a.a.ib();
      } else if (signVersion == 2) { 
         // PKCS#1 with SHA1
         digestAlgorithm = sha1Oid;
         signedAttributes = null;
         pkcs1Mode = true;
      } else {
         throw new IllegalArgumentException("Unknown mode");
      }
      this.pkcs1Mode = pkcs1Mode;
      this.certificates = new ArrayList(Arrays.asList(keystore.getCertificateChain(alias)));
      this.crls = Collections.EMPTY_LIST;
      this.signingCertificate = (X509Certificate)((List)certificates).get(0);
      boolean[] usages = signingCertificate.getKeyUsage();
      if (usages != null && !usages[0]) { // 0 is Digital Signature bit
          throw new CertificateException("Specified certificate cannot be used for digital signatures");
      }

      /* Add certificates from the keystore that issued a certificate already in the
       * chain, repeating until no more are added
       */
      boolean found;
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
      return null;
   }

   /**
    * Return the name of the private-key algorithm, ie one of RSA, DSA etc.
    */
   String keyAlgorithmName() {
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
      return (X509Certificate[])certificates.toArray(new X509Certificate[0]);
   }

   /**
    * ToString implementation, displays algorithm, serial number and digests
    */
   public String toString() {
      return "[PKCS7: algo='"+digestAlgorithmName()+"with"+keyAlgorithmName()+"'"+
             " signcert.serial=0x"+signingCertificate.getSerialNumber().toString(16)+
             " Digest="+MetaString.hex(getSignature()) +
             " SignedContent="+MetaString.hex(digest) + "]";
   }

   static String getIssuerAttribute(X509Certificate cert, String att) throws CertificateException {
      return getNameAttribute(cert, false, att);
   }

   static String getSubjectAttribute(X509Certificate cert, String att) throws CertificateException {
      return getNameAttribute(cert, true, att);
   }

   private static String getNameAttribute(X509Certificate cert, boolean sub, String att) throws CertificateException {
      try {
          org.a.a.l.l asn1 = org.a.a.l.l.a((new org.a.a.n(new ByteArrayInputStream(cert.getTBSCertificate())).d()));
            org.a.a.bb name = (org.a.a.bb)((sub ? asn1.k() : asn1.h()).a());
            for (int i=0;i<name.f();i++) {
                org.a.a.bb el = (org.a.a.bb)((org.a.a.gb)name.a(i)).a(0);
                String oid = ((org.a.a.xb)el.a(0)).b();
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
                if (att.equals(oid)) {
                    return ((org.a.a.kc)el.a(1)).b();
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
      this.messageDigest = MessageDigest.getInstance(digestAlgorithmName());
      this.signatureEngine = Signature.getInstance(digestAlgorithmName()+"with"+keyAlgorithmName());
      if (privateKey == null) {
          signatureEngine.initVerify(signingCertificate.getPublicKey());
      } else {
          signatureEngine.initSign(privateKey);
      }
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
          if (signedAttributes != null) {
              signatureEngine.update(encodeSignedAttributes());
          } else {
              signatureEngine.update(digest);
          }
      }
      return signatureEngine.verify(signature);
   }

   private byte[] encodeSignedAttributes() throws SignatureException {
       ByteArrayOutputStream out = new ByteArrayOutputStream();
       try {
           org.a.a.o ders = new org.a.a.o(out);
           ders.a(signedAttributes);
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
          digest = messageDigest.digest();
          if (suppliedDigest != null) {
              if (suppliedDigest.length != digest.length) {
                  throw new SignatureException("Supplied digest is the wrong length - should be "+digest.length+" not "+suppliedDigest.length);
              }
              digest = suppliedDigest;
          }
          if (signedAttributes != null) {
              Hashtable attrs = new Hashtable();
              attrs.put(org.a.a.b.u.a, new org.a.a.b.a(org.a.a.b.u.a, new org.a.a.ib(org.a.a.h.b.H)));
              attrs.put(org.a.a.b.u.b_2, new org.a.a.b.a(org.a.a.b.u.b_2, new org.a.a.ib(new org.a.a.z(digest))));
              this.signedAttributes = new org.a.a.ib((new org.a.a.b.t(attrs)).a());
              signatureEngine.update(encodeSignedAttributes());
          } else {
              signatureEngine.update(digest);
          }
      }
      this.signature = signatureEngine.sign();

      if (timestampUrl != null) {
          String tsDigest = digestAlgorithmName();
          MessageDigest tsDigestEngine = MessageDigest.getInstance(tsDigest);
          tsDigestEngine.update(signature);
          byte[] tsDigestValue = tsDigestEngine.digest();

          Hashtable currentAttrs = new Hashtable();
          org.a.d.d timestamp = requestTimestamp(tsDigestValue, tsDigest, timestampUrl);
          org.a.a.t tsAsn1 = new org.a.a.n(timestamp.d()).d();
          currentAttrs.put(timestampTokenOid, new org.a.a.b.a(timestampTokenOid, new org.a.a.ib(tsAsn1)));
          this.unsignedAttributes = new org.a.a.ib((new org.a.a.b.t(currentAttrs)).a());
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
      org.a.a.jc certificatesASN1 = new org.a.a.jc();
      for (Iterator i=certificates.iterator();i.hasNext();) {
          X509Certificate cert = (X509Certificate)i.next();
          certificatesASN1.a((new org.a.a.n(new ByteArrayInputStream(cert.getEncoded()))).d());
      }
      org.a.a.jc crlsASN1 = new org.a.a.jc();
      for (Iterator i=crls.iterator();i.hasNext();) {
          X509CRL crl = (X509CRL)i.next();
          crlsASN1.a((new org.a.a.n(new ByteArrayInputStream(crl.getEncoded()))).d());
      }
      org.a.a.b.b p7type = new org.a.a.b.b(org.a.a.h.b.H,
                                                        signedAttributes == null ? new org.a.a.z(digest) : null);
      org.a.a.l.l asn1 = org.a.a.l.l.a((new org.a.a.n(new ByteArrayInputStream(signingCertificate.getTBSCertificate())).d()));
      org.a.a.b.q signcert = new org.a.a.b.q(new org.a.a.b.e(asn1.h(), asn1.f().b()));
      org.a.a.ib algorithms = new org.a.a.ib(new org.a.a.eb(new org.a.a.s[] { digestAlgorithm, new org.a.a.w() }));
      signedData = new org.a.a.b.r(signcert, 
                                                new org.a.a.l.c(digestAlgorithm, new org.a.a.w()), 
                                                signedAttributes, 
                                                new org.a.a.l.c(signatureAlgorithm, new org.a.a.w()),
                                                new org.a.a.z(getSignature()),
                                                unsignedAttributes);
        org.a.a.b.p p7sign = new org.a.a.b.p(algorithms, p7type, new org.a.a.ib(certificatesASN1), (crlsASN1.a()==0 ? null : new org.a.a.ib(crlsASN1)),
                                                           new org.a.a.ib(signedData));
        org.a.a.b.b p7 = new org.a.a.b.b(org.a.a.h.b.I, p7sign);
        org.a.a.o derout = new org.a.a.o(out);
        derout.a(p7);
        derout.close();
   }

   void setTimestampUrl(URL url) {
      this.timestampUrl = url;
   }

   private org.a.d.d requestTimestamp(byte[] content, String digest, URL url) throws GeneralSecurityException,IOException,IllegalArgumentException {
       String oid = null;
       if ("MD5".equals(digest)) {
           oid = org.a.d.f.a_2;
       } else if ("SHA1".equals(digest)) {
           oid = org.a.d.f.b_2;
       } else if ("SHA256".equals(digest)) {
           oid = org.a.d.f.d;
       } else if ("SHA384".equals(digest)) {
           oid = org.a.d.f.e;
       } else if ("SHA512".equals(digest)) {
           oid = org.a.d.f.f;
       } else if ("RIPEMD160".equals(digest)) {
           oid = org.a.d.f.h;
       } else {
           throw new IllegalArgumentException("Unknown hash algorithm for timestamp: "+digest);
       }

       HttpURLConnection connection = null;
       byte[] postdata = null;
       org.a.d.b timestamper = new org.a.d.b();
       timestamper.a(true);
       org.a.d.a request = timestamper.a(oid, content, generateNonce());
       connection = (HttpURLConnection)url.openConnection();
       connection.setRequestMethod("POST");
       connection.setRequestProperty("Content-Type", "application/timestamp-query");
       connection.setRequestProperty("Accept", "*/*");
       connection.setRequestProperty("User-Agent", "Big Faceless PDF Library v"+PDF.VERSION+" (Java "+System.getProperty("java.version")+"/"+System.getProperty("os.name")+") - http://pdf-vendor.example");
       if (url.getUserInfo() != null) {
           connection.setRequestProperty("Authorization", "Basic "+Base64OutputStream.encode(url.getUserInfo().getBytes("ISO-8859-1")));
       }
       postdata = request.e();
       connection.setRequestProperty("Content-Length", ""+postdata.length);
       connection.setDoOutput(true);
       connection.setUseCaches(false);
       OutputStream out = connection.getOutputStream();
       out.write(postdata);
       out.close();
       InputStream in = connection.getInputStream();
       org.a.d.c reply = new org.a.d.c(in);
       reply.a(request);
       return reply.b();
   }

   private BigInteger generateNonce() throws NoSuchAlgorithmException, NoSuchProviderException {
       Random random = SecureRandom.getInstance("SHA1PRNG");
       byte[] bytes = new byte[8];
       random.nextBytes(bytes);
       long time = (new Date()).getTime();
       /* Fold the time into 32 bits and put it in the low bytes, so the value is unique
        */
       time = ((time >> 32) ^ time);
       bytes[4] = (byte)(time >> 24);
       bytes[5] = (byte)(time >> 16);
       bytes[6] = (byte)(time >> 8);
       bytes[7] = (byte)(time >> 0);
       bytes[0] |= 0x80;
       return new BigInteger(bytes);
   }

   private org.a.d.d getTimestamp() throws GeneralSecurityException,IOException {
       if (timestamp == null && unsignedAttributes != null) {
           org.a.a.b.a ats = (new org.a.a.b.t(unsignedAttributes)).a(timestampTokenOid);
           if (ats != null) {
              org.a.a.b.b cms = new org.a.a.b.b((org.a.a.eb)ats.f().a(0));
              org.a.d.d timestamp = new org.a.d.d(cms);
              org.a.a.gb der = org.a.a.b.p.a(cms.f()).f();
              if (der != null) {
                  CertificateFactory cf = CertificateFactory.getInstance("X.509");
                  List list = new ArrayList();
                  BigInteger sn;
                  try {
                      sn = timestamp.b().getSerialNumber();
                  } catch (Error e) {
                      throw new GeneralSecurityException("Java 1.4 needed to verify timestamps");
                  }
                  for (Enumeration t=der.b();t.hasMoreElements();) {
                      org.a.a.t oct = ((org.a.a.hc)t.nextElement()).a();
                      if (oct instanceof org.a.a.bb) {
                          byte[] bytes = oct.c();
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

              timestamp.a(timestampCertificates[0], null);
              org.a.a.j.b tstinfo = timestamp.a().f().b();
              org.a.a.xb alg = tstinfo.b().b();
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
              digest.update(signedData.i().b());
              if (!Arrays.equals(digest.digest(), tstinfo.f())) {
                  throw new GeneralSecurityException("TimeStamp doesn't match the PKCS#7 object");
              }

              this.timestamp = timestamp; 
           }
       }
       return timestamp;
   }

   /**
    * Return the digital certificates used in the timestamp
    */
   X509Certificate[] getTimestampCertificates() throws IOException,GeneralSecurityException {
       getTimestamp();
       return timestampCertificates;
   }

   /**
    * Return the date the timestamp was generated. This value is taken from the timestamp
    * authority generating the signature, and can't be relied on to be correct, but it
    * should be.
    */
   Calendar getTimestampTime() throws IOException,GeneralSecurityException {
       org.a.d.d timestamp = getTimestamp();
       Calendar cal = null;
       if (timestamp != null)  {
          cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
          cal.setTime(timestamp.a().a());
       }
       return cal;
   }
}
