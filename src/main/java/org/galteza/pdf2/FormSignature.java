package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.galteza.util.BackedInputStream;
import org.galteza.util.ByteBuffer;
import org.galteza.util.SeekableByteArrayOutputStream;

/**
 * A signature field.
 * <p>
 * A blank signature ({@link #STATE_BLANK STATE_BLANK}) can be signed with
 * {@link #sign(KeyStore,String,char[],SignatureHandlerFactory) sign}, which makes it
 * {@link #STATE_PENDING STATE_PENDING}. The signature is applied when the PDF is written,
 * after which its state is {@link #STATE_SIGNED STATE_SIGNED} and calls to {@link #rebuild rebuild}
 * are ignored.
 * <p>
 * Signatures read from an existing PDF that has been signed have a state of
 * {@link #STATE_SIGNED STATE_SIGNED}, and {@link #verify verify} can be used to test whether
 * the signature is valid.
 */
public final class FormSignature extends FormElement {

   /**
    * Constant to indicate that this signature does not certify the document
    * @see #setCertificationType
    */
   public static final int CERTIFICATION_UNCERTIFIED = 0;
   /**
    * Constant to indicate that this signature specifies no document modification
    * @see #setCertificationType
    */
   public static final int CERTIFICATION_NOCHANGES = 1;
   /**
    * Constant to indicate that users may fill in forms and sign once the PDF is applied
    * @see #setCertificationType
    */
   public static final int CERTIFICATION_ALLOWFORMS = 2;
   /**
    * Constant to indicate that users may sign and comment on the document once the PDF is applied
    * @see #setCertificationType
    */
   public static final int CERTIFICATION_ALLOWCOMMENTS = 3;

   /**
    * A SignatureHandlerFactory that will generate instances of {@link org.galteza.pdf2.PKCS7SignatureHandler.SelfSignSignatureHandler SelfSignSignatureHandler}
    */
   public static final SignatureHandlerFactory HANDLER_SELFSIGN = new SignatureHandlerFactory() { public SignatureHandler getHandler() { return new PKCS7SignatureHandler.SelfSignSignatureHandler(); }};

   /**
    * A SignatureHandlerFactory that will generate instances of {@link org.galteza.pdf2.PKCS7SignatureHandler.VeriSignSignatureHandler VeriSignSignatureHandler}
    */
   public static final SignatureHandlerFactory HANDLER_VERISIGN = new SignatureHandlerFactory() { public SignatureHandler getHandler() { return new PKCS7SignatureHandler.VeriSignSignatureHandler(); }};

   /**
    * A SignatureHandlerFactory of type {@link AcrobatSignatureHandlerFactory}
    */
   public static final SignatureHandlerFactory HANDLER_ACROBATSIX = new AcrobatSignatureHandlerFactory();

   /**
    * Signature has been signed
    * @see #getState
    */
   public static final int STATE_SIGNED = 0;

   /**
    * Signature is to be signed when PDF is output
    * @see #getState
    */
   public static final int STATE_PENDING = 1;

   /**
    * Signature is empty, can accept pending signatures
    * @see #getState
    */
   public static final int STATE_BLANK = 2;

   private SignatureHandler signatureHandler;
   private BackedInputStream verificationStream;
   private int[] byteRanges;
   private int state = STATE_BLANK;
   private boolean valid;
   private Collection lockedFields;
   private static final HashMap handlerFactories = new HashMap();

   static {
      registerHandlerForVerification(HANDLER_VERISIGN);
      registerHandlerForVerification(HANDLER_SELFSIGN);
      registerHandlerForVerification(HANDLER_ACROBATSIX);
      registerHandlerForVerification(new SignatureHandlerFactory() {
         public SignatureHandler getHandler() {
            return new AcrobatSignatureHandler() {
               public MessageDigest getMessageDigest() { return null; }
               public byte[] sign() throws GeneralSecurityException { return null; }
            };
         }
      });
   }
   
   /**
    * Register a factory to verify signatures with a particular <tt>Filter</tt> field.
    * The factory is registered under the filter of a handler it creates.
    *
    * @see #getFilter
    */
   public static void registerHandlerForVerification(SignatureHandlerFactory handler) {
      handlerFactories.put(handler.getHandler().getFilter(), handler);
   }

   FormSignature(PDFDictionary dict) {
      super(dict);
      if (getDictionary("V") != null)
         state = STATE_SIGNED;
   }

   /**
    * Create a new blank signature. If the signature needs an {@link #addAnnotation Annotations}
    * it must be added before the signature is signed.
    */
   public FormSignature() {
      put("FT", new PDFName("Sig"));
   }

   /**
    * Create a new FormSignature and sign with the specified private key and certificate, using the specified handler.
    * This is a convenience call equivalent to invoking 
    * <pre>FormSignature sig = new FormSignature();
    *sig.sign(keyStore, keyAlias, password, handler);
    *</pre>
    */
   public FormSignature(KeyStore keyStore, String keyAlias, char[] password, SignatureHandlerFactory handler) 
      throws GeneralSecurityException, IllegalArgumentException {      
      this();
      sign(keyStore, keyAlias, password, handler);
   }

