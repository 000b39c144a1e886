/*
 * Signs through a remote HTTP service instead of a local key. prepareToSign posts a "presign"
 * request carrying only the key alias, copies the name, reason, location and contact from the
 * reply onto the signature, and creates a local MessageDigest. The caller feeds the signed byte
 * ranges into that digest through getMessageDigest. sign then posts the finished digest and its
 * algorithm as a "sign" request and returns the reply's "pkcs7" bytes. Requests and replies are
 * Java-serialized maps, so prepareToSign must run before sign, or messageDigest is still null.
 */
package org.galteza.pdf2;

import java.io.IOException;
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

class RemoteSignatureHandler extends PKCS7SignatureHandler {

    /**
     * Class names a reply may contain. resolveClass also admits any IOException or
     * GeneralSecurityException subtype, so the service's exceptions can be rethrown here.
     */
    private static final Set<String> RESPONSE_CLASSES = new HashSet<String>(Arrays.asList(
        "java.util.HashMap", "[B", "java.lang.Throwable", "java.lang.Exception",
        "java.lang.StackTraceElement", "[Ljava.lang.StackTraceElement;", "java.util.Collections$EmptyList"));

    private String hashAlgorithm, signingName, reason, location, contactInfo;
    private URL serviceUrl;
    private MessageDigest messageDigest;
    
    /**
     * Create the handler with the given URL and hash algorithm.
     */
    RemoteSignatureHandler(String hashAlgorithm, URL url) {
        this.serviceUrl = url;
        this.hashAlgorithm = hashAlgorithm;
        setReservedSize(8192);
    }

    public String getFilter() { return "Adobe.PPKMS"; }
    public String getHashAlgorithm() { return hashAlgorithm; }
    public String getSubFilter() { return "adbe.pkcs7.detached"; }

    /**
     * super.prepareToSign is not called, so no local PKCS7Object is built and the keystore and
     * keypassword are ignored; only the alias reaches the service.
     */
    protected void prepareToSign(KeyStore keystore, String alias, char[] keypassword) throws GeneralSecurityException {
       prepareUnsetDictEntries();
       putNameValue("SubFilter", getSubFilter());
       Map<String,Object> req = new HashMap<String,Object>();
       req.put("alias", alias);
       try {
          Map<String,Object> res = postRequest(serviceUrl, "presign", req);
          signingName = (String)res.get("name");
          reason = (String)res.get("reason");
          location = (String)res.get("location");
          contactInfo = (String)res.get("contact");
          setName(signingName);
          setReason(reason);
          setLocation(location);
          setContactInfo(contactInfo);
          // The parent's n2 appearance draws this name, and "Unknown" is used when the service
          // sends none.
          signerName = signingName;
          if (signerName==null) {
             signerName = "Unknown";
          }
       } catch (IOException e) { 
           throw PDFObject.wrapException(e);
       }
       // The digest is created only after a successful presign reply, so a failed request leaves
       // the previous digest in place (null on first use).
       this.messageDigest = java.security.MessageDigest.getInstance(hashAlgorithm);
    }

    public MessageDigest getMessageDigest() {
        return messageDigest;
    }
    
    public X509Certificate[] getCertificates() throws CertificateException {
       // always return null, so no cert chain is included in the PKCS7
       return null;
    }

