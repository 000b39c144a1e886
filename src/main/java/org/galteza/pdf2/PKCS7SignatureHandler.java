/*
 * Builds and checks PKCS#7 and X.509 signatures for a signature dictionary through a
 * Pkcs7Signature held in pkcs7. When signing, prepareToSign() picks the signature type from the
 * SubFilter, creates pkcs7, names the signer and stores the Cert chain where needed; the caller
 * then feeds the document into getMessageDigest() and calls sign() to get the Contents bytes. When
 * verifying, loadPkcs7() rebuilds pkcs7 from Contents (and Cert) on first use, and verify()
 * digests the input. getLayerAppearance() draws the blank layer and the layer with the custom
 * canvas and signer text; subclasses fix the filter, hash and subfilter.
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

public abstract class PKCS7SignatureHandler extends SignatureHandler
{
    /**
     * Subject DN of the signing certificate, set by prepareToSign or filled lazily by
     * drawSignatureText.
     */
    String signerName;

    /**
     * Create a new PKCS7SignatureHandler
     */
    protected PKCS7SignatureHandler()
    {
        // Default appearance: a named canvas with signer text in the box from (0,35) to (100,65).
        setCustomAppearance(new PDFCanvas("logo.Adobe",1f),0,35,100,65);
    }

    /**
     * Null until prepareToSign or loadPkcs7; the verify and certificate getters load it on demand.
     */
    private Pkcs7Signature pkcs7;

    /**
     * Return the <code>Pkcs7Signature</code> for this object - may be <code>null</code>
     */
    Pkcs7Signature getPkcs7()
    {
        return pkcs7;
    }
    
    /**
     * Return the name of the message digest algorithm that will be used when
     * signing this document.
     *
     * @return the name of the algorithm used by this object to digest
     *    the document
     */
    protected abstract String getHashAlgorithm();

    /**
     * Return the SubFilter used by this handler, which determines the
     * format of the signature.
     */
    protected abstract String getSubFilter();
    
    final void loadPkcs7() throws CertificateException
    {
        String subfilter = getNameValue("SubFilter");
        if ("adbe.pkcs7.detached".equals(subfilter) || "adbe.pkcs7.sha1".equals(subfilter)) {
            try {
                byte[] signature = getStringValue("Contents");
                // With the PKCS7 property set, the raw Contents are written to the file named by
                // debug.PKCS7 plus a counter; any failure writing it is ignored.
                if (PDF.hasProperty("PKCS7")) {
                    String debugfile = PDF.getPropertyManager().getProperty("debug.PKCS7");
                    try {
                        FileOutputStream fos = new FileOutputStream(debugfile+(++debugFileCounter));
                        fos.write(signature);
                        fos.close();
                    } catch (Throwable t) {}
                }
                pkcs7 = new Pkcs7Signature(signature);
            } catch (Exception e) {
                // A CertificateException passes through; anything else is wrapped with its cause,
                // or with the message alone if initCause fails.
                if (e instanceof CertificateException) throw (CertificateException)e;
                CertificateException ce =  new CertificateException("Invalid PKCS7 Object");
                try {
                    ce.initCause(e);
                } catch (Throwable t) {
                    ce = new CertificateException("Invalid PKCS7 object: "+e);
                }
                throw ce;
            }
        } else if ("adbe.x509.rsa_sha1".equals(subfilter)) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // Cert holds the encodings of all certificates back to back, as prepareToSign
                // writes them, and generateCertificates reads every one.
                Collection c = cf.generateCertificates(new ByteArrayInputStream(getStringValue("Cert")));
                byte[] signature = getStringValue("Contents");
                X509Certificate[] certa = (X509Certificate[])c.toArray(new X509Certificate[0]);
                pkcs7 = new Pkcs7Signature(certa, signature);
            } catch (CertificateException e) {
                throw e;
            } catch (Exception e) {
                throw new CertificateException("Unable to recreate PKCS7 object: "+e);
            }
        } else {
            throw new CertificateException("Unknown PKCS#7 SubFilter \""+subfilter+"\"");
        }
    }

    /**
     * Shared by every handler, so successive debug dumps get suffixes 1, 2, 3 and so on.
     */
    private static int debugFileCounter = 0;
    
    /**
     * Initialise for signing.
     */
    protected void prepareToSign(KeyStore keystore, String alias, char[] password) throws GeneralSecurityException
    {
        // The parent's preparation runs first; only then are the SubFilter and signature object
        // set up.
        super.prepareToSign(keystore, alias, password);
        String subfilter = getSubFilter();
        putNameValue("SubFilter", getSubFilter());
        int type;
        // The subfilter selects the type passed to Pkcs7Signature: 0, 1 or 2; anything else is
        // rejected before a signature object exists.
        if ("adbe.pkcs7.sha1".equals(subfilter)) {
            type = 0;
        } else if ("adbe.pkcs7.detached".equals(subfilter)) {
            type = 1;
        } else if ("adbe.x509.rsa_sha1".equals(subfilter)) {
            type = 2;
        } else {
            throw new IllegalArgumentException("Unknown subfilter \""+subfilter+"\"");
        }
        pkcs7 = new Pkcs7Signature(keystore, alias, password, getHashAlgorithm(), type);
        pkcs7.setTimestampUrl(timeStampUrl);
        // Without an explicit name, the signer's CN becomes the name.
        if (getName() == null) {
            X509Certificate cert = pkcs7.getSigningCertificate();
            setName(Pkcs7Signature.getSubjectAttribute(cert, "CN"));
        }
        signerName = pkcs7.getSigningCertificate().getSubjectDN().getName();
        if ("adbe.x509.rsa_sha1".equals(getSubFilter())) {
            // Store the encoded certificate chain in the "Cert" entry
            try {
                X509Certificate[] certa = pkcs7.getCertificates();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Certificates are concatenated in the order pkcs7 returns them, which is the form
                // loadPkcs7 reads back.
                for (int i = 0; i < certa.length; i++) {
                    baos.write(certa[i].getEncoded());
                }
                baos.close();
                putStringValue("Cert", baos.toByteArray());
            } catch (IOException e) {
                throw PDFObject.wrapException(e);
            }
        }
        // initSignature comes last, after every entry is written, so the digest the caller fills
        // starts empty.
        pkcs7.initSignature();
    }

    /**
     * Get the <code>MessageDigest</code> that will be applied to the document.
     * @return the digest
     */
    public MessageDigest getMessageDigest()
    {
        // Needs pkcs7, so prepareToSign, loadPkcs7 or a method that loads it must come first.
        return pkcs7.getMessageDigest();
    }

    /**
     * Sign the document, and return the signed contents.
     * @return the signed contents
     * @exception GeneralSecurityException if any security error occurs during signing
     * @exception IOException if an I/O error occurs
     */
    public byte[] sign() throws GeneralSecurityException, IOException
    {
        pkcs7.sign();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The X.509 subfilter stores only the raw signature as an ASN.1 string; the PKCS#7
        // subfilters store the whole encoded object.
        if ("adbe.x509.rsa_sha1".equals(getSubFilter())) {
            // Write the raw signature
            org.galteza.util.asn1.ASN1OutputStream dout = new org.galteza.util.asn1.ASN1OutputStream(baos);
            dout.write(new org.galteza.util.asn1.ASN1String(pkcs7.getSignature()));
            dout.close();
            // Pad with three zero bytes
            baos.write(0); baos.write(0); baos.write(0);
        } else {
            pkcs7.writeTo(baos);
        }
        baos.close();
        return baos.toByteArray();
    }
    
    /**
     * Verify input against signature.
     */
    public final boolean verify(InputStream input) throws GeneralSecurityException, IOException
    {
        if (pkcs7 == null) {
            loadPkcs7();
        }
        // The digest is re-initialised so repeated verifications start clean.
        pkcs7.initSignature();
        MessageDigest md = getMessageDigest();
        byte[] buf = new byte[8192];
        int count = 0;
        // The whole stream is read in 8192-byte chunks until end of stream; it is not closed here.
        while ( (count = input.read(buf)) >= 0) {
            md.update(buf,0,count);
        }
        return pkcs7.verify();
    }

    void applyOutputProfile(OutputProfile profile)
    {
        super.applyOutputProfile(profile);
    }

    /**
     * Determine the <code>Certificates</code> associated
     * with this signature, with the signing certificate first.
     *
     * @return the certificates used to sign the document.
     * @exception CertificateException if an error occurs extracting the information.
     */
    public X509Certificate[] getCertificates() throws CertificateException
    {
        if (pkcs7 == null) {
            loadPkcs7();
        }
        X509Certificate[] certs = pkcs7.getCertificates();
        X509Certificate sig = pkcs7.getSigningCertificate();
        // The signing certificate is found by identity and swapped to index 0: [A, B, S] becomes
        // [S, B, A].
        for (int i=1;i<certs.length;i++) {
            if (certs[i] ==  sig) {
                certs[i] = certs[0];
                certs[0] = sig;
                break;
            }
        }
        // Also catches a signing certificate absent from the list, unless it was already first.
        if (certs[0] != sig) {
            throw new IllegalStateException("Signing certificate not in list!");
        }
        return certs;
    }

    /**
     * Return the names of the appearance layers created by this handler.
     */
    public String[] getLayerNames()
    {
        return new String[] { "n0", "n2" };
    }
    public PDFCanvas getLayerAppearance(String layername, PDFStyle style)
    {
        PDFCanvas canvas = null;
        // Layer n0 is a fixed 100x100 blank with a marker comment and no ProcSet resource; n2
        // copies the custom canvas and adds signer text when a rectangle is set; other names give
        // null.
        if (layername.equals("n0")) {
            canvas = new PDFCanvas(100f,100f);
            canvas.writeString("% DSBlank\n");
            canvas.getDict().getDictionary("Resources").remove("ProcSet");
            canvas.flush();
        } else if (layername.equals("n2")) {
            canvas = new PDFCanvas(appearanceCanvas);
            if (appearanceRect != null) {
                drawSignatureText(canvas, appearanceRect[0], appearanceRect[1], appearanceRect[2], appearanceRect[3], style);
            }
            canvas.flush();
        }
        return canvas;
    }

    private PDFCanvas appearanceCanvas;
    private float[] appearanceRect;
    public void setCustomAppearance(PDFCanvas canvas, float x1, float y1, float x2, float y2)
    {
        if (canvas == null) {
            throw new NullPointerException("Canvas may not be null");
        }
        // The canvas is flushed before it is stored, so later copies for n2 start from its
        // finished content.
        canvas.flush();
        this.appearanceCanvas = canvas;
        // Only two identical corners mean no text box; a zero-width or zero-height box is still
        // kept.
        if (x1 == x2 && y1 == y2) {
            this.appearanceRect = null;
        } else {
            this.appearanceRect = new float[] { x1, y1, x2, y2 };
        }
    }
    
    private URL timeStampUrl;
    
    /**
     * Set the URL of the service used to timestamp signatures
     */
    void setTimeStampUrl(URL timeStampUrl)
    {
        this.timeStampUrl = timeStampUrl;
    }
    
    /**
     * Return the certificates in the timestamp of a signature.
     */
    public X509Certificate[] getTimeStampCertificates() throws GeneralSecurityException, IOException
    {
        if (pkcs7 == null) {
            loadPkcs7();
        }
        return pkcs7.getTimestampCertificates();
    }
    
    Calendar getSignatureDate() {
        Calendar cal = null;
        try {
            // Any failure, including pkcs7 not yet existing, falls back to the parent's date.
            cal = pkcs7.getTimestampTime();
        } catch (Exception e) {}
        if (cal == null) {
            cal = super.getSignatureDate();
        }
        return cal;
    }

    private void drawSignatureText(PDFCanvas canvas, float x1, float y1, float x2, float y2, PDFStyle style)
    {
        // Corners are normalised so w and h are never negative.
        if (x1 > x2) {
            float x = x1;
            x1 = x2;
            x2 = x;
        }
        if (y1 > y2) {
            float y = y1;
            y1 = y2;
            y2 = y;
        }
        float w = x2 - x1;
        float h = y2 - y1;
        style.setTextAlign(1);
        // If prepareToSign never ran, the name comes from the first certificate; failures leave it
        // null.
        if (signerName == null) {
            try {
                signerName = getCertificates()[0].getSubjectDN().getName();
            } catch (Exception e) {}
        }
        LayoutBox box = null;
        // Grow the font until the text no longer fits, then step back one size
        for (int size=0;size<=11;size++) {
            box = new LayoutBox(w*0.9f);
            style.setFont(style.getFont(), size);
            box.addText("Digitally Signed by "+signerName, style, Locale.getDefault());
            box.flush();
            if (box.getHeight() >= h*0.9f) {
                box = new LayoutBox(w*0.9f);
                style.setFont(style.getFont(), size-1);
                box.addText("Digitally Signed by "+signerName, style, Locale.getDefault());
                break;
            }
        }
        // The box sits 5% in from the left and top edges: the default box puts it at (5, 63.5).
        canvas.drawLayoutBox(box, x1+w*0.05f, y2-h*0.05f);

    }

    /**
     * Returns the name of the signer/signing authority
     */
    public String getDefaultName()
    {
        // Uses the CN of the signing certificate; a CertificateException or an empty list falls
        // back to the parent's name.
        try {
            X509Certificate cert[] = getCertificates();
            if (cert != null && cert.length > 0) {
                return Pkcs7Signature.getSubjectAttribute(cert[0], "CN");
            }
        } catch (CertificateException e) {}
        return super.getDefaultName();
    }

    /**
     * Signature info for Self-Signed (Adobe PPKLite) certificates
     */
    static class SelfSignSignatureHandler extends PKCS7SignatureHandler
    {
        public String getFilter()
        {
            return "Adobe.PPKLite";
        }

        public String getHashAlgorithm()
        {
            return "SHA1";
        }

        public String getSubFilter()
        {
            return "adbe.x509.rsa_sha1";
        }

        protected void prepareToSign(KeyStore keystore, String alias, char[] password)
            throws GeneralSecurityException
        {
            super.prepareToSign(keystore, alias, password);
            // R and the SubFilter are already set before the certificate checks run, so a rejected
            // certificate leaves them written.
            putNumericValue("R", 65539f);
            X509Certificate cert = getPkcs7().getCertificates()[0];
            // The certificate must be self-signed, signed MD5withRSA and, if it has a country, the
            // country must be at most two letters.
            if (!cert.getIssuerDN().equals(cert.getSubjectDN())) {
                throw new CertificateException("Must use self-signed certificate with Self-Sign handler");
            }
            if (!cert.getSigAlgName().equals("MD5withRSA")) {
                throw new CertificateException("Must use MD5withRSA certificate with Self-Sign handler, not "+cert.getSigAlgName());
            }
            String country = FormSignature.getIssuerField(cert, "C");
            if (country != null && country.length() > 2) {
                throw new CertificateException("Country is longer than 2 letters - not allowed with Self-Sign handler");
            }
        }
    }
        
    /**
     * Signature info for VeriSign certificates
     */
    static class VeriSignSignatureHandler extends PKCS7SignatureHandler
    {
        protected VeriSignSignatureHandler()
        {
            // VeriSign layout: a named canvas with signer text from (0,400) to (1000,700).
            setCustomAppearance(new PDFCanvas("logo.VeriSign",1f),0,400,1000,700);
        }
        
        public String getFilter()
        {
            return "VeriSign.PPKVS";
        }
        public String getHashAlgorithm()
        {
            return "MD5";
        }
        public String getSubFilter()
        {
            return "adbe.pkcs7.detached";
        }

        protected
        void prepareToSign(KeyStore keystore, String alias, char[] password) throws GeneralSecurityException
        {
            super.prepareToSign(keystore, alias, password);
            putNumericValue("R", 65537f);

            // Failed verification only reports a warning; signing continues.
            if (FormSignature.verifyCertificates(getCertificates(), FormSignature.loadDefaultKeyStore(), null, getSignatureDate()) != null) {
                PDF.reportWarning("SG1", "Certificate expired or not signed by VeriSign CA - PDF may be considered invalid");
            }
        }
    }
}
