/*
 * Wraps a MessageDigest so that every byte fed to it also goes into the owner's signature. Updates
 * go to both the parent digest and owner.signature, while digest() and reset() act on the parent
 * alone. A SignatureException is rethrown through PDFObject.wrapSignatureException.
 */
package org.galteza.pdf2;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.SignatureException;

class SignatureDigest extends MessageDigest {

    final MessageDigest parent;
    final DigestSigner owner;

    /**
     * digestGuid is passed to MessageDigest as the algorithm name, while parent does the hashing.
     */
    SignatureDigest(DigestSigner owner, String digestGuid, MessageDigest parent) {
        super(digestGuid);
        this.owner = owner;
        this.parent = parent;
    }

    @Override
    protected byte[] engineDigest() {
        // Every engine method throws, so only the public methods overridden below can be used; an
        // inherited method that reaches the engine fails.
        throw new UnsupportedOperationException();
    }

    @Override
    protected int engineDigest(byte[] buf, int pos, int off) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected int engineGetDigestLength() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void engineReset() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void engineUpdate(byte b) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void engineUpdate(byte[] buf, int pos, int len) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reset() {
        // Only the parent is reset; the signature keeps the data already given to it.
        parent.reset();
    }

    @Override
    public void update(byte[] buf) {
        update(buf, 0, buf.length);
    }

    @Override
    public void update(byte[] buf, int pos, int len) {
        parent.update(buf, pos, len);
        try {
            owner.signature.update(buf, pos, len);
        } catch (SignatureException e) {
            throw PDFObject.wrapSignatureException(e);
        }
    }

    @Override
    public void update(byte b) {
        parent.update(b);
        try {
            owner.signature.update(b);
        } catch (SignatureException e) {
            throw PDFObject.wrapSignatureException(e);
        }
    }

    @Override
    public byte[] digest(byte[] buf) {
        // The last block passes through update(), so it reaches the signature before the parent
        // finishes.
        update(buf);
        return digest();
    }

    @Override
    public int digest(byte[] buf, int pos, int len) throws DigestException {
        return parent.digest(buf, pos, len);
    }

    @Override
    public byte[] digest() {
        return parent.digest();
    }
}
