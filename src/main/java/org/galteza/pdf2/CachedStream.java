package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.galteza.util.CountingOutputStream;

/**
 * The placeholder for one variable (such as Contents or ByteRange) of a pending
 * {@link FormSignature}. When the writer reaches it, it notes its offset in the file, reserves
 * {@link #getLength} bytes there and collects everything written after it (up to the next
 * placeholder) instead of passing it on. The writer's CountingOutputStream stops digesting at
 * the first placeholder; {@link FormSignature#writeSignedContent} then digests the collected
 * bytes, signs, and writes each value followed by the bytes collected behind it.
 */
final class CachedStream extends PDFObject {

    private final int length;
    private final ByteArrayOutputStream cache = new ByteArrayOutputStream();
    private int offset = -1;

    /**
     * @param length the number of bytes to reserve for the value
     */
    CachedStream(int length) {
        this.length = length;
    }

    /**
     * Return the number of bytes reserved for the value
     */
    int getLength() {
        return length;
    }

    /**
     * Return the offset of the value in the file, or -1 if not written yet
     */
    int getOffset() {
        return offset;
    }

    /**
     * Return the bytes written to the file after this placeholder
     */
    InputStream getInputStream() {
        return new ByteArrayInputStream(cache.toByteArray());
    }

    void writeObject(XRefTable xreftable, OutputStream out, EncryptionHandler enc, int objnumber, int gennumber) throws IOException {
        if (!(out instanceof CountingOutputStream)) {
            throw new IllegalStateException("Pending signature can only be written directly to the file");
        }
        CountingOutputStream cout = (CountingOutputStream)out;
        offset = (int)cout.tell();
        cout.setMessageDigest(null);
        cout.setOutputStream(cache);
        cout.incrementPosition(length);
    }

    public String toString() {
        return "<placeholder " + length + " bytes at " + offset + ">";
    }
}
