/*
 * Builds or loads a PKCS#7 object for a PDF signature and draws the signature's appearance layers.
 * When signing, prepareToSign writes SubFilter (and Cert for the raw RSA subfilter), creates the
 * PKCS7Object from the keystore and resets it; getMessageDigest then exposes that object's digest,
 * and sign finishes it and returns the bytes for Contents. When verifying, ensurePkcs7Loaded
 * rebuilds the object lazily from the stored SubFilter, Contents and Cert values, and verify
 * streams the signed bytes through the same digest. Both paths share the pkcs7 field, and the two
 * nested handlers fix the filter, hash and subfilter and add checks on the signing certificate.
 */
package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;

// Abstract class for PKCS#7 based signature handlers.
//
public abstract class PKCS7SignatureHandler extends SignatureHandler {

    /**
     * Null until prepareToSign builds it for signing or ensurePkcs7Loaded rebuilds it from the
     * stored values.
     */
    protected PKCS7Object pkcs7;
    private PDFCanvas customCanvas;
    /**
     * Holds x1, y1, x2, y2 of the area where the signer text is drawn on the n2 layer. It is null
     * only when both corners given were equal.
     */
    private float[] customAppearanceRect;
    private URL timeStampUrl;

    protected PKCS7SignatureHandler() { 
        // The default text area runs from (0,35) to (100,65) on the named canvas.
        setCustomAppearance(new PDFCanvas("logo.Adobe", 1.0f), 0, 35f, 100f, 65f);
    }

    protected abstract String getHashAlgorithm();

    public abstract String getSubFilter();

