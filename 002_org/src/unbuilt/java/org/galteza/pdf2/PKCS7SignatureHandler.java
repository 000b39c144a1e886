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
import java.util.Iterator;
import java.util.Locale;

/**
 * Abstract <code>SignatureHandler</code> that fills in signatures
 * using a PKCS#7 object. The concrete subclasses supply the Filter,
 * SubFilter and hash algorithm to use.
 */

public abstract class PKCS7SignatureHandler extends SignatureHandler {

    protected PKCS7Object pkcs7;
    String signerName;
   
    private PDFCanvas customCanvas;
    private float[] customRect;
    private URL timeStampUrl;
    private boolean ltvEnabled, revocationChecking;

    protected PKCS7SignatureHandler() {
        // Set a default custom appearance
        setCustomAppearance(new PDFCanvas("logo.Adobe", 1f), 0f, 35f, 100f, 65f);
    }
    
    void setLtvEnabled(boolean b) {
        ltvEnabled = b;
    }
    
    void setRevocationChecking(boolean b){
        revocationChecking = b;
    }
    
    /**
     * Return the algorithm used to digest this PKCS7 object.
     */
    protected abstract String getHashAlgorithm();

    /**
     * Return the SubFilter of this PKCS7 Object.
     */
    public abstract String getSubFilter();