   /**
    * Add an annotation to this signature at the position supplied
    */
   public WidgetAnnotation addAnnotation(PDFPage page, float x, float y, float w, float h) {
      removeExtra("Kids");
      WidgetAnnotation annot;
      if (containsKey("Kids") || containsKey("Rect")) {
         annot = new WidgetAnnotation();
         annot.setRectangle(x, y, w, h);
         annot.setPage(page);
         getAnnotations().add(annot);
      } else {
         annot = new FormFieldWidget(this);
         annot.put("Type", new PDFName("Annot"));
         annot.put("Subtype", new PDFName("Widget"));
         annot.setRectangle(x, y, w, h);
         annot.setPage(page);
         getAnnotations();
      }
      annot.setPrintable(true);
      return annot;
   }

   /**
    * Sign this signature. This is the same as {@link #FormSignature(KeyStore, String, char[], SignatureHandlerFactory) FormSignature}
    * except that it can be called on an existing <tt>FormSignature</tt> 
    * <p>
    * This method can only be called on a signature with a state of {@link #STATE_BLANK STATE_BLANK} and will cause the 
    * signature's state to become <tt>STATE_PENDING</tt> - until the underlying PDF is output, the 
    * signature is not valid.
    */
   public synchronized void sign(final KeyStore keyStore, String keyAlias, char[] password, SignatureHandlerFactory handler) throws GeneralSecurityException, IllegalArgumentException {
      if (state != STATE_BLANK)
         throw new IllegalStateException("Can only sign STATE_BLANK signatures");
      if (getDocument() != null)
         getDocument().checkReaderExtension("Form.Signature");
      final PDFDictionary valdict = new PDFDictionary();
      valdict.makeReferenceable();
      valdict.putExtra("NoCompress", PDFBoolean.TRUE);

      this.put("V", valdict);

      signatureHandler = handler.getHandler();
      signatureHandler.attachDictionary(valdict, this);
      signatureHandler.setSignatureDate(Calendar.getInstance());
      signatureHandler.prepareToSign(keyStore, keyAlias, password);    

      // Fill out initial signature, simply a number of empty strings of the correct size
      Map variables = signatureHandler.getVariables();
      byte[] hexchar = new byte[80];
      variables.put("ByteRange", hexchar);
      
      variableStreams = new HashMap();
      for (Iterator it = variables.entrySet().iterator() ; it.hasNext() ; ) {
         Map.Entry entry = (Map.Entry)it.next();
         String key = (String)entry.getKey();
         byte[] val = (byte[])entry.getValue();
         CachedStream cs = new CachedStream(val.length);
         variableStreams.put(key, cs);
         signatureHandler.setValueAtPath(key, cs);
      }

      suspendRebuild();
      this.state = STATE_PENDING;
      fireChange("state", "blank", "pending");
   }

   /**
    * Return this signature's state
    * @return {@link #STATE_SIGNED STATE_SIGNED}, {@link #STATE_PENDING STATE_PENDING} or {@link #STATE_BLANK STATE_BLANK} 
    */
   public int getState() {
      return state;
   }

   /**
    * Set the name of the person signing this signature. This must be called before the signature is applied.
    */
   public void setName(String name) {
      if (state == STATE_BLANK || state == STATE_SIGNED)
         throw new IllegalStateException("Can't call this method on a STATE_BLANK or STATE_SIGNED signature");
      String oldname = getSignatureHandler().getName();
      getSignatureHandler().setName(name);
      fireChange("name", oldname, name);
   }

   /**
    * Get the name of the person who signed this signature
    */
   public String getName() {
      if (state == STATE_BLANK)
         throw new IllegalStateException("Can't call this method on a STATE_BLANK signature");
      return getSignatureHandler().getName();
   }

   /**
    * Set the reason supplied by the person signing this signature. This must be called before the signature is applied.
    */
   public void setReason(String reason) {
      if (state == STATE_BLANK || state == STATE_SIGNED)
         throw new IllegalStateException("Can't call this method on a STATE_BLANK or STATE_SIGNED signature");
      String oldreason = getSignatureHandler().getReason();
      getSignatureHandler().setReason(reason);
      fireChange("reason", oldreason, reason);
   }

   /**
    * Get the reason supplied by the person who signed this signature
    */
   public String getReason() {
      if (state == STATE_BLANK)
         throw new IllegalStateException("Can't call this method on a STATE_BLANK signature");
      return getSignatureHandler().getReason();
   }

   /**
    * Set the signing contact's location. This is generally just a physical place but could
    * be anything, including the same as {@link #setReason}.
    */
   public void setLocation(String location) {
      if (state == STATE_BLANK)
         throw new IllegalStateException("Can't call this method on a STATE_BLANK signature");
      String oldlocation = getSignatureHandler().getLocation();
      getSignatureHandler().setLocation(location);
      fireChange("location", oldlocation, location);
   }

   /**
    * Get the location supplied by the person who signed this signature
    * @see #setLocation
    */
   public String getLocation() {
      if (state == STATE_BLANK)
         throw new IllegalStateException("Can't call this method on a STATE_BLANK signature");
      return getSignatureHandler().getLocation();
   }

   /**
    * Set information the signing contact may be contacted on, such as a phone number or an email address.
    */
   public void setContactInfo(String contactinfo) {
      if (state == STATE_BLANK)
         throw new IllegalStateException("Can't call this method on a STATE_BLANK signature");
      String oldcontactinfo = getSignatureHandler().getContactInfo();
      getSignatureHandler().setContactInfo(contactinfo);
      fireChange("contactInfo", oldcontactinfo, contactinfo);
   }

