package org.galteza.pdf2;

import java.net.URL;

/**
 * <p>A {@link SignatureHandlerFactory} which produces signatures recognized
 * by Acrobat. The result of this factory is a
 * <code>PKCS7SignatureHandler</code> using the "Adobe.PPKMS" filter.</p>
 */
public class AcrobatSignatureHandlerFactory implements SignatureHandlerFactory {

    private URL timeStampServer;
    private String digestAlgorithm;
    private String signatureFilter;
    private PDFCanvas customAppearance;
    private float appearanceX,appearanceY;
    private float appearanceWidth,appearanceHeight;
    private int contentSize;

    /**
     * Create a new <code>AcrobatSignatureHandlerFactory</code> using the SHA1 digest algorithm,
     * no timestamps, and the adbe.pkcs7.detached signature format.
     */
    public AcrobatSignatureHandlerFactory()
    {
        // Defaults: SHA1 digest and the adbe.pkcs7.detached subfilter. No timestamp server or
        // appearance is set, and the content size stays 0 until set.
        setDigestAlgorithm("SHA1");
        useSha1Filter(false);
    }
    
    /**
     * Set the digest algorithm to use for the signature.
     * @param digest the name of the digest algorithm, eg "SHA1".
     */
    public void setDigestAlgorithm(String digest)
    {
        this.digestAlgorithm = digest;
    }
    
    /**
     * Set the signature format.
     * @param sha1 whether to use the adbe.pkcs7.sha1 format signature (true), or the adbe.pkcs7.detached signature (false).
     */
    void useSha1Filter(boolean sha1)
    {
        this.signatureFilter = sha1 ? "adbe.pkcs7.sha1" : "adbe.pkcs7.detached";
    }
    
    /**
     * Include a timestamp in the signature from the specified server.
     * @param url the timestamp server to contact.
     */
    public void setTimeStampServer(URL url)
    {
        this.timeStampServer = url;
    }

    /**
     * Specify a canvas to use as the appearance of signatures.
     * @param canvas the PDFCanvas representing the Signature when viewed onscreen
     * @param llx lower-left x of rectangle
     * @param lly lower-left y of rectangle
     * @param urx upper right x of rectangle
     * @param ury upper-right y of rectangle.
     */
    public void setCustomAppearance(PDFCanvas canvas, float llx, float lly, float urx, float ury)
    {
        this.customAppearance = canvas;
        this.appearanceX = llx;
        this.appearanceY = lly;
        // The "width" and "height" fields hold the upper-right corner exactly as given. getHandler
        // passes all four values on in the same order.
        this.appearanceWidth = urx;
        this.appearanceHeight = ury;
    }
    
    /**
     * Set the space reserved within the file for the signature.
     * @param size the reserved size
     */
    public void setContentSize(int size) {
        this.contentSize = size;
    }

    @Override
    public SignatureHandler getHandler()
    {
        // The current settings are copied into finals. A handler made here keeps these values even
        // if the factory's setters are called afterwards.
        final String algo = this.digestAlgorithm;
        final String filter = this.signatureFilter;
        PKCS7SignatureHandler handler = new PKCS7SignatureHandler()
            {
                @Override
                public String getFilter()
                {
                    // The filter is always "Adobe.PPKMS". Only the subfilter follows
                    // useSha1Filter.
                    return "Adobe.PPKMS";
                }
                @Override
                public String getHashAlgorithm()
                {
                    return algo;
                }
                @Override
                public String getSubFilter()
                {
                    return filter;
                }
            };
        handler.setTimeStampServer(this.timeStampServer);
        handler.setContentSize(this.contentSize);
        // Without a canvas, the stored coordinates are not passed to the handler at all.
        if (this.customAppearance != null) {
            handler.setCustomAppearance(this.customAppearance,appearanceX,appearanceY,appearanceWidth,appearanceHeight);
        }
        return handler;
    }
}
