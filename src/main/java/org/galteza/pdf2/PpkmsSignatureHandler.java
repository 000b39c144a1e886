/*
 * Signs through a remote server in two rounds. prepareToSign asks the server for the name, reason,
 * location and contact to record for a key alias. sign sends the finished document digest and
 * returns the PKCS#7 bytes from the reply. Each round is one HTTP POST whose body is a
 * Java-serialized map holding an action name and a request map. The reply is a serialized map
 * carrying either a result map or an exception that is rethrown here. prepareToSign must run
 * before sign, because it creates the MessageDigest that getMessageDigest hands out and sign
 * completes.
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

import org.galteza.util.Base64;

/**
 * Signature handler that asks a server for the signing name, reason, location
 * and contact and sends it the document digest to get the PKCS#7 signature.
 * <code>sign()</code> throws an exception if any of the values set by the
 * server has been changed.
 */
class PpkmsSignatureHandler extends PKCS7SignatureHandler {

    private MessageDigest digest;
    private String hashAlgorithm, name, reason, location, contact;
    private Map options;
    private URL url;

    PpkmsSignatureHandler(String hashAlgorithm, Map options, URL url) {
        this.url = url;
        // The options are copied into a new HashMap, so later changes to the caller's map do not
        // show here; a null map throws NullPointerException.
        this.options = new HashMap(options);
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

    protected void prepareToSign(KeyStore ks, String entry, char[] password) throws GeneralSecurityException {
        addBuildProperties();
        putNameValue("SubFilter", getSubFilter());
        try {
            HashMap req = new HashMap();
            req.put("alias", entry);
            // Values the server leaves out come back null. Each value is kept in a field for
            // sign()'s check and also applied through its setter.
            Map presign = request(url, "presign", req);
            name = (String)presign.get("name");
            reason = (String)presign.get("reason");
            location = (String)presign.get("location");
            contact = (String)presign.get("contact");
            setName(name);
            setReason(reason);
            setLocation(location);
            setContactInfo(contact);
            // Falls back to "Unknown" when the server supplies no name.
            this.signerName = name;
            if (this.signerName == null)
                this.signerName = "Unknown";
        } catch (IOException e) {
            // Wrapped because this method may only throw GeneralSecurityException.
            throw PDFObject.wrapException(e);
        }
        // An unknown algorithm name throws NoSuchAlgorithmException, a GeneralSecurityException.
        digest = MessageDigest.getInstance(hashAlgorithm);
    }

    public MessageDigest getMessageDigest() {
        return digest;
    }

    public X509Certificate[] getCertificates() throws CertificateException {
        return null;
    }

    public byte[] sign() throws GeneralSecurityException, IOException {
        // Only values the server actually supplied are checked. For example, a server reason
        // "Approved" followed by setReason("Checked") fails here, while a null server value leaves
        // the caller free to set anything.
        if (name != null && !name.equals(getName()))
            throw new GeneralSecurityException("Cannot override server-set signing name: was \""+name+"\" now \""+getName()+"\"");
        if (reason != null && !reason.equals(getReason()))
            throw new GeneralSecurityException("Cannot override server-set signing reason: was \""+reason+"\" now \""+getReason()+"\"");
        if (location != null && !location.equals(getLocation()))
            throw new GeneralSecurityException("Cannot override server-set signing location: was \""+location+"\" now \""+getLocation()+"\"");
        if (contact != null && !contact.equals(getContactInfo()))
            throw new GeneralSecurityException("Cannot override server-set signing contact-info: was \""+contact+"\" now \""+getContactInfo()+"\"");
        // digest() completes the hash and resets the MessageDigest, so all document bytes must
        // already have been fed in.
        byte[] digested = digest.digest();
        HashMap req = new HashMap();
        req.put("digest", digested);
        req.put("digestAlgorithm", hashAlgorithm);
        Map response = request(url, "sign", req);
        // Null if the server's result has no pkcs7 entry.
        return (byte[])response.get("pkcs7");
    }

    private static Map request(URL url, String action, HashMap req) throws IOException, GeneralSecurityException {
        HttpURLConnection c = (HttpURLConnection)url.openConnection();
        try {
            c.setInstanceFollowRedirects(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Basic credentials come from the user-info part of the URL, encoded as ISO-8859-1
            // bytes and then Base64.
            if (url.getUserInfo() != null)
                c.setRequestProperty("Authorization", "Basic "+Base64.encode(url.getUserInfo().getBytes("ISO-8859-1")));
        } catch (IOException e) {
            throw e;
        }
        c.setDoOutput(true);
        c.setUseCaches(false);
        // The whole request is written and the stream closed before the response is read.
        ObjectOutputStream out = new ObjectOutputStream(c.getOutputStream());
        HashMap request = new HashMap();
        request.put("action", action);
        request.put("req", req);
        try {
            out.writeObject(request);
        } finally {
            out.close();
        }
        try {
            return readResponse(c);
        } finally {
            // The connection is dropped after reading, whether readResponse returns or throws.
            c.disconnect();
        }
    }

    private static Map readResponse(URLConnection c) throws GeneralSecurityException, IOException {
        ObjectInputStream o = RemoteSignatureHandler.createResponseInputStream(c.getInputStream());
        try {
            HashMap resp = (HashMap)o.readObject();
            // A server-side GeneralSecurityException or IOException is rethrown as is, and any
            // other exception is wrapped. Without an exception the "res" map is returned, or null
            // if absent.
            Exception e = (Exception)resp.get("exception");
            if (e == null) {
                return (Map)resp.get("res");
            } else if (e instanceof GeneralSecurityException) {
                throw (GeneralSecurityException)e;
            } else if (e instanceof IOException) {
                throw (IOException)e;
            } else {
                throw PDFObject.wrapException(e);
            }
        } catch (ClassNotFoundException cnfe) {
            // Raised when the reply names a class not available locally; it is printed and then
            // wrapped.
            cnfe.printStackTrace();
            throw PDFObject.wrapException(cnfe);
        } finally {
            o.close();
        }
    }
}