   /**
    * Get the contactinfo supplied by the person who signed this signature
    * @see #setContactInfo
    */
   public String getContactInfo() {
      if (state == STATE_BLANK)
         throw new IllegalStateException("Can't call this method on a STATE_BLANK signature");
      return getSignatureHandler().getContactInfo();
   }

   /**
    * Get the signing date of this signature
    */
   public Calendar getSignDate() {
      if (state != STATE_SIGNED)
         throw new IllegalStateException("Can only call this method on a STATE_SIGNED signature");
      return getSignatureHandler().getSignatureDate();
   }

   /**
    * Get the filter of the SignatureHandler managing this signature. For signed signatures this is
    * determined by the <tt>Filter</tt> value from the PDF. This method can't be called on a
    * {@link #STATE_BLANK STATE_BLANK} signature.
    *
    * @see #registerHandlerForVerification
    */
   public String getFilter() {
      if (state == STATE_BLANK)
         throw new IllegalStateException("Can't call this method on a STATE_BLANK signature");
      return getSignatureHandler().getFilter();
   }

   /**
    * Return the SignatureHandler managing this signature
    */
   public SignatureHandler getSignatureHandler() {
      if (signatureHandler == null) {
         PDFDictionary valuedict = getDictionary("V");
         if (valuedict != null) {
            if (valuedict.containsKey("Filter")) {
               String filter = valuedict.getName("Filter").getName();
               if (handlerFactories.containsKey(filter)) {
                  signatureHandler = ((SignatureHandlerFactory)handlerFactories.get(filter)).getHandler();
               } else {
                  signatureHandler = new UnknownSignatureHandler(filter);
               }
            } else {
               signatureHandler = new UnknownSignatureHandler("Null.Filter");
            }
            signatureHandler.attachDictionary(valuedict, this);
         }
      }
      return signatureHandler;
   }

   private final static class UnknownSignatureHandler extends SignatureHandler {
      private final String filterName;
      UnknownSignatureHandler(String filterName) {
         this.filterName = filterName;
      }
      public String[] getLayerNames() {
         return null;
      }
      public PDFCanvas getLayerAppearance(String layer, PDFStyle style) {
         return null;
      }
      public String getFilter() {
         return filterName;
      }
      public boolean isVariableEncrypted(String key) {
         return true;
      }
      public MessageDigest getMessageDigest() {
         throw new UnsupportedOperationException("No getMessageDigest() method for null handler");
      }
      public byte[] sign() throws GeneralSecurityException {
         throw new GeneralSecurityException("No sign() method for null handler");
      }
      public boolean verify(InputStream in) throws GeneralSecurityException {
         throw new GeneralSecurityException("No implementation for \"" + filterName + "\" handler");
      }
   }

   /**
    * Verify the signature has not been tampered with since signing. For signed signatures, this
    * method passes the signed byte ranges of the file to the underlying SignatureHandler. If the
    * signature certifies the document, the certified content is also checked to be unchanged in
    * later revisions. For other states it will throw <tt>IllegalStateException</tt>.
    */
   public boolean verify() throws GeneralSecurityException {
      if (state != STATE_SIGNED)
         throw new IllegalStateException("Can't validate signature with a state of " + (state == STATE_PENDING ? "STATE_PENDING" : "STATE_BLANK"));
      if (verificationStream != null) {
         try {
            verificationStream.seek(0);
            PDFArray verpar = getDictionary("V").getArray("ByteRange");
            Vector contents = new Vector();
            int[] byteranges = new int[verpar.size()];
            for (int i = 0 ; i < verpar.size() ; i++)
               byteranges[i] = verpar.getNumber(i).getInt();
            GapInputStream in = new GapInputStream(verificationStream, byteranges);
            valid = getSignatureHandler().verify(in);
         } catch (IOException e) {
            throw PDFObject.wrapExceptionWithMessage("IOException while verifying PDF", e);
         } finally {
            try { verificationStream.close(); } catch (IOException e) { }
            verificationStream = null;
         }
      }
      if (valid)  {
         PDF doc = getDocument();
         valid = isUnmodifiedSince(doc);
      }
      return valid;
   }

   /**
    * Return the number of revisions of the underlying PDF this signature covers.
    *
    * @return the number of revisions covered, or 0 if the end of the signed bytes doesn't match the end of a revision.
    */
   public int getNumberOfRevisionsCovered() {
      if (state != STATE_SIGNED)
         throw new IllegalStateException("Can't call this method on signature with a state of " + (state == STATE_PENDING ? "STATE_PENDING" : "STATE_BLANK"));
      int coveredbytes = 0;
      PDFArray verpar = getDictionary("V").getArray("ByteRange");
      for (int i = 0 ; i < verpar.size() ; ) {
         int start = verpar.getNumber(i++).getInt();
         int len = verpar.getNumber(i++).getInt();
         if (coveredbytes < start + len)
            coveredbytes = start + len;
      }
      int revs = 0;
      for (int i = 0 ; i < byteRanges.length ; i++) {
         if (coveredbytes == byteRanges[i] || coveredbytes == byteRanges[i] + 1) {
            revs = i + 1;
            break;
         }
      }
      return revs;
   }

   void prepareVerification(BackedInputStream body, int[] byteRanges, boolean extended) {
      this.verificationStream = body;
      this.byteRanges = byteRanges;
   }

