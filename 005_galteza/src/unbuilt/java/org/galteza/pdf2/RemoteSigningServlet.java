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
 * An example Servlet for signing remotely. This Servlet receives a signing request, and can return
 * its signature in the same HTTP connection. Because it has no knowledge of the document or the
 * signature method being used, it is implementation-independant and can be used to sign PDF, XML,
 * or any other kind of document.
 * <h2>Installation</h2>
 * <p>Because **the Servlet is signing on your behalf** it should be installed with careful
 * consideration of security. There's many ways of using the Servlet (ie IP whitelisting, password
 * requirements) depending on how sensitive you consider the documents being sent. </p>
 * <h2>Basic Configuration</h2>
 * <p>To use it, add it to your web.xml by specifying the keystore and certificate alias to use,
 * and the password. If you don't need any special logic in your servlet, you can just use </p>
 * <pre>
 *  &lt;servlet-class&gt;
 *  org.galteza.pdf2.RemoteSigningServlet
 *  &lt;servlet-class&gt;
 *  &lt;init-param&gt;
 *  &lt;param-name&gt;
 *  alias
 *  &lt;/param-name&gt;
 *  &lt;param-value&gt;
 *  joe.bloggs@example.com
 *  &lt;/param-value&gt;
 *  &lt;/init-param&gt;
 *  &lt;init-param&gt;
 *  &lt;param-name&gt;
 *  password
 *  &lt;/param-name&gt;
 *  &lt;param-value&gt;
 *  knockknock
 *  &lt;/param-value&gt;
 *  &lt;/init-param&gt;
 *  &lt;init-param&gt;
 *  &lt;param-name&gt;
 *  keystore.path
 *  &lt;/param-name&gt;
 *  &lt;param-value&gt;
 *  /WEB-INF/certs/keystore.jks
 *  &lt;/param-value&gt;
 *  &lt;/init-param&gt;
 * </pre>
 * 
 * <p>This will load the Servlet with sufficient information to sign a remote document.</p>
 * <h2>Configuration Details</h2>
 * <p>The configuration for the servlet includes the following Init Parameters:</p>
 * <table border="1">
 *  <tr>
 *   <td>
 *    alias
 *   </td>
 *   <td>
 *    The alias of the certificate to use
 *   </td>
 *  </tr>
 *  <tr>
 *   <td>
 *    password
 *   </td>
 *   <td>
 *    The private key password for the certificate, may be null if password
 *    supplied with keystore is to be used
 *   </td>
 *  </tr>
 *  <tr>
 *   <td>
 *    keystore.type
 *   </td>
 *   <td>
 *    The type of keystore being loaded. If not supplied, use the JVM's
 *    default type
 *   </td>
 *  </tr>
 *  <tr>
 *   <td>
 *    keystore.provider
 *   </td>
 *   <td>
 *    The name of the security Provider to load the keystore from.
 *   </td>
 *  </tr>
 *  <tr>
 *   <td>
 *    keystore.path
 *   </td>
 *   <td>
 *    The path of the keystore resource within the web application. If not specified,
 *    the keystore is loaded without an InputStream.
 *   </td>
 *  </tr>
 *  <tr>
 *   <td>
 *    keystore.password
 *   </td>
 *   <td>
 *    The password to load the keystore with
 *   </td>
 *  </tr>
 *  <tr>
 *   <td>
 *    sig.name
 *   </td>
 *   <td>
 *    The name of the signer to record in the signature dictionary.
 *   </td>
 *  </tr>
 *  <tr>
 *   <td>
 *    sig.reason
 *   </td>
 *   <td>
 *    The reason for the signing to record in the signature dictionary.
 *   </td>
 *  </tr>
 *  <tr>
 *   <td>
 *    sig.location
 *   </td>
 *   <td>
 *    The location to record in the signature dictionary.
 *   </td>
 *  </tr>
 *  <tr>
 *   <td>
 *    sig.contactinfo
 *   </td>
 *   <td>
 *    The contact info to record in the signature dictionary.
 *   </td>
 *  </tr>
 *  <tr>
 *   <td>
 *    timestampserver
 *   </td>
 *   <td>
 *    If supplied, the URL of a timestamping authority to stamp the
 *    signatures with.
 *   </td>
 *  </tr>
 * </table>
 * <p>The loaded KeyStore is stored in the <b>org.galteza.pdf2.KeyStore</b> attribute of the
 * ServletContext.</p>
 * <p>For more advanced configuration, such as getting the name/alias/password from
 * a database, override the relevant <b>get</b> methods, which can import the same-named
 * init-parameter from your web.xml.</p>
 * <ul>
 *  <li>
 *   The best place to load your keystore is in {@link HttpServlet#init()}.
 *  </li>
 *  <li>
 *   If you wish to add your own authentication mechanism (ie, the {@link HttpServletRequest}
 *   contains some sort of lookup password) then you should override {@link #doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)}
 *  </li>
 * </ul>
 */
public class RemoteSigningServlet extends HttpServlet
{
    private static final Set<String> REQUEST_CLASSES = new HashSet<String>(Arrays.asList(
        "java.util.HashMap", "java.lang.String", "[B", "java.lang.Number", "java.lang.Integer",
        "java.lang.Long", "java.lang.Float", "java.lang.Double", "java.lang.Short",
        "java.lang.Byte", "java.lang.Boolean", "java.lang.Character"));

    public RemoteSigningServlet()
    {
    }
    
    /**
     * Read a serialized "sign" or "presign" request, process it and write the serialized response.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        ObjectInputStream ois = new ObjectInputStream(req.getInputStream()) {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!REQUEST_CLASSES.contains(desc.getName()))
                    throw new InvalidClassException(desc.getName(), "Unexpected class in signing request");
                return super.resolveClass(desc);
            }
        };
        Object o = null;

        Map<String,Object> transfer = new HashMap();
        Map<String,Object> outparams = new HashMap();
        transfer.put("res", outparams);

        Map<String,Object> inparams;
        try {
            inparams = (HashMap<String,Object>)ois.readObject();
        } catch(ClassNotFoundException e) {
            inparams = Collections.emptyMap();
        }
        String action = (String)inparams.get("action");
        try {
            if ("sign".equals(action)) {
                signDocument((Map)inparams.get("req"), (Map)outparams, req);
            } else if ("presign".equals(action)) {
                presignDocument((Map)inparams.get("req"), (Map)outparams, req);
            } else {
                throw new ServletException("Unknown action");
            }
        } catch(IOException e) {
            transfer.put("exception", e);
            e.printStackTrace();
        } catch(GeneralSecurityException e) {
            transfer.put("exception", e);
            e.printStackTrace();
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(transfer);
        oos.close();
        resp.setHeader("BFO-PDF-Version", PDF.VERSION);
        resp.setContentLength(baos.size());
        baos.writeTo(resp.getOutputStream());
        resp.getOutputStream().flush();
    }
    
    /**
     * Sign the supplied digest and return the PKCS#7 signature as "pkcs7"
     */
    private void signDocument(Map inparams, Map outparams, HttpServletRequest req) throws GeneralSecurityException, IOException, ServletException
    {
        String digestAlgorithm = (String)inparams.get("digestAlgorithm");
        byte[] digest = (byte[])inparams.get("digest");
        KeyStore keyStore = getKeyStore(req);
        String alias = getAlias(req);
            char[] password = getPassword(req);
        String timeStampServer = getTimeStampServer(req);

        PKCS7Object object = new PKCS7Object(keyStore, alias, password, digestAlgorithm, 1);
        if (timeStampServer != null)
            object.setTimeStampServer(new URL(timeStampServer));
        object.initSign();
        object.setDigest(digest);
        object.sign();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        object.writeTo(baos);

        outparams.put("pkcs7", baos.toByteArray());
    }
    
    /**
     * Return the signer details to record in the signature dictionary
     */
    private void presignDocument(Map inparams, Map outparams, HttpServletRequest req) throws GeneralSecurityException, IOException
    {
        String name = getName(req);
        String reason = getReason(req);
        String location = getLocation(req);
        String contactinfo = getContactInfo(req);
            
        outparams.put("name", name);
        outparams.put("reason", reason);
        outparams.put("location", location);
        outparams.put("contact", contactinfo);
    }

    /**
     * Initialise the keystore to be used for signing, using the specified init-parameters.
     */
    public void init() throws ServletException
    {
        String provider = getInitParameter("keystore.provider");
        String type = getInitParameter("keystore.type");
        if (type == null)
            type = KeyStore.getDefaultType();
        String keystorepath = getInitParameter("keystore.path");
        String keystorepassword = getInitParameter("keystore.password");
        InputStream keyStoreStream = null;
        try {
            KeyStore keyStore = (provider==null) ? KeyStore.getInstance(type) : KeyStore.getInstance(type, provider);
            if (keystorepath != null) {
                keyStoreStream = getServletContext().getResourceAsStream(keystorepath);
                if (keyStoreStream == null)
                    throw new ServletException("Unable to load KeyStore from \""+keystorepath+"\": No such file");
            }
            keyStore.load(keyStoreStream, keystorepassword == null ? null : keystorepassword.toCharArray());
            getServletContext().setAttribute("org.galteza.pdf2.KeyStore", keyStore);
        } catch(Exception e) {
            e.printStackTrace();
            if (keystorepath != null || provider != null)
                throw new ServletException(e);
        } finally {
            try {
                if (keyStoreStream != null)
                    keyStoreStream.close();
            } catch(Exception e) { }
        }
    }

    /**
     * Return the signer name to use for the document being signed. The default implementation
     * returns the value of the <i>sig.name</i> init-parameter, by default null.
     */
    public String getName(HttpServletRequest req)
    {
        return getInitParameter("sig.name");
    }

    /**
     * Return the signer reason to use for the document being signed. The default implementation
     * returns the <i>sig.reason</i> init-parameter, by default null.
     */
    public String getReason(HttpServletRequest req)
    {
        return getInitParameter("sig.reason");
    }
    
    /**
     * Return the signer location to use for the document being signed. The default implementation
     * returns the <i>sig.location</i> init-parameter, by default null.
     */
    public String getLocation(HttpServletRequest req)
    {
        return getInitParameter("sig.location");
    }
    
    /**
     * Return the signer contact information to use for the document being signed. The default
     * implementation returns the <i>sig.contactinfo</i> init-parameter, by default null.
     */
    public String getContactInfo(HttpServletRequest req)
    {
        return getInitParameter("sig.contactinfo");
    }

    /**
     * Return the KeyStore to use when signing, by default the one loaded by {@link #init()}
     * and stored in the <b>org.galteza.pdf2.KeyStore</b> ServletContext attribute.
     */
    public KeyStore getKeyStore(HttpServletRequest req) throws ServletException, IOException, GeneralSecurityException
    {
        KeyStore keyStore = (KeyStore)getServletContext().getAttribute("org.galteza.pdf2.KeyStore");
        if (keyStore == null)
            throw new ServletException("No KeyStore was initialised");
        return keyStore;
    }

    /**
     * Return the KeyStore alias to use when signing, by default the exact value supplied in the
     * <b>alias</b> init-parameter. Override to use different logic to obtain the alias, ie from
     * a database or HttpRequest parameter.
     */
    public String getAlias(HttpServletRequest req) throws ServletException
    {
        String alias = getInitParameter("alias");
        if (alias == null)
            throw new ServletException("No \"alias\" init-parameter specified");
        return alias;
    }
    
    /**
     * Return the KeyStore password to use when signing, by default the <b>password</b> init-parameter
     * or if it's not set, the keystore password. Override to use different logic to obtain the password, ie
     * from a database or HttpRequest parameter.
     */
    public char[] getPassword(HttpServletRequest req) throws ServletException
    {
        String password = getInitParameter("password");
        if (password == null)
            password = getInitParameter("keystore.password");
        if (password == null)
            throw new ServletException("No \"password\" or \"keystorepassword\" init-parameters specified");
        return password.toCharArray();
    }
    
    /**
     * Return the URL of a time stamping authority to stamp signatures with, by default the
     * <b>timestampserver</b> init-parameter. If null no timestamping will be done.
     */
    public String getTimeStampServer(HttpServletRequest req) throws ServletException
    {
        return getInitParameter("timestampserver");
    }
}
