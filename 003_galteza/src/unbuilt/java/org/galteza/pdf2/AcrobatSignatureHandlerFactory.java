package org.galteza.pdf2;

import java.net.URL;
import java.security.Provider;

/**
 * <p>A <tt>SignatureHandlerFactory</tt> which creates PKCS#7 signature handlers compatible
 * with Acrobat. The filter, sub-filter, digest algorithm and other settings made on this
 * factory are applied to every handler it creates.</p>
 */
public class AcrobatSignatureHandlerFactory implements SignatureHandlerFactory {
    private URL timeStampServer;
    private Provider provider;
    private String digestAlgorithm, filter, subFilter;
    private PDFCanvas customAppearance;
    private float appearanceX, appearanceY, appearanceWidth, appearanceHeight;
    private int contentSize;
    private boolean validateCertificates, useSigningCertificateAttribute;

    /** Create a new factory */
    public AcrobatSignatureHandlerFactory() {
        // Defaults are a SHA256 digest, the adbe.pkcs7.detached sub-filter and the
        // signing-certificate attribute on. A later setPAdES or setSha1SubFilter call replaces the
        // sub-filter, and whichever runs last wins.
        setDigestAlgorithm("SHA256");
        setSha1SubFilter(false);
        setUseSigningCertificateAttribute(true);
        filter = "Adobe.PPKLite";
    }

    /**
     * Set the digest algorithm to be used in the signature. This will default to SHA256.
     */
    public void setDigestAlgorithm(String algorithm) {
        digestAlgorithm = algorithm;
    }

    /** Set the signer to use an SHA1 subfilter instead of the PKCS7 subfilter. */
    void setSha1SubFilter(boolean useSha1) {
        subFilter = useSha1 ? "adbe.pkcs7.sha1" : "adbe.pkcs7.detached";
    }

    /**
     * Set the URL of a time-stamp server to use when generating signatures. Defaults to null (no
     * time stamp server)
     *
     * @param u the timestamp server as an URL
     */
    public void setTimeStampServer(URL u) {
        timeStampServer = u;
    }

    /**
     * Set whether certificates used to sign PDFs should be validated every time a document is
     * signed. Defaults to false.
     * 
     * @param validate true if certificates should be validated
     */
    public void setValidateCertificatesOnSigning(boolean validate) {
        validateCertificates = validate;
    }

    /** 
     * Set whether the signing-certificate attribute should be added to signatures.
     * True by default
     */
    public void setUseSigningCertificateAttribute(boolean use) {
        useSigningCertificateAttribute = use;
    }

    /**
     * Set a custom appearance for the signature field. The canvas should be "framed" within the
     * rectangle given by the x/y/w/h parameters.
     */
    public void setCustomAppearance(PDFCanvas canvas, float x, float y, float w, float h) {
        customAppearance = canvas;
        appearanceX = x;
        appearanceY = y;
        appearanceWidth = w;
        appearanceHeight = h;
    }

    /**
     * Set the size (in bytes) of the signature block in the PDF.
     */
    public void setContentSize(int s) {
        contentSize = s;
    }

    /**
     * Set whether the signature should conform to the PDF Advanced Electronic Signatures (PAdES)
     * standard. When set, the "ETSI.CAdES.detached" sub-filter is used and the
     * signing-certificate attribute is turned on; otherwise the "adbe.pkcs7.detached"
     * sub-filter is used.
     */
    public void setPAdES(boolean pades) {
        // Turning PAdES off leaves useSigningCertificateAttribute as it was; only turning it on
        // forces it to true. The filter is Adobe.PPKLite either way.
        if (pades) {
            filter = "Adobe.PPKLite";
            subFilter = "ETSI.CAdES.detached";
            useSigningCertificateAttribute = true;
        } else {
            filter = "Adobe.PPKLite";
            subFilter = "adbe.pkcs7.detached";
        }
    }
    
    
    /**
     * Set the security provider returned by the signature handlers created by this factory.
     */
    public void setProvider(Provider p) {
        this.provider = p;
    }

    public SignatureHandler getHandler() {
        // Digest, filter and sub-filter are copied here, so later changes to the factory don't
        // reach handlers already created. The provider is different: it is read from the factory
        // on every call.
        final String algo = digestAlgorithm;
        final String myfilter = filter;
        final String mysubfilter = subFilter;
        PKCS7SignatureHandler h = new PKCS7SignatureHandler() {
            @Override
            public String getFilter() {
                // A filter set on the handler itself takes precedence, and the factory value is
                // used only when that is null.
                String filter = super.getFilter();
                return filter == null ? myfilter : filter;
            }
            @Override
            public String getHashAlgorithm() {
                String algor = super.getHashAlgorithm();
                return algor == null ? algo : algor;
            }
            @Override
            public String getSubFilter() {
                // A SubFilter name stored on the handler wins over the factory's sub-filter.
                String algor = getNameValue("SubFilter");
                return algor == null ? mysubfilter : algor; 
            }
	    @Override
	    public Provider getProvider() {
		return AcrobatSignatureHandlerFactory.this.provider;
	    }
        };
        // These settings are also copied at creation time, so later factory changes don't affect
        // this handler.
        h.setTimeStampServer(timeStampServer);
        h.setContentSize(contentSize);
        // Without a custom appearance the handler keeps its own default.
        if (customAppearance!=null)
            h.setCustomAppearance(customAppearance, appearanceX, appearanceY, appearanceWidth, appearanceHeight);
        h.setValidateCertificates(validateCertificates);
        h.setUseSigningCertificateAttribute(useSigningCertificateAttribute);
        return h;
    }
}