   void writeSignedContent(int filelen, OutputStream out, MessageDigest signature, EncryptionHandler enc, int objnum, int gen) throws IOException {
      if (state != STATE_PENDING)
         throw new IllegalStateException("Not a pending signature - why sign it?");

      // Build final ByteRange
      byte[] sigbytes = buildByteRange(filelen);

      Set entries = new TreeSet(new Comparator() {
         public int compare(Object o1, Object o2) {
            CachedStream a = (CachedStream)((Map.Entry)o1).getValue();
            CachedStream b = (CachedStream)((Map.Entry)o2).getValue();
            return a.getOffset() - b.getOffset();
         }
      });
      entries.addAll(variableStreams.entrySet());

      byte[] buf = new byte[8192];
      for (Iterator it = entries.iterator() ; it.hasNext() ; ) {
         Map.Entry entry = (Map.Entry)it.next();
         String key = (String)entry.getKey();
         CachedStream cs = (CachedStream)entry.getValue();
         if (key.equals("ByteRange"))
            signature.update(sigbytes);
         int len;
         InputStream in = cs.getInputStream();
         while ((len = in.read(buf, 0, buf.length)) >= 0) {
            signature.update(buf, 0, len);
         }
         in.close();
      }

      byte[] sig = null;
      try {
         sig = getSignatureHandler().sign();
      } catch (GeneralSecurityException e) {            
         try {
            IOException ioe = new IOException("Exception while signing");
            ioe.initCause(e);
            throw ioe;
         } catch (Throwable t) {
            throw new IOException(e.toString());
         }
      }

      for (Iterator it = entries.iterator() ; it.hasNext() ; ) {
         Map.Entry entry = (Map.Entry)it.next();
         String key = (String)entry.getKey();
         CachedStream cs = (CachedStream)entry.getValue();
         int len = cs.getLength();
         byte[] val;
         if (key.equals("ByteRange")) {
            val = sigbytes;
         } else if (key.equals("Contents")) {
            val = new byte[len];
            val[0] = '<';
            val[val.length - 1] = '>';
            for (int j = 0 ; j < sig.length ; j++) {
               val[j*2+1] = PDFObject.hexDigitChar((sig[j] & 0xF0) >> 4);
               val[j*2+2] = PDFObject.hexDigitChar((sig[j] & 0x0F));
            }
            for (int j = sig.length * 2 + 1 ; j < val.length - 1 ; j++)
               val[j] = '0';
         } else {
            try {
               val = signatureHandler.getVariable(key);
               if (signatureHandler.isVariableEncrypted(key) && enc != null)
                  encryptVariables(val, enc, objnum, gen);
            } catch (GeneralSecurityException e) {
               try {
                  IOException ioe = new IOException("Security exception adding variable \""+key+"\"");
                  ioe.initCause(e);
                  throw ioe;
               } catch (Throwable t) {
                  e.printStackTrace();
                  throw new IOException("Security exception adding variable \""+key+"\"");
               }
            }
         }
         if (len < val.length)
            throw new IllegalStateException();
         out.write(val);
         for (int j = 0 ; j < len - val.length ; j++)
            out.write(' ');

         InputStream in = cs.getInputStream();
         PDFObject.copyStream(in, out);
         in.close();                 
      }
      state = STATE_SIGNED;
   }

   private byte[] buildByteRange(int filelen) {
      StringBuffer sb = new StringBuffer("[");
      int pos = 0;
      Set entries = new TreeSet(new Comparator() {
         public int compare(Object o1, Object o2) {
            return ((CachedStream)((Map.Entry)o1).getValue()).getOffset() - ((CachedStream)((Map.Entry)o2).getValue()).getOffset();
         }
      });
      entries.addAll(variableStreams.entrySet());
      for (Iterator it = entries.iterator() ; it.hasNext() ; ) {
         Map.Entry entry = (Map.Entry)it.next();
         String key = (String)entry.getKey();
         CachedStream cs = (CachedStream)entry.getValue();
         if (!key.equals("ByteRange")) {
            int off = cs.getOffset();
            int len = cs.getLength();
            sb.append(pos).append(" ").append(off - pos).append(" ");
            pos = off + len;
         }
      }
      sb.append(pos).append(" ").append(filelen - pos).append("]");
      while (sb.length() < 80)
         sb.append(" ");
      return PDFObject.toBytes(sb.toString());
   }

   /**
    * Verify a certificate chain against a set of trusted certificates. Starting with the first
    * certificate in the chain, each certificate must be valid at the signing date, not revoked
    * according to the supplied CRL and have no unsupported critical extensions. If it can be
    * verified by a trusted certificate the chain is accepted, otherwise the certificate in the
    * chain that issued it is checked next.
    *
    * @param certs the chain of of certificates to verify
    * @param xcaKeys a set of trusted keys, (eg from {@link #loadDefaultKeyStore})
    * @param crl a currently valid RevocationList (CRL or ARL), or null
    * @param signDate the date used to verify the certificate is still valid
    * @return null if no problems found, or a certificate causing problems
    */
   public static X509Certificate verifyCertificates (X509Certificate[] certs, KeyStore xcaKeys, CRL crl, Calendar signDate) throws GeneralSecurityException {
      if (certs == null) throw new NullPointerException("Certificate list is null");
      if (certs.length == 0) throw new NullPointerException("Certificate list is empty");
      if (signDate == null) throw new NullPointerException("Signature date is null");
      final Date signDate0 = signDate.getTime();
      X509Certificate causedProblem = certs[0];
      while (isValidCertificate(causedProblem, crl, signDate0)) {
         for (Enumeration e = xcaKeys.aliases() ; e.hasMoreElements() ; ) {
            String xcaAlias = (String)e.nextElement();
            if (xcaKeys.isCertificateEntry(xcaAlias)) {
               Certificate xcaCert = xcaKeys.getCertificate(xcaAlias);
               if (xcaCert instanceof X509Certificate && isValidCertificate((X509Certificate)xcaCert, crl, signDate0)) {
                  try {
                     causedProblem.verify(xcaCert.getPublicKey());
                     return null;
                  } catch (Exception ex) {
                     // suppress - it's expected
                  }
               }
            }
         }
         // The certificate could not be verified by a trusted certificate. Try the next level up in the
         // certificate list that is valid and issued it (else fail)
         boolean foundIssuer = false;
         for (int i = 0 ; i < certs.length ; i++) {
            if (certs[i] != causedProblem && isValidCertificate(certs[i], crl, signDate0)) {
               try {
                  causedProblem.verify(certs[i].getPublicKey());
                  causedProblem = certs[i];
                  foundIssuer = true;
                  break;
               } catch (GeneralSecurityException e) {
                  // do nothing, let the next certificate have shot
               }
            }
         }
         if (!foundIssuer) break;
      }
      return causedProblem;
   }

