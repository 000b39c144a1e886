/*
 * Signs a PDF through an HTTP server instead of a local key. prepareToSign posts a "presign"
 * request carrying only the key alias, copies the name, reason, location and contact info from the
 * reply onto the signature, and creates the MessageDigest. The caller feeds the document bytes
 * into that digest through getMessageDigest, then sign() posts the finished digest in a "sign"
 * request and returns the "pkcs7" bytes from the reply, so prepareToSign must run first. Each
 * exchange is one serialized HashMap each way, with the reply carrying either "res" or
 * "exception".
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.galteza.util.Base64;

/**
 * This Signature Handler works with a remote server to create a signature. The details of
 * signing name, location etc are checked against what is sent from the server and will throw 
 * an exception if there is a mismatch. Communication with the server is via a HTTP POST request, 
 * via the <code>ObjectInputStream</code> and <code>ObjectOutputStream</code> classes. 
 * Signing may throw IOException as well as GeneralSecurityException.
 */
class RemoteSignatureHandler extends PKCS7SignatureHandler {

    /**
     * Class names the reply stream accepts by exact name, on top of any IOException or
     * GeneralSecurityException subclass. Throwable, Exception and the stack-trace and empty-list
     * classes are needed because reading a thrown exception also resolves its superclasses and the
     * values of its fields.
     */
    private static final Set<String> RESPONSE_CLASSES = new HashSet<String>(Arrays.asList(
        "java.util.HashMap", "[B", "java.lang.Throwable", "java.lang.Exception",
        "java.lang.StackTraceElement", "[Ljava.lang.StackTraceElement;", "java.util.Collections$EmptyList"));

    /**
     * Filled from the presign reply; a null means the server set no value, and sign() then accepts
     * whatever the caller set.
     */
    private URL serverUrl;
    private String signName, reason, location, contactInfo, hashAlgorithm;
    
    /**
     * Stays null until prepareToSign completes, so getMessageDigest and sign() depend on that
     * call.
     */
    private MessageDigest messageDigest;

    RemoteSignatureHandler(String hashAlgorithm, URL serverUrl) {
        this.serverUrl = serverUrl;
        this.hashAlgorithm = hashAlgorithm;
        setReservedSize(8192);
    }

    /**
     * Returns "Adobe.PPKLite"
     */
    @Override
    public String getFilter() {
        return "Adobe.PPKLite";
    }

    /**
     * Returns the Hash Algorithm given to the constructor
     */
    @Override
    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    /**
     * Returns "adbe.pkcs7.detached"
     */
    @Override
    public String getSubFilter() {
        return "adbe.pkcs7.detached";
    }

    @Override
    protected void prepareToSign(KeyStore unused0, String alias, char[] unused1) throws GeneralSecurityException {
        addBuildProperties();
        putNameValue("SubFilter", getSubFilter());
        // The keystore and password arguments are ignored; the server is identified only by the
        // alias sent here.
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("alias", alias);
        try {
            Map<String,Object> res = postRequest(serverUrl, "presign", req);
            signName = (String)res.get("name");
            reason = (String)res.get("reason");
            location = (String)res.get("location");
            contactInfo = (String)res.get("contact");
            setName(signName);
            setReason(reason);
            setLocation(location);
            setContactInfo(contactInfo);
            // signerName is inherited, and falls back to "Unknown" when the server sends no name.
            signerName = (signName != null) ? signName : "Unknown";
        } catch(IOException e) {
            // The method only declares GeneralSecurityException, so I/O failures are wrapped.
            throw PDFObject.wrapException(e);
        }
        // An unknown algorithm name throws NoSuchAlgorithmException here, which is after the
        // server has already been contacted.
        messageDigest = MessageDigest.getInstance(hashAlgorithm);
    }

    /**
     * Returns the <code>MessageDigest</code> instance in use, ready to compute the digest of the PDF
     * for signing purposes.
     * @see #sign()
     */
    @Override
    public MessageDigest getMessageDigest() {
        return messageDigest;
    }

    /**
     * Returns null.
     */
    @Override
    public X509Certificate[] getCertificates() throws CertificateException {
        return null;
    }

