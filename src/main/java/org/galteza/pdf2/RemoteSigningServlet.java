package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A Servlet that answers serialized "sign" and "presign" requests, signing a supplied
 * digest with a key configured through the Servlet's init-parameters.
 */
public class RemoteSigningServlet extends HttpServlet {

    private static final Set REQUEST_CLASSES = new HashSet(Arrays.asList(new String[] {
        "java.util.HashMap", "java.lang.String", "[B", "java.lang.Number", "java.lang.Integer",
        "java.lang.Long", "java.lang.Float", "java.lang.Double", "java.lang.Boolean"
    }));

    private static ObjectInputStream createRequestInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!REQUEST_CLASSES.contains(desc.getName()))
                    throw new InvalidClassException(desc.getName(), "Unsupported class in request");
                return super.resolveClass(desc);
            }
        };
    }

    /** Initialise the Servlet. Loads the KeyStore from the "keystore.path" init-parameter,
     * the type given in "keystore.type" (or the default KeyStore type if not set), the provider
     * given in "keystore.provider" (using the default JVM provider if none is given) and keyed
     * with the password in "keystore.password". Errors are only rethrown if a path or provider
     * was specified.
     */
    public void init() throws ServletException {
        String keystoreProvider = getInitParameter("keystore.provider");
        String keystoreType = getInitParameter("keystore.type");
        if (keystoreType == null)
            keystoreType = KeyStore.getDefaultType();
        String keystorePath = getInitParameter("keystore.path");
        String keystorePasswordStr = getInitParameter("keystore.password");
        try {
            KeyStore ks = (keystoreProvider == null) ? KeyStore.getInstance(keystoreType)
                                                     : KeyStore.getInstance(keystoreType, keystoreProvider);
            InputStream is = keystorePath==null ? null : getServletContext().getResourceAsStream(keystorePath);
            if (is == null && keystorePath != null)
                throw new ServletException("Unable to load KeyStore from \"" + keystorePath + "\": No such file");
            try {
                ks.load(is, keystorePasswordStr == null ? null : keystorePasswordStr.toCharArray());
            } finally {
                if (is != null)
                    is.close();
            }
            getServletContext().setAttribute("org.galteza.pdf2.KeyStore", ks);
        } catch (Exception e) {
            e.printStackTrace();
            if (keystorePath != null || keystoreProvider != null) {
                throw new ServletException(e);
            }
        }
    }

    public void doPost( HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        ObjectInputStream inp = createRequestInputStream(req.getInputStream());
        Object out = null;
        Map output = new HashMap();
        Map responseOutput = new HashMap();
        output.put("res", responseOutput);
        Map param;
        try {
            param = (HashMap)inp.readObject();
        } catch (ClassNotFoundException e) {
            param = Collections.EMPTY_MAP;
        }
        String action = (String)param.get("action");
        try {
            if ("sign".equals(action)) {
                performSigning((Map)param.get("req"), (Map)output.get("res"), req);
            } else if ("presign".equals(action)) {
                populateSignatureDetails((Map)param.get("req"), (Map)output.get("res"), req);
            } else {
                throw new ServletException("Unknown action");
            }
        } catch (IOException e) {
            output.put("exception", e);
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            output.put("exception", e);
            e.printStackTrace();
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(output);
        oos.close();
        res.setHeader("BFO-PDF-Version", PDF.VERSION);
        res.setContentLength(baos.size());
        baos.writeTo(res.getOutputStream());
        res.getOutputStream().flush();
    }

    /** This method creates the PKCS#7 signature over the digest supplied in the request.
     * @param req Signing parameters, containing the "digestAlgorithm" String and the "digest" byte[] array.
     * @param res The map to be populated with output, which receives a "pkcs7" byte[] array
     * containing the PKCS#7 object.
     * @param servlet The overall Servlet request.
     */
    private void performSigning(Map req, Map res, HttpServletRequest servlet) throws GeneralSecurityException, IOException, ServletException {
        String digestAlgorithm = (String)req.get("digestAlgorithm");
        byte[] digest = (byte[])req.get("digest");
        KeyStore ks = getKeyStore(servlet);
        String alias = getAlias(servlet);
        char[] password = getPassword(servlet);
        String timeStampServer = getTimeStampServer(servlet);
        
        Pkcs7Signature pkcs7 = new Pkcs7Signature(ks, alias, password, digestAlgorithm, 1);
        if (timeStampServer != null) {
            pkcs7.setTimestampUrl(new URL(timeStampServer));
        }
        pkcs7.initSignature();
        pkcs7.setDigest(digest);
        pkcs7.sign();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        pkcs7.writeTo(baos);
        res.put("pkcs7", baos.toByteArray());
    }

    private void populateSignatureDetails(Map req, Map res, HttpServletRequest servlet) throws GeneralSecurityException, IOException {
        String name = getName(servlet);
        String reason = getReason(servlet);
        String location = getLocation(servlet);
        String contactinfo = getContactInfo(servlet);
        res.put("name", name);
        res.put("reason", reason);
        res.put("location", location);
        res.put("contact", contactinfo);
    }

    public String getName(HttpServletRequest servlet) { return getInitParameter("sig.name"); }

    public String getReason(HttpServletRequest servlet) { return getInitParameter("sig.reason"); }

    public String getLocation(HttpServletRequest servlet) { return getInitParameter("sig.location"); }

    public String getContactInfo(HttpServletRequest servlet) { return getInitParameter("sig.contactinfo"); }

    public String getTimeStampServer(HttpServletRequest servlet) throws ServletException { return getInitParameter("timestampserver"); }

    /**
     * Return the KeyStore. By default, the KeyStore loaded by {@link #init} from the
     * "keystore.path", "keystore.password", "keystore.type" and "keystore.provider"
     * init-parameters is returned.
     * @param servlet The request passed in to the POST method by the Servlet engine.
     * @return The KeyStore containing the key to sign with.
     * @throws ServletException if no KeyStore was initialised
     */
    public KeyStore getKeyStore(HttpServletRequest servlet) throws ServletException, IOException, GeneralSecurityException {
        KeyStore ks = (KeyStore)getServletContext().getAttribute("org.galteza.pdf2.KeyStore");
        if (ks == null)
            throw new ServletException("No KeyStore was initialised");
        return ks;
    }

    /**
     * Return the alias. By default, simply looks for the "alias" init-parameter.
     * @param servlet The request passed in to the POST method by the Servlet engine.
     */
    public String getAlias(HttpServletRequest servlet) throws ServletException {
        String alias = getInitParameter("alias");
        if (alias == null)
            throw new ServletException("No \"alias\" init-parameter specified");
        return alias;
    }

    /**
     * Return the password. By default, simply looks for the "password", or if not found "keystore.password"
     * init-parameter.
     * @param servlet The request passed in to the POST method by the Servlet engine.
     */
    public char[] getPassword(HttpServletRequest servlet) throws ServletException {
        String password = getInitParameter("password");
        if (password == null)
            password = getInitParameter("keystore.password");
        if (password == null)
            throw new ServletException("No \"password\" or \"keystore.password\" init-parameters specified");
        return password.toCharArray();
    }
}