    synchronized void createPkcs7() throws CertificateException {
        if (pkcs7 != null)
            return;
        String subfilter = getNameValue("SubFilter");
        if ("adbe.pkcs7.detached".equals(subfilter) || "adbe.pkcs7.sha1".equals(subfilter) || "ETSI.CAdES.detached".equals(subfilter)) {
            try {
                byte[] b = getStringValue("Contents");
                String debug = PDF.getPropertyManager().getProperty("debug.PKCS7");
                if (debug != null) {
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(debug + (++debugFileIndex));
                        fos.write(b);
                        fos.close();
                    } catch(Throwable t) {
                        t.printStackTrace();
                    } finally {
                        if (fos != null) try { fos.close(); } catch (IOException e) {}
                    }
                }
                pkcs7 = new PKCS7Object(b);
            } catch (Exception e) {
                // Probably an Invalid PKCS7 Object...
                CertificateException ce;
                if (e instanceof CertificateException) {
                    ce = (CertificateException)e;
                } else {
                    ce = new CertificateException("Invalid PKCS7 Object");
                    try {
                        ce.initCause(e);
                    } catch(Throwable t) {
                        ce = new CertificateException("Invalid PKCS7 object: " + e);
                    }
                }
                throw ce;
            }
        } else if ("adbe.x509.rsa_sha1".equals(subfilter)) {
            try {
                Collection certcol = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(getStringValue("Cert")));
                byte[] b = getStringValue("Contents");
                X509Certificate[] chain =new X509Certificate[certcol.size()];
                int ix = 0;
                for (Iterator iter = certcol.iterator() ; iter.hasNext() ;)
                    chain[ix++] = (X509Certificate)iter.next();
                pkcs7 = new PKCS7Object(chain, b);
            } catch (CertificateException e) {
                throw e;
            } catch (Exception e) {
                throw new CertificateException("Unable to recreate PKCS7 object: " + e);
            }
        } else {
            throw new CertificateException("Unknown PKCS#7 SubFilter \"" + subfilter + "\"");
        }
    }
    private static int debugFileIndex;

    /**
     * Prepare to sign. Subclasses should override this to put the correct strings
     * in the Signature Dict, but MUST call the superclass implementation.
     * This method is called internally, and does not need to be invoked by
     * application code.
     */
    @Override
    protected void prepareToSign(KeyStore keystore, String keyalias, char[] passphrase) throws GeneralSecurityException {
        super.prepareToSign(keystore, keyalias, passphrase);
        final String subfilter = getSubFilter();
        putNameValue("SubFilter", getSubFilter());
        putNameValue("Type", "Sig");

        int type;
        if ("adbe.pkcs7.sha1".equals(subfilter))
            type = 0;
        else if ("adbe.pkcs7.detached".equals(subfilter) || "ETSI.CAdES.detached".equals(subfilter))
            type = 1;
        else if ("adbe.x509.rsa_sha1".equals(subfilter))
            type = 2;
        else
            throw new IllegalArgumentException("Unknown subfilter \"" + subfilter + "\"");

        pkcs7 = new PKCS7Object(keystore, keyalias, passphrase, getHashAlgorithm(), type);

        if (timeStampUrl != null)
            pkcs7.setTimeStampUrl(timeStampUrl);
        pkcs7.setLtvEnabled(ltvEnabled);
        pkcs7.setRevocationChecking(revocationChecking);

        // If no name has been set, take it from the signing certificate
        if (getSignatureName() == null) {
            X509Certificate certificate = pkcs7.getSigningCertificate();
            setSignatureName((String)PKCS7Object.parseName(certificate.getSubjectX500Principal()).get("CN"));
        }
        signerName = pkcs7.getSigningCertificate().getSubjectDN().getName();
        if ("adbe.x509.rsa_sha1".equals(this.getSubFilter())) {
            try {
                X509Certificate[] certificate = pkcs7.getCertificates();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                for(int i=0;i<certificate.length;i++)
                    bos.write(certificate[i].getEncoded());
                bos.close();
                putStringValue("Cert", bos.toByteArray());
            } catch(IOException e) {
                throw PDFException.wrap(e);
            }
        }
        pkcs7.prepareDigest();
    }

    /**
     * Get the estimated size of the PKCS7 object.
     */ 
    @Override
    public int getEstimatedContentSize(int est) {
        int size = pkcs7.getEstimatedSize(est);
        return size;
    }

    /**
     * Return a MessageDigest that will be used to create the digest
     * to pass to the signing module
     */
    @Override
    public MessageDigest getMessageDigest() {
        return pkcs7.getDigest();
    }

    /**
     * Return a signature, which may be built up using the 
     * MessageDigest created by the getMessageDigest() method
     */
    @Override
    public byte[] sign() throws GeneralSecurityException, IOException {
        pkcs7.prepareSignature();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if ("adbe.x509.rsa_sha1".equals(this.getSubFilter())) {
            bos.write(pkcs7.getRawSignature());
        } else {
            pkcs7.writeTo(bos);
        }
        bos.close();
        return bos.toByteArray();
    }

    /**
     * Return true if the signature is valid.
     */
    @Override
    public final synchronized boolean verify(InputStream in) throws GeneralSecurityException, IOException {
        createPkcs7();
        pkcs7.prepareDigest();
        MessageDigest digest = getMessageDigest();
        int n;
        byte[] buf = new byte[8192];
        while (((n = in.read(buf)) >= 0)) 
            digest.update(buf, 0, n);
        return pkcs7.verifyDigest();
    }

    @Override
    void applyProfile(OutputProfile profile) {
        super.applyProfile(profile);
    }
    
    @Override
    void checkProfile(OutputProfile profile) {
        try {
            createPkcs7();
            if (pkcs7.getType() != 1) {
                // Be sure there is a signing certificate
                if (pkcs7.getSigningCertificate() == null)
                    profile.set(OutputProfile.Feature.SignaturePKCS7Invalid);
            }
            if("ETSI.CAdES.detached".equals(getNameValue("SubFilter")))
                profile.set(OutputProfile.Feature.SignaturePAdES);
        } catch (Exception e) {
            profile.set(OutputProfile.Feature.SignaturePKCS7Invalid);
        }
    }

    /**
     * Return the full chain of all the certificates in the PKCS#7 signature,
     * with the signing certificate first
     * @return An array of X509Certificate
     */
    public X509Certificate[] getCertificates() throws CertificateException {
        if (pkcs7 == null)
            createPkcs7();
        X509Certificate[] certificate = pkcs7.getCertificates();
        X509Certificate certificate0 = pkcs7.getSigningCertificate();
        for (int i = 1; i < certificate.length; i++) {
            if (certificate[i] == certificate0) {
                certificate[i] = certificate[0];
                certificate[0] = certificate0;
                break;
            }
        }
        if (certificate[0] != certificate0)
            throw new IllegalStateException("Signing certificate not in list!");
        return certificate;
    }

    @Override
    public String[] getLayerNames() {
        return new String[]{"n0","n2"};
    }

    @Override
    public PDFCanvas getLayerAppearance(String layer, PDFStyle style) {
        PDFCanvas canvas = null;
        if (layer.equals("n0")) {
            // Return a blank canvas
            canvas = new PDFCanvas(100f, 100f);
            canvas.writeRaw("% DSBlank\n");
            canvas.getDictionary("Resources").ensureEntry("ProcSet");
            canvas.flush();

        } else if (layer.equals("n2")) {
            canvas = new PDFCanvas(customCanvas);
            if (customRect != null)
                drawSignText(canvas, customRect[0], customRect[1], customRect[2], customRect[3], style);
            canvas.flush();
        }
        return canvas;
    }

    /**
     * Set the custom appearance. This draws the canvas as the background of the
     * signature, then writes "Digitally Signed by" and the signer name
     * in the specified rectangle over the top of it.
     * @param canvas the PDFCanvas to draw as the background of the signature
     * @param x1 the left edge to draw from, in bottom-left coordinates
     * @param y1 the bottom edge to draw from, in bottom-left coordinates
     * @param x2 the right edge to draw to, in bottom-left coordinates
     * @param y2 the top edge to draw to, in bottom-left coordinates
     * @throws NullPointerException if canvas is null
     */
    public void setCustomAppearance(PDFCanvas canvas, float x1, float y1, float x2, float y2) {
        if (canvas == null)
            throw new NullPointerException("Canvas may not be null");
        canvas.flush();
        customCanvas = canvas;
        if (x1 == x2 && y1 == y2) {
            customRect = null;
        } else {
            customRect = new float[4];
            customRect[0] = x1;
            customRect[1] = y1;
            customRect[2] = x2;
            customRect[3] = y2;
        }
    }

    /**
     * Set the timestamp URL, if there is one.
     * @see PKCS7Object#setTimeStampUrl
     */
    void setTimeStampUrl(URL url) {
        this.timeStampUrl = url;
    }

    /**
     * Gets the timestamp certificates.
     */
    public X509Certificate[] getTimeStampCertificates() throws GeneralSecurityException, IOException {
        createPkcs7();
        return pkcs7.getTimeStampCertificates();
    }

    @Override
    Calendar getSignDate() {
        Calendar cal = null;
        try {
            createPkcs7();
            cal = pkcs7.getTimeStamp();
        } catch(Exception e) {
        }
        if (cal == null)
            cal = getDefaultSignDate();
        return cal;
    }

    // Write "Digitally Signed by .." in the largest font size that fits the rectangle
    private void drawSignText(PDFCanvas canvas, float x1, float y1, float x2, float y2, PDFStyle style) {
        if (x1 > x2) {
            float f = x2;
            x2 = x1;
            x1 = f;
        }
        if (y1 > y2) {
            float f = y2;
            y2 = y1;
            y1 = f;
        }
        float w = x2 - x1;
        float h = y2 - y1;
        style.setTextAlign(1);
        if (signerName == null) {
            try {
                signerName = getCertificates()[0].getSubjectDN().getName();
            } catch (Exception e) {}
        }
        LayoutBox text = null;
        Locale locale = Locale.getDefault();
        for (int size=0 ; size<12 ; size++) {
            text = new LayoutBox(w * .9f);
            style.setFont(style.getFont(), size);
            text.addText("Digitally Signed by " + signerName, style, locale);
            text.flush();
            if (text.getHeight() >= h * 0.9f) {
                text = new LayoutBox(w * .9f);
                style.setFont(style.getFont(), size-1);
                text.addText("Digitally Signed by " + signerName, style, locale);
                break;
            }
        }
        canvas.drawLayoutBox(text, x1 + w * .05f, y2 - h * .05f);
    }

    /**
     * If there is a certificate, then use the Common Name of the first one.
     */
    @Override
    public String getDefaultName() {
        try {
            X509Certificate[] certs = getCertificates();
            if (certs != null && certs.length > 0)
                return (String)PKCS7Object.parseName(certs[0].getSubjectX500Principal()).get("CN");
        } catch (CertificateException e) {
        }
        return super.getDefaultName();
    }

    /**
     * A PKCS7SignatureHandler for the "Adobe.PPKLite" filter, signing
     * with a self-signed certificate.
     */
    static class SelfSignHandler extends PKCS7SignatureHandler {

        /**
         * Return "Adobe.PPKLite"
         */
        @Override
        public String getFilter() {
            return "Adobe.PPKLite";
        }

        /**
         * Return "SHA1"
         */
        @Override
        public String getHashAlgorithm() { 
            return "SHA1";
        }

        /**
         * Return "adbe.x509.rsa_sha1"
         */
        @Override
        public String getSubFilter() {
            return "adbe.x509.rsa_sha1";
        }

        /**
         * Check the certificate meets the Self-Sign handler's requirements
         */
        @Override
        protected void prepareToSign(KeyStore keystore, String keyalias, char[] passphrase) throws GeneralSecurityException {
            super.prepareToSign(keystore, keyalias, passphrase);
            putNumericValue("R", 65539f);
            // Additional limitations. The certificate used must be
            //  i)  self-signed 
            //  ii) be signed by the MD5withRSA algorithm
            //  iii) not contain a Country field longer than 2 characters
            X509Certificate cert = pkcs7.getCertificates()[0];
            if (!cert.getIssuerDN().equals(cert.getSubjectDN()))
                throw new CertificateException("Must use self-signed certificate with Self-Sign handler");
            if (!cert.getSigAlgName().equals("MD5withRSA"))
                throw new CertificateException("Must use MD5withRSA certificate with Self-Sign handler, not " + cert.getSigAlgName());
            String country = FormSignature.getIssuerField(cert, "C");
            if (country != null && country.length() > 2)
                throw new CertificateException("Country is longer than 2 letters - not allowed with Self-Sign handler");
        }

    }

    /**
     * A PKCS7SignatureHandler for the "VeriSign.PPKVS" filter, which warns
     * if the certificates don't verify against the default keystore.
     */
    static class VeriSignHandler extends PKCS7SignatureHandler {
        protected VeriSignHandler() {
            setCustomAppearance(new PDFCanvas("logo.VeriSign", 1f), 0f, 400f, 1000f, 700f);
        }

        /**
         * Return "VeriSign.PPKVS"
         */
        @Override
        public String getFilter() {
            return "VeriSign.PPKVS";
        }

        /**
         * Return "MD5"
         */
        @Override
        public String getHashAlgorithm() { 
            return "MD5";
        }

        /**
         * Return "adbe.pkcs7.detached"
         */
        @Override
        public String getSubFilter() {
            return "adbe.pkcs7.detached";
        }

        /**
         * Logs a warning if the certificates can't be verified against the default keystore
         */
        @Override
        protected void prepareToSign(KeyStore keystore, String keyalias, char[] passphrase) throws GeneralSecurityException {
            super.prepareToSign(keystore, keyalias, passphrase);
            putNumericValue("R", 65537f);
            X509Certificate[] certs = getCertificates();
            KeyStore cakeystore = FormSignature.loadDefaultKeyStore();
            Object e = FormSignature.verifyCertificates(certs, cakeystore, null, getSignDate());
            if (e != null)
                PDF.logger.warning("SG1", "Certificate expired or not signed by VeriSign CA - PDF may be considered invalid");
        }
    }
}
