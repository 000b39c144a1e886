package org.galteza.pdf2;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A SignatureHandlerFactory which creates handlers that sign a document
 * by sending a request to a remote URL.
 */
public class RemoteSignatureHandlerFactory implements SignatureHandlerFactory {

    private String digestAlgorithm;
    private URL url;
    private Map parameters;

    /**
     * Create a new RemoteSignatureHandlerFactory
     * @param url the URL to send requests to
     */
    public RemoteSignatureHandlerFactory(URL url) {
        this.url = url;
        // The default goes through the setter, so an overriding setDigestAlgorithm also runs
        // during construction.
        setDigestAlgorithm("SHA256");
        parameters = new HashMap();
    }

    /**
     * Set the digest algorithm to use. Default is "SHA256".
     * @param digestAlgorithm the name of the digest algorithm
     */
    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    /**
     * Return the URL this class sends requests to
     */
    public URL getURL() {
        return url;
    }

    /**
     * Set a parameter that will be sent with the request.
     */
    public void setParameter(String name, String value) {
        // A second call with the same name replaces the earlier value.
        parameters.put(name, value);
    }

    /**
     * Implements [[SignatureHandlerFactory.getHandler]].
     * @return SignatureHandler which sends a request to the URL
     */
    public SignatureHandler getHandler() {
        // Every handler created receives this same map instance along with the current URL and
        // digest algorithm.
        return new ServerSignatureHandler(digestAlgorithm, parameters, url);
    }

}
