/*
 * A MessageDigest that feeds every update both to the parent digest and to the signer's
 * signatureEngine, so hashing the data also signs it in the same pass. reset and the digest calls
 * go to the parent alone. The engine methods throw; the public methods overridden here do not
 * reach them.
 */
package org.galteza.pdf2;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.SignatureException;

class TeeDigest extends MessageDigest {
    final Pkcs7Signature signer;
    final MessageDigest parent;
    TeeDigest(Pkcs7Signature signer, String name, MessageDigest parent) {
        super(name);
        this.signer = signer;
        this.parent = parent;
    }
    protected byte[] engineDigest() {
        throw new UnsupportedOperationException();
    }
    protected int engineDigest(byte[] x, int a, int b) {
        throw new UnsupportedOperationException();
    }
    protected int engineGetDigestLength() {
        throw new UnsupportedOperationException();
    }
    protected void engineReset() {
        throw new UnsupportedOperationException();
    }
    protected void engineUpdate(byte x) {
        throw new UnsupportedOperationException();
    }
    protected void engineUpdate(byte[] x, int a, int b) {
        throw new UnsupportedOperationException();
    }
    /**
     * Only the parent is reset; data already sent to the signature engine stays there.
     */
    public void reset() {
        parent.reset();
    }
    public void update(byte[] x) {
        update(x, 0, x.length);
    }
    public void update(byte[] x, int a, int b) {
        parent.update(x, a, b);
        try {
            signer.signatureEngine.update(x, a, b);
        } catch (SignatureException e) {
            // update may not throw SignatureException, so it is rethrown wrapped as unchecked.
            throw PDFObject.wrapException(e);
        }
    }
    public void update(byte x) {
        parent.update(x);
        try {
            signer.signatureEngine.update(x);
        } catch (SignatureException e) {
            throw PDFObject.wrapException(e);
        }
    }
    /**
     * Goes through the two-way update so that these last bytes reach the signer too.
     */
    public byte[] digest(byte[] x) {
        update(x);
        return digest();
    }
    public int digest(byte[] x, int a, int b) throws DigestException {
        return parent.digest(x, a, b);
    }
    public byte[] digest() {
        return parent.digest();
    }
}
