/*
 * Wraps a MessageDigest so that, while the owning Pkcs7Signature is in PKCS#1 mode, every byte
 * written to the digest also goes to the owner's signature engine, letting one stream of updates
 * drive both. Digest results, digests into a buffer and reset reach only the wrapped digest.
 */
package org.galteza.pdf2;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.SignatureException;

/**
 * A MessageDigest that passes every update to its parent digest and, in
 * PKCS#1 mode, to the owner's signature as well.
 */
class SignatureDigest extends MessageDigest {
    private final MessageDigest parent;
    private final Pkcs7Signature owner;

    SignatureDigest(Pkcs7Signature owner, String algorithm, MessageDigest parent) {
        super(algorithm);
        this.owner = owner;
        this.parent = parent;
    }

    /**
     * Only the public methods overridden below delegate; any MessageDigest path that still reaches
     * these engine methods, such as getDigestLength, throws.
     */
    protected byte[] engineDigest() {
        throw new UnsupportedOperationException();
    }

    protected int engineDigest(byte[] buf, int off, int len) {
        throw new UnsupportedOperationException();
    }

    protected int engineGetDigestLength() {
        throw new UnsupportedOperationException();
    }

    protected void engineReset() {
        throw new UnsupportedOperationException();
    }

    protected void engineUpdate(byte b) {
        throw new UnsupportedOperationException();
    }

    protected void engineUpdate(byte[] buf, int off, int len) {
        throw new UnsupportedOperationException();
    }

    /**
     * Only the wrapped digest is reset; the signature engine keeps what it has already received.
     */
    public void reset() {
        parent.reset();
    }

    public void update(byte[] buf) {
        update(buf, 0, buf.length);
    }

    public void update(byte[] buf, int off, int len) {
        parent.update(buf, off, len);
        // The mode is read from the owner on each call. A SignatureException from the engine is
        // rethrown through PDFObject.wrapException.
        if (owner.pkcs1Mode) {
            try {
                owner.signatureEngine.update(buf, off, len);
            } catch (SignatureException e) {
                throw PDFObject.wrapException(e);
            }
        }
    }

    public void update(byte b) {
        parent.update(b);
        if (owner.pkcs1Mode) {
            try {
                owner.signatureEngine.update(b);
            } catch (SignatureException e) {
                throw PDFObject.wrapException(e);
            }
        }
    }

    /**
     * Goes through this class's update, so the final chunk also reaches the signature engine.
     */
    public byte[] digest(byte[] buf) {
        update(buf);
        return digest();
    }

    public int digest(byte[] buf, int off, int len) throws DigestException {
        return parent.digest(buf, off, len);
    }

    public byte[] digest() {
        return parent.digest();
    }
}
