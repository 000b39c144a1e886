package org.galteza.pdf2;

import java.net.URL;

/**
 * A SignatureHandlerFactory that connects to a remote server at a given URL to get signatures.
 */

public class RemoteSignatureHandlerFactory implements SignatureHandlerFactory {

    private URL url;
    private String digestAlgorithm;
    
    /**
     * Create a new RemoteSignatureHandlerFactory.
     * @param url
     *    the URL to connect to
     */
    public RemoteSignatureHandlerFactory(URL url) {
        this.url = url;
        // The default is set through the setter, so both paths store the value the same way.
        setDigestAlgorithm("SHA256");
    }

    /**
     * Set the digest algorithm to use - defaults to "SHA256".
     */
    public void setDigestAlgorithm(String algorithm) {
        this.digestAlgorithm = algorithm;
    }
    
    /**
     * Get the URL being connected to
     */
    public URL getURL() {
        return url;
    }
    
    /**
     * Does Nothing
     */
    public void setParameter(String key, String value) {
    }

    /**
     * Returns a RemoteSignatureHandler based on the settings provided when this
     * object was constructed and configured.
     */
    public SignatureHandler getHandler() {
        // A new handler is built on every call from the current values. A later setDigestAlgorithm
        // call only affects handlers created after it.
        return new RemoteSignatureHandler(digestAlgorithm, url);
    }
    
}
