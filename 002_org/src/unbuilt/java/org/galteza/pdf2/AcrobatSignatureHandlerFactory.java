package org.galteza.pdf2;

import java.net.URL;

/**
 * <p>A factory creating PKCS#7 signature handlers with Acrobat-style
 * filter and subfilter settings.</p>
 */
public class AcrobatSignatureHandlerFactory implements SignatureHandlerFactory {
    private URL timeStampServer;
    private String digestAlgorithm;
    private String filter;
    private String subFilter;
    private PDFCanvas customAppearance;
    private float appearanceX, appearanceY, appearanceWidth, appearanceHeight;
    private int contentSize;
    private boolean validateCertificatesOnSigning;
    private boolean useSigningCertificateAttribute;

    /**
     * Create a new handler factory (default is to use SHA-1 signatures)
     */
    public AcrobatSignatureHandlerFactory() {
        // These defaults match the state left by setPAdES(false), except that the
        // signing-certificate attribute is switched on.
        setDigestAlgorithm("SHA1");
        setSha1SubFilter(false);
        setUseSigningCertificateAttribute(true);
        filter = "Adobe.PPKMS";
    }
    
    /**
     * Set the digest algorithm to use on all signature fields (by default,
     * "SHA1" is used).
     */
    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    /**
     * Switch between using the adbe.pkcs7.sha1 and adbe.pkcs7.detached
     * subfilters. By default, adbe.pkcs7.detached is used.
     */
    void setSha1SubFilter(boolean sha1) {
        // Package-private. Calling this after setPAdES(true) replaces the ETSI.CAdES.detached
        // subfilter while keeping the Adobe.PPKLite filter.
        this.subFilter = sha1 ? "adbe.pkcs7.sha1" : "adbe.pkcs7.detached";
    }

    /**
     * Set the time-stamp server to be used.
     */
    public void setTimeStampServer(URL url) {
        this.timeStampServer = url;
    }
        
    /**
     * Set whether certificates are validated when signing.
     */
    public void setValidateCertificatesOnSigning(boolean b) {
        this.validateCertificatesOnSigning = b;
    }

    /**
     * Set whether to use the signing-certificate attribute.
     */
    public void setUseSigningCertificateAttribute(boolean b) {
        this.useSigningCertificateAttribute = b;
    }

    /**
     * Set the signature appearance to be used.
     */
    public void setCustomAppearance(PDFCanvas appearance, float x, float y, float width, float height) {
        // The position and size are stored without any check. They are used only when the
        // appearance is not null.
        this.customAppearance = appearance;
        this.appearanceX = x; this.appearanceY = y;        
        this.appearanceWidth = width; this.appearanceHeight = height;
    }
    
    /**
     * Set the expected content signing signature size.
     */
    public void setContentSize(int contentSize) {
        // If this is never called, the value passed to each handler is 0.
        this.contentSize = contentSize;
    }
    
    /**
     * When set to <code>true</code>, this handler will produce PAdES signatures;
     * that is it will generate signatures with filter "Adobe.PPKLite", subfilter
     * "ETSI.CAdES.detached", and the use of the signing-certificate attribute is
     * forced on. When set to <code>false</code>, filter "Adobe.PPKMS" and subfilter
     * "adbe.pkcs7.detached" are used.
     */
    public void setPAdES(boolean b) {
        // setPAdES(false) does not reset useSigningCertificateAttribute, so it stays true after an
        // earlier setPAdES(true).
        if (b) {
            filter = "Adobe.PPKLite";
            subFilter = "ETSI.CAdES.detached";
            useSigningCertificateAttribute = true;
        } else {
            filter = "Adobe.PPKMS";
            subFilter = "adbe.pkcs7.detached";
        }
    }
    
    /**
     * The method that creates the handler.
     */
    public SignatureHandler getHandler() {
        // Digest, filter and subfilter are captured when the handler is created, so later setter
        // calls do not change handlers already returned.
        final String hashAlgorithm = digestAlgorithm;
        final String filterName = filter;
        final String subFilterName = subFilter;
        PKCS7SignatureHandler result = new PKCS7SignatureHandler() {
            @Override public String getFilter() { return filterName; }
            @Override public String getHashAlgorithm() { return hashAlgorithm; }
            @Override public String getSubFilter() { return subFilterName; }
        };
        result.a(timeStampServer);
        result.a(contentSize);
        // With no custom appearance, setCustomAppearance is never called on the handler.
        if (customAppearance != null) {
            result.setCustomAppearance(customAppearance, appearanceX, appearanceY, appearanceWidth, appearanceHeight);
        }
        result.a(validateCertificatesOnSigning);
        result.b(useSigningCertificateAttribute);
        return result;
    }
}
