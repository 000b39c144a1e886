package org.galteza.pdf2;

import java.net.URL;

/**
 * <p>An implementation of a {@link org.galteza.pdf2.SignatureHandlerFactory}
 * that creates concrete <tt>SignatureHandler</tt>s that use the Adobe.PPKMS
 * filter to sign documents.</p>
 */
public class AcrobatSignatureHandlerFactory implements SignatureHandlerFactory {

    private URL timeStampServer;
    private String digestAlgorithm;
    private String subFilter;
    
    private PDFCanvas customAppearance;
    private float appearanceX, appearanceY, appearanceWidth, appearanceHeight;
    private int contentSize; 
    
    /**
     * Create a new <tt>AcrobatSignatureHandlerFactory</tt>.
     * By default the digest algorithm is <blockquote>SHA1</blockquote>.
     */
    public AcrobatSignatureHandlerFactory() {
        setDigestAlgorithm("SHA1");
        // setSha1SubFilter is package-private, so a factory built through the public API always
        // uses adbe.pkcs7.detached.
        setSha1SubFilter(false);
    }
    
    /**
     * Set the appropriate digest algorithm for use with this <tt>SignatureHandlerFactory</tt>.
     */
    public void setDigestAlgorithm(String s) {
        digestAlgorithm = s;
    }

    /**
     * Set the subfilter to be used in this <tt>SignatureHandlerFactory</tt>,
     * which defaults to <blockquote>adbe.pkcs7.detached</blockquote>.
     * If [sha1] is true, then <blockquote>adbe.pkcs7.sha1</blockquote> is used
     * instead.
     */
    void setSha1SubFilter(boolean sha1) {
        subFilter = sha1 ? "adbe.pkcs7.sha1" : "adbe.pkcs7.detached";
    }
    
    /**
     * Provide a timestamp server to be used for all signatures.
     */
    public void setTimeStampServer(URL url) {
        timeStampServer = url;
    }

    /**
     * Set a custom appearance for the signature widget in this factory.
     * @param appearance the appearance, as a <tt>PDFCanvas</tt>
     * @param x the width offset of the appearance within the canvas
     * @param y the height offset of the appearance whithin the canvas
     * @param width the width of the appearance whithin the canvas, or 0
     * @param height the height of the appearance whithin the canvas, or 0
     */
    public void setCustomAppearance(PDFCanvas appearance, float x, float y, float width, float height) {
        this.customAppearance = appearance;
        appearanceX = x;
        appearanceY = y;
        appearanceWidth = width;
        appearanceHeight = height;
    }

    /**
     * Set the amount of space set aside for signature data, in bytes.
     * @param size the nummer of bytes to allow for this signature.
     */
    public void setContentSize(int size) {
        this.contentSize = size;
    }
    
    /**
     * Return a <tt>SignatureHandler</tt> for use in signing documents.
     * @return the <tt>SignatureHandler</tt>.
     */
    public SignatureHandler getHandler() {
        // The digest and subfilter are copied into finals, so each handler keeps the values in
        // force when it was made. Setter calls after this point only affect handlers created
        // later.
        final String digestAlgorithm = this.digestAlgorithm;
        final String subFilter = this.subFilter;
        PKCS7SignatureHandler handler = new PKCS7SignatureHandler() {
            public String getFilter() {
                return "Adobe.PPKMS";
            }
            public String getHashAlgorithm() {
                return digestAlgorithm;
            }
            public String getSubFilter() {
                return subFilter;
            }
        };
        // The timestamp server and content size are also read here, once. Changing them later does
        // not reach handlers already returned.
        handler.setTimeStampUrl(timeStampServer);
        handler.setReservedSize(contentSize);
        // An appearance is passed only if one was set. A width or height of 0 is forwarded as
        // given.
        if (customAppearance != null) {
            handler.setCustomAppearance(customAppearance, appearanceX, appearanceY, appearanceWidth, appearanceHeight);
        }
        return handler;
    }
}