    /**
     * Synchronized so the object is built once; later calls return at once. Both PKCS#7 subfilters
     * parse Contents as a whole PKCS#7 structure. The raw RSA subfilter pairs the certificates in
     * Cert with the raw signature in Contents. Any other SubFilter value, including a missing one,
     * throws.
     */
    synchronized void ensurePkcs7Loaded() throws CertificateException {
        if (pkcs7!=null) {
            return;
        }
        String type = getNameValue("SubFilter");
        if ("adbe.pkcs7.detached".equals(type) || "adbe.pkcs7.sha1".equals(type)) {
            try {
                byte[] pkcs7data = getStringValue("Contents");
                // When this property is set, Contents is dumped to a file named by the property
                // plus a counter, so the first dump ends in 1. Failures while writing are only
                // printed and do not stop loading.
                String debugfile = PDF.getPropertyManager().getProperty("debug.PKCS7");
                if (debugfile!=null) {
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(debugfile + ++debugCounter);
                        fos.write(pkcs7data);
                        fos.close();
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                    finally {
                        if (fos!=null) {
                            try { fos.close(); } catch (IOException e) { }
                        }
                    }
                }
                pkcs7 = new PKCS7Object(pkcs7data);
            }
            catch (Exception e) {
                // Every failure reaches the caller as a CertificateException. If the cause cannot
                // be attached, its text goes into the message instead.
                CertificateException ex;
                if (e instanceof CertificateException) {
                    ex = (CertificateException)e;
                }
                else {
                    ex = new CertificateException("Invalid PKCS7 Object");
                    try {
                        ex.initCause(e);
                    }
                    catch (Throwable t) {
                        ex = new CertificateException("Invalid PKCS7 object: " + e);
                    }
                }
                throw ex;
            }
        }
        else if ("adbe.x509.rsa_sha1".equals(type)) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Collection cresult = cf.generateCertificates(new ByteArrayInputStream(getStringValue("Cert")));
                byte[] raw = getStringValue("Contents");
                X509Certificate[] clist = (X509Certificate[])(X509Certificate[])cresult.toArray(new X509Certificate[0]);
                pkcs7 = new PKCS7Object(clist, raw);
            }
            catch (CertificateException e) {
                throw e;
            }
            catch (Exception e) {
                throw new CertificateException("Unable to recreate PKCS7 object: " + e);
            }
        }
        else {
            throw new CertificateException("Unknown PKCS#7 SubFilter \"" + type + "\"");
        }
    }

    /**
     * Static, so the dump suffix keeps counting across all handlers.
     */
    private static int debugCounter;

    /**
     * The order matters: the superclass runs first, then SubFilter is written, then the subfilter
     * is mapped to a type code and the PKCS7Object is built. After that the name and signer name
     * are set from the signing certificate, and Cert is stored for the raw subfilter. reset comes
     * last.
     */
    protected void prepareToSign(KeyStore keystore, String alias, char[] password) throws GeneralSecurityException {
        super.prepareToSign(keystore, alias, password);
        String type = getSubFilter();
        int pkcs7type;
        putNameValue("SubFilter", getSubFilter());
        // The type codes passed to PKCS7Object are 0 for the SHA-1 PKCS#7 subfilter, 1 for
        // detached and 2 for raw RSA.
        if ("adbe.pkcs7.sha1".equals(type)) {
            pkcs7type = 0;
        }
        else if ("adbe.pkcs7.detached".equals(type)) {
            pkcs7type = 1;
        }
        else if ("adbe.x509.rsa_sha1".equals(type)) {
            pkcs7type = 2;
        }
        else {
            throw new IllegalArgumentException("Unknown subfilter \"" + type + "\"");
        }
        pkcs7 = new PKCS7Object(keystore, alias, password, getHashAlgorithm(), pkcs7type);
        if (timeStampUrl != null)
            pkcs7.setTimeStampUrl(timeStampUrl);
        // An explicit name is kept. Otherwise the CN from the signing certificate's subject is
        // used.
        if (getName() == null) {
            X509Certificate cert = pkcs7.getSigningCertificate();
            setName((String)pkcs7.parseSubject(cert.getSubjectX500Principal()).get("CN"));
        }
        this.signerName = pkcs7.getSigningCertificate().getSubjectDN().getName();
        // Cert holds the chain's DER encodings back to back, which ensurePkcs7Loaded later splits
        // again with generateCertificates.
        if ("adbe.x509.rsa_sha1".equals(getSubFilter())) {
            try {
                X509Certificate[] chain = pkcs7.getCertificateChain();
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                for (int i = 0; i < chain.length; i++) {
                    bout.write(chain[i].getEncoded());
                }
                bout.close();
                putStringValue("Cert", bout.toByteArray());
            } catch (IOException e) {
                throw PDFObject.wrap(e);
            }
        }
        pkcs7.reset();
    }

    public MessageDigest getMessageDigest() {
        return pkcs7.getDigest();
    }

    /**
     * The raw RSA subfilter returns only the raw signature bytes. The others write the complete
     * PKCS#7 structure.
     */
    public byte[] sign() throws GeneralSecurityException, IOException {
        pkcs7.finishSigning();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("adbe.x509.rsa_sha1".equals(getSubFilter())) {
            out.write(pkcs7.getRawSignature());
        }
        else {
            pkcs7.writeSignature(out);
        }
        out.close();
        return out.toByteArray();
    }

    /**
     * Resets the object and then reads src to its end in 8192-byte chunks into the digest, so
     * verifySignature checks exactly the bytes streamed here.
     */
    public final synchronized boolean verify(InputStream src) throws GeneralSecurityException, IOException {
        ensurePkcs7Loaded();
        pkcs7.reset();
        MessageDigest md = getMessageDigest();
        byte[] buf = new byte[8192];
        int r;
        while ((r = src.read(buf)) >= 0) {
            md.update(buf, 0, r);
        }
        return pkcs7.verifySignature();
    }

    void applyProfile(OutputProfile profile) {
        super.applyProfile(profile);
    }

    /**
     * Certificates are matched by reference. The first match from index 1 onward is swapped with
     * index 0, so the signing certificate comes first. If it is not in the chain, an
     * IllegalStateException is thrown.
     */
    public X509Certificate[] getCertificates() throws CertificateException {
        if (pkcs7==null) {
            ensurePkcs7Loaded();
        }
        X509Certificate[] cert = pkcs7.getCertificateChain();
        X509Certificate ref = pkcs7.getSigningCertificate();
        for (int i=1;i<cert.length;i++) {
            if (cert[i]==ref) {
                cert[i] = cert[0];
                cert[0] = ref;
                break;
            }
        }
        if (cert[0]!=ref) {
            throw new IllegalStateException("Signing certificate not in list!");
        }
        return cert;
    }

    /**
     * These two names are the only ones getLayerAppearance builds. Any other name gives null.
     */
    public String[] getLayerNames() {
        return new String[] { "n0", "n2" };
    }

    public PDFCanvas getLayerAppearance(String name, PDFStyle style) {
        PDFCanvas layer = null;
        // The blank layer is a 100 by 100 canvas with a marker operator and a ProcSet resource.
        if (name.equals("n0")) { // blank
            layer = new PDFCanvas(100f, 100f);
            layer.writeOperator("% DSBlank\n");
            layer.getDictionary().getOrCreate("Resources").add("ProcSet");
            layer.flush();
        }
        else if (name.equals("n2")) {
            // The signer text is drawn on a copy of the custom canvas only when a text area was
            // set.
            layer = new PDFCanvas(customCanvas);
            if (customAppearanceRect!=null) {
                drawSignatureText(layer, customAppearanceRect[0], customAppearanceRect[1], customAppearanceRect[2], customAppearanceRect[3], style);
            }
            layer.flush();
        }
        return layer;
    }

    public void setCustomAppearance(PDFCanvas canvas, float x1, float y1, float x2, float y2) {
        if (canvas==null) throw new NullPointerException("Canvas may not be null");
        // A null canvas throws before any field changes. The canvas is flushed before it is
        // stored.
        canvas.flush();
        this.customCanvas = canvas;
        if (x1==x2 && y1==y2) {
            this.customAppearanceRect = null;
        }
        else {
            this.customAppearanceRect = new float[4];
            customAppearanceRect[0] = x1;
            customAppearanceRect[1] = y1;
            customAppearanceRect[2] = x2;
            customAppearanceRect[3] = y2;
        }
    }

    void setTimeStampUrl(URL url) {
        this.timeStampUrl = url;
    }

    public X509Certificate[] getTimeStampCertificates() throws GeneralSecurityException, IOException {
        ensurePkcs7Loaded();
        return pkcs7.getTimeStampCertificates();
    }

    /**
     * Uses the date inside the PKCS#7 object. It falls back to getDateValue when loading fails,
     * with the error printed, or when that date is null.
     */
    Calendar getSignatureDate() {
        Calendar cal = null;
        try {
            ensurePkcs7Loaded();
            cal = pkcs7.getSignatureDate();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (cal == null) {
            cal = getDateValue();
        }
        return cal;
    }

    /**
     * The corners are first ordered so that x1 <= x2 and y1 <= y2. If signerName is unset, it
     * comes from the first certificate of getCertificates, and any failure there leaves it null.
     */
    private void drawSignatureText(PDFCanvas canvas, float x1, float y1, float x2, float y2, PDFStyle style) {
        if (x1 > x2) { float f = x1; x1 = x2; x2 = f; }
        if (y1 > y2) { float f = y1; y1 = y2; y2 = f; }
        float width = x2-x1;
        float height= y2-y1;
        style.setTextAlign(1);
        if (this.signerName == null) {
            try {
                this.signerName = getCertificates()[0].getSubjectDN().getName();
            } catch (Exception e) {}
        }
        LayoutBox box = null;
        // Grow the font size until the text no longer fits, then step back one size
        for (int fs=0;fs < 12;fs++) {
            box = new LayoutBox(width * 0.9f);
            style.setFont(style.getFont(), fs);
            box.addText("Digitally Signed by " + this.signerName, style, Locale.getDefault());
            box.flush();
            if (box.getHeight() < height*0.9f)
                continue;
            box = new LayoutBox(width * 0.9f);
            style.setFont(style.getFont(), fs-1);
            box.addText("Digitally Signed by " + this.signerName, style, Locale.getDefault());
            break;
        }
        // The box sits 5% in from the left and top edges. With the default area (0,35)-(100,65),
        // the width is 100 and the height is 30, so text wraps at 90, must stay under 27, and
        // starts at (5, 63.5).
        canvas.drawLayoutBox(box, x1 + width*0.05f, y2 - height*0.05f);
    }

    String signerName;

    /**
     * Returns the CN of the first certificate, which getCertificates makes the signing one. It
     * falls back to the superclass name when loading fails or the chain is empty.
     */
    public String getDefaultName() {
        try {
            X509Certificate[] certs = getCertificates();
            if (certs!=null && certs.length>0) {
                return (String)PKCS7Object.parseSubject(certs[0].getSubjectX500Principal()).get("CN");
            }
        }
        catch (CertificateException cx) {
        }
        return super.getDefaultName();
    }


    // SUBCLASSES

    /**
     * <p>The Self-Sign handler signs documents with a self-signed certificate.</p>
     *
     * <p>Only self-signed certificates using the MD5withRSA signature algorithm, whose
     * issuer country is no longer than two letters, can be used with the SelfSignHandler.</p>
     */
    static class SelfSignHandler extends PKCS7SignatureHandler {
        public String getFilter() {
            return "Adobe.PPKLite";
        }

        public String getHashAlgorithm() {
            return "SHA1";
        }

        public String getSubFilter() {
            return "adbe.x509.rsa_sha1";
        }

        /**
         * These checks run after the superclass has already built the object and written SubFilter
         * and Cert. The certificate must have an issuer equal to its subject, must use MD5withRSA,
         * and must have an issuer country of at most two characters, or a missing country.
         */
        protected void prepareToSign(KeyStore keystore, String alias, char[] password) throws GeneralSecurityException {
            super.prepareToSign(keystore, alias, password);
            putNumericValue("R", 0x00010003);
            X509Certificate certificate = pkcs7.getCertificateChain()[0];
            if (certificate.getIssuerDN().equals(certificate.getSubjectDN())==false) {
                throw new CertificateException("Must use self-signed certificate with Self-Sign handler");
            }
            String algo = certificate.getSigAlgName();
            if (algo.equals("MD5withRSA")==false) {
                throw new CertificateException("Must use MD5withRSA certificate with Self-Sign handler, not " + algo);
            }
            String country = FormSignature.getIssuerField(certificate, "C");
            if (country!=null && country.length()>2) {
                throw new CertificateException("Country is longer than 2 letters - not allowed with Self-Sign handler");
            }
        }
    }


    /**
     * <p>The VeriSign handler signs documents using a VeriSign certificate.
     *
     * A warning is logged if the certificates can't be verified against the
     * default keystore.</p>
     */
    static class VeriSignHandler extends PKCS7SignatureHandler {

        protected VeriSignHandler() {
            // This text area is wider than the base handler's, running from (0,400) to (1000,700).
            setCustomAppearance(new PDFCanvas("logo.VeriSign", 1.0f), 0, 400, 1000, 700);
        }

        public String getFilter() {
            return "VeriSign.PPKVS";
        }

        public String getHashAlgorithm() {
            return "MD5";
        }

        public String getSubFilter() {
            return "adbe.pkcs7.detached";
        }

        /**
         * A non-null result from verifyCertificates, checked against the default keystore at the
         * signature date, only logs a warning. Signing still goes ahead.
         */
        protected void prepareToSign(KeyStore keystore, String alias, char[] password) throws GeneralSecurityException {
            super.prepareToSign(keystore, alias, password);
            putNumericValue("R", 0x00010001);
            if (FormSignature.verifyCertificates(getCertificates(), FormSignature.loadDefaultKeyStore(), null, getSignatureDate())!=null) {
                PDF.log.warning("SG1", "Certificate expired or not signed by VeriSign CA - PDF may be considered invalid");
            }
        }
    }
}