   /*
    * Sanity check a certificate and make sure it hasn't been revoked
    */
   public static boolean isValidCertificate(X509Certificate cert, CRL crl, Date date) {
      try {
         cert.checkValidity(date);
         return !cert.hasUnsupportedCriticalExtension() &&
                (crl == null || !crl.isRevoked(cert));
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Read in the trusted certificates from the <tt>cacerts</tt> keystore of the Java runtime.
    * 
    * @return A keyStore containing the default keys
    * @throws GeneralSecurityException
    *    if an appropriate keystore cannot be found, or it is otherwise not possible to read the default keys
    * @see #verifyCertificates
    */
   public static synchronized KeyStore loadDefaultKeyStore() throws GeneralSecurityException {
      if (defaultKeyStore == null) {
         String s = File.separator;
         File f = new File(System.getProperty("java.home") + s + "lib" + s + "security" + s + "cacerts");
         if (!f.exists()) throw new GeneralSecurityException("Can't find "+f+" - please tell support@pdflib.example which version of Java you're running");
         Provider[] providers = Security.getProviders();
         Exception causedBy = null;
         for (int i = 0 ; i < providers.length ; i++) {
            FileInputStream in = null;
            try {
               in = new FileInputStream(f);
               defaultKeyStore = KeyStore.getInstance("JKS", providers[i].getName());
               defaultKeyStore.load(in, null);
               in.close();
            } catch (Exception e) {
               if (causedBy==null) {
                  causedBy = e;
               }
            } finally {
               try { in.close(); } catch (Exception e2) { }
            }
         }
         if (defaultKeyStore == null)
            throw new GeneralSecurityException("Error reading keystore: " + causedBy);
      }
      return defaultKeyStore;
   }
   private static KeyStore defaultKeyStore;

   /**
    * Read in a list of certificates from an Acrobat key export file
    *
    * @return A keystore containing the keys contained in this file for verifying signatures, or an empty keystore it it contains no keys.
    * @throws IOException if there was an error reading the file
    * @throws GeneralSecurityException if it is not possible to read the certificates
    * @see #verifyCertificates
    */
   public static KeyStore loadAKFKeyStore(InputStream in) throws IOException, GeneralSecurityException {
      PDFReader reader = new PDFReader(in, null, "%PPKEXP-1.", false, null);
      PDFDictionary root = reader.getXRef().getTrailer().getDictionary("Root");
      reader.closeStream();

      KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
      keystore.load(null, null);
      PDFDictionary ppkcert = root.getDictionary("PPKCert");
      byte[] b = ppkcert.getString("Cert").copyBytes();
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      for (Iterator it = factory.generateCertificates(new ByteArrayInputStream(b)).iterator() ; it.hasNext() ; ) {
         X509Certificate cert = (X509Certificate)it.next();
         keystore.setCertificateEntry(cert.getSerialNumber().toString(16), cert);
      }
      return keystore;
   }

   /**
    * Read in a list of certificates from an Adobe Form Data File
    *
    * @return A keystore containing the keys contained in this file for verifying signatures, or an empty keystore it it contains no keys.
    * @throws IOException if there was an error reading the file
    * @throws GeneralSecurityException if it is not possible to read the certificates
    * @see #verifyCertificates
    */
   public static KeyStore loadFDFKeyStore(InputStream in) throws IOException, GeneralSecurityException {
      PDFReader reader = new PDFReader(in, null, "%FDF-1.", false, null);
      PDFDictionary root = reader.getXRef().getTrailer().getDictionary("Root");
      reader.closeStream();

      KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
      keystore.load(null, null);
      PDFDictionary fdf = root.getDictionary("FDF");
      PDFDictionary ppk = fdf.getDictionary("PPK");
      PDFArray imports = ppk.getArray("Import");
      for (int i = 0 ; i < imports.size() ; i++) {      
         byte[] b = imports.getDictionary(i).getString("CMS").copyBytes();
         CertificateFactory factory = CertificateFactory.getInstance("X.509");
         for (Iterator it = factory.generateCertificates(new ByteArrayInputStream(b)).iterator() ; it.hasNext() ; ) {
            X509Certificate cert = (X509Certificate)it.next();
            keystore.setCertificateEntry(cert.getSerialNumber().toString(16), cert);
         }
      }
      return keystore;
   }
   
   /**
    * Read in a list of certificates from a PKCS#7 source for verifying a signature.
    *
    * @return A keystore containing the keys contained in this source, or an empty keystore it it contains no keys.
    * @throws IOException if there was an error reading the source
    * @throws GeneralSecurityException if it is not possible to read the certificates
    * @see #verifyCertificates
    */
   public static KeyStore loadPKCS7KeyStore(InputStream in) throws IOException, GeneralSecurityException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PDFObject.copyStream(in, out);
      Pkcs7Signature pkcssig = new Pkcs7Signature(out.toByteArray());
      KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
      keystore.load(null, null);
      X509Certificate[] certificates = pkcssig.getCertificates();
      for (int i = 0 ; i < certificates.length ; i++) {
         keystore.setCertificateEntry(certificates[i].getSerialNumber().toString(16), certificates[i]);         
      }
      return keystore;
   }

   /**
    * Return a particular field from the Issuer of the given certificate.
    */
   public static String getIssuerField(X509Certificate cert, String field) throws CertificateException {
      return Pkcs7Signature.getIssuerAttribute(cert, field);
   }

   /**
    * Return a particular field from the Subject of the given certificate.
    */
   public static String getSubjectField(X509Certificate cert, String field) throws CertificateException {
      return Pkcs7Signature.getSubjectAttribute(cert, field);
   }
   /**
    * Does nothing once the signature has been signed
    */
   void onAttach(XRefTable xref) {
      if (state == STATE_SIGNED)
         return;
      super.onAttach(xref);
   }

   /**
    * Rebuild the Annotation. This has no effect on <tt>FormSignature</tt> created
    * with a <tt>STATE_SIGNED</tt> state
    */
   public synchronized void rebuild() {
      if (state == STATE_SIGNED)
         return;
      super.rebuild();
      SignatureHandler sh = getSignatureHandler();
      List annots = getAnnotations();
      if (annots.isEmpty()) {
         // No annotations: attach an empty widget to the first page
         FormFieldWidget annot = new FormFieldWidget(this);
         annot.put("Type", new PDFName("Annot"));
         annot.put("Subtype", new PDFName("Widget"));
         annot.setRectangle(0, 0, 0, 0);
         annot.setPage(getDocument().getPage(0));
         removeExtra("Kids");
         getAnnotations();
      } else {
         annots = getAnnotations();
         for (int i = 0 ; i < annots.size() ; i++) {
            WidgetAnnotation annot = getAnnotation(i);
            annot.setFlagBit(8, true);
            float[] rect = annot.getInnerRectangle();
            float w = rect[2] - rect[0];
            float h = rect[3] - rect[1];
            if (state == STATE_BLANK) {
               annot.generateAppearance("N", (String)null).flush();
            } else if (state == STATE_PENDING) {
               PDFCanvas snc = new PDFCanvas(w, h);
               PDFCanvas shc = new PDFCanvas(w, h);
               shc.getDict().getDictionary("Resources").getOrCreateDictionary("XObject").put("FRM", snc);
               shc.writeString("/FRM Do");
               shc.flush();
               annot.generateAppearance("N", (String)null);
               PDFStyle style = new PDFStyle(annot.getTextStyle());
               String[] layers = sh.getLayerNames();
               // Visible signature
               for (int j = 0 ; j < layers.length ; j++) {
                  PDFCanvas layer;
                  if (j == 0) {
                     layer = annot.generateAppearance("N", (String)null);
                     getForm().getOrCreateDictionary("DR").getOrCreateDictionary("XObject").put("DSz", layer);
                  } else {
                     layer = sh.getLayerAppearance(layers[j], style);
                  }
                  if (layer != null) {
                     layer.flush();
                     snc.getDict().getDictionary("Resources").getOrCreateDictionary("XObject").put(layers[j], layer);
                     float lw = layer.getWidth();
                     float lh = layer.getHeight();
                     float scale = Math.min(w / lw, h / lh);
                     lw = lw * scale;
                     lh = lh * scale;
                     snc.drawCanvas(layer, rect[0] + (w - lw) / 2, rect[1] + (h - lh) / 2,
                                           rect[2] - (w - lw) / 2, rect[3] - (h - lh) / 2);
                  }
               }
               snc.flush();
               annot.getDictionary("AP").put("N", shc);
            }

         }
      }

      if (lockedFields != null && lockedFields.size() > 0) {
         PDFDictionary lock = new PDFDictionary("SigFieldLock");
         lock.makeReferenceable();
         PDFArray arr = new PDFArray(1);
         for (Iterator it = getForm().getElements().entrySet().iterator() ; it.hasNext() ; ) {
            Map.Entry entry = (Map.Entry)it.next();
            if (lockedFields.contains(entry.getValue()))
               arr.add(new PDFString((String)entry.getKey(), TextEncoding.PDF_2));
         }
         if (arr.size() == getForm().getElements().size() && arr.size() != 1) {
            lock.put("Action", new PDFName("All"));
            put("Lock", lock);
         } else if (arr.size() > 0) {
            lock.put("Action", new PDFName("Include"));
            lock.put("Fields", arr);
            put("Lock", lock);
         }
      }

      PDFDictionary legal = buildLegalDictionary(getDocument(), certificationType, certificationComment);
      if (legal != null) {
         getDocument().getDictionary("Root").put("Legal", legal);
      }
      
      if (certificationType != CERTIFICATION_UNCERTIFIED && getDictionary("V") != null) {
         // Set the DocMDP transform on the signature value
         PDFDictionary transformParams = new PDFDictionary("TransformParams");
         transformParams.put("P", new PDFNumber(certificationType));
         transformParams.put("V", new PDFName("1.2"));
         PDFDictionary ref = new PDFDictionary("SigRef");
         ref.put("TransformParams", transformParams);
         ref.put("TransformMethod", new PDFName("DocMDP"));
         PDFArray arr = new PDFArray(1);
         arr.add(ref);
         getDictionary("V").put("Reference", arr);
         getDocument().getBasicOutputProfile().set(OutputProfile.Feature.AuthorSignature);
      }
   }                          

   /**
    * Signatures have no value, so this always returns null
    */
   public String getValue() {
      return null;
   }

   void resetStyle() {
      super.resetStyle();
      if (containsKey("V")) {
         state = STATE_SIGNED;
      } else {
         state = STATE_BLANK;
      }
   }

   private Map variableStreams;
   private void encryptVariables(byte[] b, EncryptionHandler handler, int objnum, int gen) {
      try {
         // Encrypt each string token in place within the byte array
         PdfTokenizer tok = new PdfTokenizer(BackedInputStream.getInstance(b));
         int from = 0;
         int to;
         ByteBuffer text;
         while ((text = tok.readNextToken()) != null) {
            to = text.length() - 1;
            if (text.charAt(0) == '<' && text.charAt(1) != '<') {
               SeekableByteArrayOutputStream out = new SeekableByteArrayOutputStream(b, from + 1, to);
               OutputStream encryptStream = handler.getEncryptionStream(PDFString.createHexStream(out), objnum, gen);
               for (int i = 1 ; i < text.length() - 1 ; )
                  encryptStream.write((PDFObject.hexDigitValue(text.charAt(i++)) << 4) + PDFObject.hexDigitValue(text.charAt(i++)));
               encryptStream.close();
            } else if (text.charAt(0) == '(') {
               SeekableByteArrayOutputStream out = new SeekableByteArrayOutputStream(b, from + 1, to);
               OutputStream encryptStream = handler.getEncryptionStream(PDFString.createEscapingStream(out), objnum, gen);
               for (int i = 1 ; i < text.length() - 1 ; i++)
                  encryptStream.write(text.charAt(i));
               encryptStream.close();
               out.write(')');
               while (out.tell() < to)
                  out.write(' ');
            }
            from = tok.tell();
         }
         tok.close();
      } catch (IOException e) {
         throw PDFObject.wrapException(e);
      }
   }

   /**
    * Return the certification type of this signature
    * @see #CERTIFICATION_NOCHANGES
    * @see #CERTIFICATION_ALLOWFORMS
    * @see #CERTIFICATION_ALLOWCOMMENTS
    */
   public int getCertificationType() {
      try {
         return getDictionary("V").getArray("Reference").getDictionary(0).getDictionary("TransformParams").getNumber("P").getInt();
      } catch (Exception e) {
         return CERTIFICATION_UNCERTIFIED;
      }
   }

   private int certificationType;
   private String certificationComment;

   /**
    * Set the certification level applied to the PDF when this signature is built.
    * See {@link #CERTIFICATION_UNCERTIFIED}, {@link #CERTIFICATION_NOCHANGES},
    * {@link #CERTIFICATION_ALLOWFORMS} and {@link #CERTIFICATION_ALLOWCOMMENTS}
    * <p>
    * For {@link #CERTIFICATION_ALLOWFORMS} and {@link #CERTIFICATION_ALLOWCOMMENTS} the <code>Root</code>
    * dictionary will contain a <code>Legal</code> value summarising the content of the PDF, and
    * the signature will contain additional fields specifying the level of certification
    * </p>
    * 
    * @param type one of {@link #CERTIFICATION_UNCERTIFIED}, {@link #CERTIFICATION_NOCHANGES},
    *    {@link #CERTIFICATION_ALLOWFORMS} or {@link #CERTIFICATION_ALLOWCOMMENTS}     
    * @param comment If non-null, a comment to insert explaining why the PDF has been locked
    * 
    * @see #getCertificationType
    */
   public void setCertificationType(int type, String comment) {
      if (type != CERTIFICATION_UNCERTIFIED && type != CERTIFICATION_NOCHANGES && type != CERTIFICATION_ALLOWFORMS && type != CERTIFICATION_ALLOWCOMMENTS)
         throw new IllegalArgumentException("Invalid type "+type);
      certificationType = type;
      this.certificationComment = comment;
   }

   private boolean isUnmodifiedSince(PDF doc) {
      int certtype = getCertificationType();
      boolean isunmod = true;
      if (certtype != 0 && doc.getXref().getPrev() != null) {
         String hashname = "MD5";
         try {
            hashname = getDictionary("V").getArray("Reference").getDictionary(0).getName("DigestMethod").getName();
         } catch (Exception e) {}
         DocumentDigester digester = new DocumentDigester(hashname, certtype);
         XRefTable xref = doc.getXref();
         byte[] digest1 = digester.computeDigest(doc, xref);            
         int skip = -getNumberOfRevisionsCovered();
         for (XRefTable x = xref ; x != null ; x = x.getPrev())
            skip++;
         while (skip-- > 0 && xref.getPrev() != null)
            xref = xref.getPrev();
         byte[] digest2 = digester.computeDigest(doc, xref);
         isunmod = Arrays.equals(digest1, digest2);
      }
      return isunmod;
   }
   
   private PDFDictionary buildLegalDictionary(PDF doc, int certificationType, String certificationComment) {
      if (certificationType == CERTIFICATION_ALLOWFORMS || certificationType == CERTIFICATION_ALLOWCOMMENTS) {
         int annots = 0;
         int js = 0;
         int launch = 0;
         int sound = 0;
         int movie = 0;
         int ann = 0;
         int remote = 0;
         int uri = 0;

         for (int i = 0 ; i < doc.getNumberOfPages() ; i++) {
            PDFPage page = doc.getPage(i);
            for (int j = 0 ; j < Event.ALL.length ; j++) {
               PDFAction action = page.getAction(Event.ALL[j]);
               if (action != null) {
                  String type = action.getType();
                  if (type.equals("FormJavaScript")) 
                     js++;
                  else if (type.equals("Movie")) 
                     movie++;
                  else if (type.equals("Sound")) 
                     sound++;
                  else if (type.equals("GoToR")) 
                     remote++;
                  else if (type.equals("Launch")) 
                     launch++;
                  else if (type.equals("Hide")) 
                     ann++;
                  else if (type.equals("URI")) 
                     uri++;
               }
            }
            List annotations = page.getAnnotations();
            for (int j = 0 ; j < annotations.size() ; j++) {
               if (annotations.get(j) instanceof WidgetAnnotation) {
                  WidgetAnnotation annot = (WidgetAnnotation)annotations.get(j);
                  for (int k = 0 ; k < Event.ALL.length ; k++) {
                     PDFAction action = annot.getAction(Event.ALL[k]);
                     if (action != null) {
                        String type = action.getType();
                        if (type.equals("FormJavaScript")) 
                           js++;
                        else if (type.equals("Movie")) 
                           movie++;
                        else if (type.equals("Sound")) 
                           sound++;
                        else if (type.equals("GoToR")) 
                           remote++;
                        else if (type.equals("Launch")) 
                           launch++;
                        else if (type.equals("Hide")) 
                           ann++;
                        else if (type.equals("URI")) 
                           uri++;
                     }
                  }
               } else if (annotations.get(j) instanceof AnnotationLink) {
                  PDFAction action = ((AnnotationLink)annotations.get(j)).getAction();
                  if (action != null) {
                     String type = action.getType();
                     if (type.equals("FormJavaScript")) 
                        js++;
                     else if (type.equals("Movie")) 
                        movie++;
                     else if (type.equals("Sound")) 
                        sound++;
                     else if (type.equals("GoToR")) 
                        remote++;
                     else if (type.equals("Launch")) 
                        launch++;
                     else if (type.equals("Hide")) 
                        ann++;
                     else if (type.equals("URI")) 
                        uri++;
                  }
               }
            }
            annots += annotations.size();
         }
         FormElement[] form = (FormElement[])getForm().getElements().values().toArray(new FormElement[0]);
         for (int i = 0 ; i < form.length ; i++) {                     
            for (int j = 0 ; j < Event.ALL.length ; j++) {
               PDFAction action = form[i].getAction(Event.ALL[j]);
               if (action != null) {
                  String type = action.getType();
                  if (type.equals("FormJavaScript")) 
                     js++;
                  else if (type.equals("Movie")) 
                     movie++;
                  else if (type.equals("Sound")) 
                     sound++;
                  else if (type.equals("GoToR")) 
                     remote++;
                  else if (type.equals("Launch")) 
                     launch++;
                  else if (type.equals("Hide")) 
                     ann++;
                  else if (type.equals("URI")) 
                     uri++;
               }
            }
         }
         for (int j = 0 ; j < Event.ALL.length ; j++) {
            PDFAction action = doc.getAction(Event.ALL[j]);
            if (action != null) {
               String type = action.getType();
               if (type.equals("FormJavaScript")) 
                  js++;
               else if (type.equals("Movie")) 
                  movie++;
               else if (type.equals("Sound")) 
                  sound++;
               else if (type.equals("GoToR")) 
                  remote++;
               else if (type.equals("Launch")) 
                  launch++;
               else if (type.equals("Hide")) 
                  ann++;
               else if (type.equals("URI")) 
                  uri++;
            }
         }
         PDFDictionary legal = new PDFDictionary("Legal");
         legal.makeReferenceable();
         if (annots > 0)
            legal.put("Annotations", new PDFNumber(annots));
         if (js > 0)
            legal.put("JavaScriptActions", new PDFNumber(js));
         if (launch > 0)
            legal.put("LaunchActions", new PDFNumber(launch));
         if (movie > 0)
            legal.put("MovieActions", new PDFNumber(movie));
         if (sound > 0)
            legal.put("SoundActions", new PDFNumber(sound));
         if (ann > 0)
            legal.put("HideAnnotationActions", new PDFNumber(ann));
         if (remote > 0)
            legal.put("GoToRemote", new PDFNumber(remote));
         if (uri > 0)
            legal.put("URIActions", new PDFNumber(uri));
         if (doc.getDictionary("Root").containsKey("OCProperties"))
            legal.put("OptionalContent", PDFBoolean.TRUE);
         if (certificationComment != null)
            legal.put("Attestation", new PDFString(certificationComment, TextEncoding.PDF_2));
        return legal;

      }
      return null;
   }
   
}