    public byte[] sign() throws GeneralSecurityException, IOException { 
        // Each value the service set must still match at signing time, while a null from the
        // service allows anything. For example, if the service sent reason "Approved" and
        // setReason("Other") is called later, this fails with GeneralSecurityException.
        if (signingName!=null && !signingName.equals(getName())) {
              throw new GeneralSecurityException("Cannot override server-set signing name: was \""+signingName+"\" now \""+getName()+"\"");
        }
        if (reason!=null && !reason.equals(getReason())) {
              throw new GeneralSecurityException("Cannot override server-set signing reason: was \""+reason+"\" now \""+getReason()+"\"");
        }
        if (location!=null && !location.equals(getLocation())) {
              throw new GeneralSecurityException("Cannot override server-set signing location: was \""+location+"\" now \""+getLocation()+"\"");
        }
        if (contactInfo!=null && !contactInfo.equals(getContactInfo())) {
              throw new GeneralSecurityException("Cannot override server-set signing contact-info: was \""+contactInfo+"\" now \""+getContactInfo()+"\"");
        }

        // digest() finishes and resets the MessageDigest, so a second call to sign would send the
        // digest of empty input.
        byte[] digest = messageDigest.digest();
        Map<String,Object> postData = new HashMap<String, Object>();
        postData.put("digest", digest);
        postData.put("digestAlgorithm", hashAlgorithm);
        Map<String,Object> res = postRequest(serviceUrl, "sign", postData);
        // The reply bytes are returned unchanged, and a missing "pkcs7" entry gives null.
        byte[] signature = (byte[])res.get("pkcs7");
        return signature;
    }

    private static Map<String,Object> postRequest(URL reqUrl, String action, Map<String,Object> req) throws IOException, GeneralSecurityException {  
        // A URL that is not HTTP fails here with ClassCastException.
        URLConnection conn = (HttpURLConnection) reqUrl.openConnection();

        HttpURLConnection httpConn = (HttpURLConnection) conn;
        httpConn.setInstanceFollowRedirects(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // User info in the URL, such as "user:pw", is sent as Basic auth: ISO-8859-1 bytes, then
        // Base64.
        if (reqUrl.getUserInfo() != null) {
            String userPass = reqUrl.getUserInfo();
            String basicAuth = "Basic " + Base64.encode(userPass.getBytes("ISO-8859-1"));
            conn.setRequestProperty ("Authorization", basicAuth);
        }
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        
        ObjectOutputStream out=null;
        try {
            // The body is one serialized HashMap holding "action" and "req", written in that order
            // before any response is read.
            out = new ObjectOutputStream(conn.getOutputStream());
            Map<String,Object> msg = new HashMap<String,Object>();
            msg.put("action", action);
            msg.put("req", req);
            out.writeObject(msg);
        } finally {
            // Closing the object stream flushes the request, which must happen before
            // getInputStream reads the reply.
            try { if (out!=null) out.close(); } catch (IOException e) { throw e; }
        }
        return readResponse(conn);
    }
    

    private static Map<String,Object> readResponse(URLConnection conn) throws GeneralSecurityException, IOException {
        ObjectInputStream in = new ObjectInputStream(conn.getInputStream()) {
            // Only the classes RemoteSigningServlet sends back: the maps, their values and its exceptions
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                Class<?> c = super.resolveClass(desc);
                // The check runs after super.resolveClass has loaded the class, so subclass tests
                // can use it, and any other class ends deserialization with InvalidClassException.
                if (!RESPONSE_CLASSES.contains(desc.getName()) && !IOException.class.isAssignableFrom(c) && !GeneralSecurityException.class.isAssignableFrom(c))
                    throw new InvalidClassException(desc.getName(), "Unsupported class in response");
                return c;
            }
        };
        try {
            // A reply map carries either "exception" or "res". Security and IO exceptions are
            // rethrown as they are, and any other exception is wrapped.
            HashMap<String, Object> msg = (HashMap<String, Object>)in.readObject();
            Exception ex = (Exception) msg.get("exception");
            if (ex!=null) {
                if (ex instanceof GeneralSecurityException) {
                    throw (GeneralSecurityException) ex;
                } else if (ex instanceof IOException) {
                    throw (IOException) ex;
                } else {
                    throw PDFObject.wrapException(ex);
                }
            } else {
               return (Map<String,Object>) msg.get("res");
            }
        } catch(ClassNotFoundException e) { throw new IOException("Unknown class in server response: "+e.getMessage(), e);
        } finally { in.close(); }
    }

}
