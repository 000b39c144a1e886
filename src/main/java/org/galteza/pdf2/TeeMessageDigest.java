/*
 * Sends each update both to a parent digest and to outer's signatureEngine, so one pass over the
 * data feeds both the hash and the signature. Results and reset go only to the parent. The engine
 * methods throw; the public methods overridden here reach the parent directly instead.
 */
package org.galteza.pdf2;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.SignatureException;

/**
 * A digest that passes every update both to a parent digest and to the
 * outer object's signature, returning the parent's digest.
 */
class TeeMessageDigest extends MessageDigest {
    final MessageDigest parent;
    final Pkcs7Signature outer;

    TeeMessageDigest(Pkcs7Signature outer, String digest, MessageDigest parent) {
        super(digest);
        this.outer = outer;
        this.parent = parent;
    }

    protected byte[] engineDigest() {
        throw new UnsupportedOperationException();
    }
    protected int engineDigest(byte[] buf, int ofs, int len) {
        throw new UnsupportedOperationException();
    }
    protected int engineGetDigestLength() {
        throw new UnsupportedOperationException();
    }
    protected void engineReset() {
        throw new UnsupportedOperationException();
    }
    protected void engineUpdate(byte data) {
        throw new UnsupportedOperationException();
    }
    protected void engineUpdate(byte[] data, int ofs, int len) {
        throw new UnsupportedOperationException();
    }

    /**
     * Only the parent is reset; the signature engine keeps whatever it has already received.
     */
    public void reset() {
        parent.reset();
    }
    public void update(byte[] data) {
        update(data, 0, data.length);
    }
    /**
     * A SignatureException is rethrown as whatever PDFObject.wrapException returns, since this
     * method cannot declare it.
     */
    public void update(byte[] data, int ofs, int len) {
        parent.update(data, ofs, len);
        try {
            outer.signatureEngine.update(data, ofs, len);
        } catch (SignatureException e) {
            throw PDFObject.wrapException(e);
        }
    }
    public void update(byte data) {
        parent.update(data);
        try {
            outer.signatureEngine.update(data);
        } catch (SignatureException e) {
            throw PDFObject.wrapException(e);
        }
    }
    /**
     * Going through update means the data also reaches the signature engine before the parent's
     * digest is returned.
     */
    public byte[] digest(byte[] data) {
        update(data);
        return digest();
    }
    /**
     * This writes the parent's digest into data at ofs and feeds nothing to the signature engine.
     */
    public int digest(byte[] data, int ofs, int len) throws DigestException {
        return parent.digest(data, ofs, len);
    }
    public byte[] digest() {
        return parent.digest();
    }
}