    /**
     * Sign and return the PKCS#7 data
     */
    @Override
    public byte[] sign() throws GeneralSecurityException, IOException {
        // Each check rejects a value the caller changed after prepareToSign, before the digest is
        // finished or sent. For example, if the server sent reason "Approval" and the caller then
        // set "Draft", signing stops here.
        if (signName != null && !signName.equals(getName())) {
            throw new GeneralSecurityException("Cannot override server-set signing name: was \""+signName+"\" now \""+getName()+"\"");
        }
        if (reason != null && !reason.equals(getReason())) {
            throw new GeneralSecurityException("Cannot override server-set signing reason: was \""+reason+"\" now \""+getReason()+"\"");
        }
        if (location != null && !location.equals(getLocation())) {
            throw new GeneralSecurityException("Cannot override server-set signing location: was \""+location+"\" now \""+getLocation()+"\"");
        }
        if (contactInfo != null && !contactInfo.equals(getContactInfo())) {
            throw new GeneralSecurityException("Cannot override server-set signing contact-info: was \""+contactInfo+"\" now \""+getContactInfo()+"\"");
        }
        // Completes the hash over everything fed through getMessageDigest, and resets the digest.
        byte[] digest = messageDigest.digest();
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("digest", digest);
        req.put("digestAlgorithm", hashAlgorithm);
        Map<String,Object> res = postRequest(serverUrl, "sign", req);
        return (byte[])res.get("pkcs7");
    }

    private static Map<String,Object> postRequest(URL url, String action, Map<String,Object> req) throws IOException, GeneralSecurityException {
        // The cast requires an http or https URL.
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setInstanceFollowRedirects(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (url.getUserInfo() != null) {
            // User info in the URL, such as "user:pass" before the host, is sent as a Basic
            // Authorization header from its ISO-8859-1 bytes.
            conn.setRequestProperty("Authorization", "Basic " + Base64.encode(url.getUserInfo().getBytes("ISO-8859-1")));
        }
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        
        ObjectOutputStream out = null; 
        try {
            // The stream is closed in the finally block, which ends the request body before
            // readResponse opens the reply.
            out = new ObjectOutputStream(conn.getOutputStream());
            Map<String,Object> data = new HashMap<String,Object>();
            data.put("action", action);
            data.put("req", req);
            out.writeObject(data);
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return readResponse(conn);
    }

    /** A stream reading only the classes RemoteSigningServlet sends back: the maps, their values and its exceptions */
    static ObjectInputStream createResponseInputStream(InputStream in) throws IOException {
        // resolveClass runs for every class descriptor in the stream, superclasses included, so an
        // unlisted class is rejected before any object of it is built.
        return new ObjectInputStream(in) {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                Class<?> c = super.resolveClass(desc);
                if (!RESPONSE_CLASSES.contains(desc.getName()) && !IOException.class.isAssignableFrom(c) && !GeneralSecurityException.class.isAssignableFrom(c))
                    throw new InvalidClassException(desc.getName(), "Unsupported class in response");
                return c;
            }
        };
    }

    private static Map<String,Object> readResponse(URLConnection conn) throws GeneralSecurityException, IOException {
        ObjectInputStream in = createResponseInputStream(conn.getInputStream());
        try {
            // The "exception" key is checked before "res" is used, so a server-side failure
            // surfaces as an exception.
            HashMap res = (HashMap)in.readObject();
            Exception e = (Exception)res.get("exception");
            if (e != null) {
                // GeneralSecurityException and IOException are rethrown with their own type, and
                // any other exception is wrapped.
                if (e instanceof GeneralSecurityException) {
                    throw (GeneralSecurityException)e;
                } else if (e instanceof IOException) {
                    throw (IOException)e;
                } else {
                    throw PDFObject.wrapException(e);
                }
            }
            return (Map<String,Object>)res.get("res");
        } catch (ClassNotFoundException e) {
            // The method declares no ClassNotFoundException, so it is reported as an IOException.
            throw new IOException(e);
        } finally {
            // The stream is closed on success and on every exception path.
            in.close();
        }
    }
}
