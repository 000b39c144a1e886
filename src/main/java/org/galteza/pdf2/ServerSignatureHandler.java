/*
 * Signs a document through a remote server instead of a local key. prepareToSign must run first:
 * it posts a presign request with the alias, adopts the name, reason, location and contact the
 * server returns, and creates the digest that getMessageDigest exposes. sign then checks that
 * those values are unchanged, posts the finished digest, and returns the server's PKCS7 bytes.
 * Both requests go through postRequest, which writes a serialized map in an HTTP POST and reads a
 * serialized map back, rethrowing any exception the server reports.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.galteza.util.Base64OutputStream;

/**
 * An implementation of PKCS7SignatureHandler that defers signing a
 * document to a server. The server also controls the signing reason,
 * contact and name strings.
 */
class ServerSignatureHandler extends PKCS7SignatureHandler {

    private String hashAlgorithm;
    /**
     * These hold the values the server chose in prepareToSign. sign refuses to proceed if any
     * non-null value now differs from the one currently set.
     */
    private String reason, location, name, contact;
    private Map params;
    private URL serverUrl;
    /**
     * This stays null until prepareToSign succeeds, so sign and getMessageDigest depend on that
     * call.
     */
    private MessageDigest digest;
        
    /**
     * Create a new server signature handler with the specified hash algorithm,
     * parameters and server URL.
     */
    ServerSignatureHandler(String hashAlgorithm, Map params, URL serverUrl) {
        this.serverUrl = serverUrl;
        this.params = new HashMap(params);
        this.hashAlgorithm = hashAlgorithm;
        setReservedSize(8192);
    }

    public String getFilter() {
        return "Adobe.PPKMS";
    }

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    public String getSubFilter() {
        return "adbe.pkcs7.detached";
    }
    
    /**
     * Only the alias is sent to the server; the keystore and password arguments are not read here.
     */
    protected void prepareToSign(KeyStore keystore, String alias, char[] password) throws GeneralSecurityException {
        addBuildProperties();
        putNameValue("SubFilter", getSubFilter());
        HashMap m = new HashMap();
        m.put("alias", alias);
        try {
            Map res = postRequest(serverUrl, "presign", m);
            name = (String)res.get("name");
            reason = (String)res.get("reason");
            location = (String)res.get("location");
            contact = (String)res.get("contact");
            setName(name);
            setReason(reason);
            setLocation(location);
            setContactInfo(contact);
            signerName = name;
            // If the server returns no name, the signer name falls back to "Unknown".
            if (signerName==null) {
                signerName = "Unknown";
            }
        } catch(IOException e) {
            // The I/O failure is wrapped so that it fits this method's throws clause.
            throw PDFObject.wrapException(e);
        }
        // The digest is created only after the server round trip, so a failed presign leaves it
        // null.
        digest = MessageDigest.getInstance(hashAlgorithm);
    }
    
    public MessageDigest getMessageDigest() {
        return digest;
    }

    public X509Certificate[] getCertificates() throws CertificateException {
        // The certificates come embedded in the PKCS7 object returned
        // by the server in sign(), so none are returned here.
        return null;
    }

    public byte[] sign() throws GeneralSecurityException, IOException {
        // A null server value skips its check. For example, if the server set reason "Approval"
        // and the caller later set "Review", sign throws before contacting the server again.
        if (name!=null && !name.equals(getName())) {
            throw new GeneralSecurityException("Cannot override server-set signing name: was \"" + name + "\" now \"" + getName() + "\"");
        } else if (reason!=null && !reason.equals(getReason())) {
            throw new GeneralSecurityException("Cannot override server-set signing reason: was \"" + reason + "\" now \"" + getReason() + "\"");
        } else if (location!=null && !location.equals(getLocation())) {
            throw new GeneralSecurityException("Cannot override server-set signing location: was \"" + location + "\" now \"" + getLocation() + "\"");
        } else if (contact!=null && !contact.equals(getContactInfo())) {
            throw new GeneralSecurityException("Cannot override server-set signing contact-info: was \"" + contact + "\" now \"" + getContactInfo() + "\"");
        }
        // digest() completes the hash and resets the digest, so each prepared signature yields one
        // digest value.
        byte[] digestValue = digest.digest();
        HashMap m = new HashMap();
        m.put("digest", digestValue);
        m.put("digestAlgorithm", hashAlgorithm);
        Map res = postRequest(serverUrl, "sign", m);
        return (byte[])res.get("pkcs7");
    }

    private static Map postRequest(URL url, String action, HashMap req) throws IOException, GeneralSecurityException {
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setInstanceFollowRedirects(true); 
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
        // Credentials in the URL's user-info part are sent as HTTP Basic authentication: the bytes
        // in ISO-8859-1, then Base64-encoded.
        if (url.getUserInfo()!=null) {
            conn.setRequestProperty("Authorization", "Basic "+Base64OutputStream.encode(url.getUserInfo().getBytes("ISO-8859-1")));
        }
        conn.setDoOutput( true );
        conn.setUseCaches( false );
        // The request is a serialized map with the action name under "action" and its parameters
        // under "req".
        ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream());
        HashMap m = new HashMap();
        m.put("action", action);
        m.put("req", req);
        try {
            out.writeObject(m);
        } finally {
            // Closing the output ends the request body, and it must happen before the response is
            // read.
            out.close();
        }
        try {
            return readResponse(conn);
        } finally {
            // The connection is released whether reading succeeds or throws.
            conn.disconnect();
        }
    }
    
    private static Map readResponse(URLConnection conn) throws GeneralSecurityException, IOException {
        ObjectInputStream in = RemoteSignatureHandler.createResponseInputStream(conn.getInputStream());
        try {
            HashMap res = (HashMap)in.readObject();
            // The server reports failures in the "exception" entry. GeneralSecurityException and
            // IOException are rethrown as they are, and any other exception is wrapped.
            Exception e = (Exception)res.get("exception");
            if (e != null) {
                if (e instanceof GeneralSecurityException) {
                    throw (GeneralSecurityException)e;
                } else if (e instanceof IOException) {
                    throw (IOException)e;
                } else {
                    throw PDFObject.wrapException(e);
                }
            }
            // On success, the result map comes from the "res" entry.
            return (Map)res.get("res");
        } catch(ClassNotFoundException e) {
            // An unknown class in the response is printed and then rethrown as a wrapped
            // exception.
            e.printStackTrace();
            throw PDFObject.wrapException(e);
        } finally {
            in.close();
        }
    }

}
