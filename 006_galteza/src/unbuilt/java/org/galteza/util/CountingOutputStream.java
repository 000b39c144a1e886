package org.galteza.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * An extension to <code>BufferedOutputStream</code> which counts the bytes
 * written to it and can optionally update a running message digest.
 */

public class CountingOutputStream extends BufferedOutputStream {

    protected MessageDigest digest;
    /**
     * Counts bytes given to write(), including any still held in the buffer, plus any
     * incrementPosition() amounts.
     */
    protected volatile long streamcount;

    public CountingOutputStream(OutputStream out) {
        this(out, 8192);
    }
    
    public CountingOutputStream(OutputStream out, int size) {
        super(out, size);
    }

    // Object to compute a running message digest over the bytes written
    
    public void setMessageDigest(MessageDigest digest) throws IOException {
        // Buffered bytes are flushed first. Bytes written before this call are never added to the
        // new digest.
        flush();
        this.digest = digest;
    }

    public MessageDigest getMessageDigest() {
    	return digest;
    }

    public void write(String s) throws IOException {
        int l = s.length();
        byte[] b = new byte[l];
        for (int i=0; i<l; i++) {
            char c = s.charAt(i);
            // One byte per char, so tell() grows by the string length. Chars above 0xFF become '?'
            // (63), and the rest keep their low byte.
            b[i] = c > 0xFF ? 63 : (byte)c;
        }
        // Going through the array write updates the digest and count exactly once.
        write(b, 0, l);
    }

    public void write(int b) throws IOException {
        super.write(b);
        if (digest != null) {
            digest.update((byte)b);
        }
        streamcount++;
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void close() throws IOException {
        flush();
        super.close();
    }

    public void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        if (digest != null) {
            digest.update(b, off, len);
        }
        // The count grows by len whether or not a digest is set.
        streamcount += len;
    }

    /**
     * Return the total number of bytes written to this stream.
     */ 
    public long tell() {
        return streamcount;
    }
    
    /**
     * Flush the buffer to the underlying stream. It calls <code>flush()</code>
     * on it as well.
     */
    public void flushBuffer() throws IOException {
        flush();
    }

    /**
     * Flushes the buffer followed by a <code>flush</code>
     * on the underlying stream.
     */
    public void flush() throws IOException {
        super.flush();
    }

    /**
     * Return the underlying <code>OutputStream</code>.
     */
    public OutputStream getOutputStream() {
        return out;
    }

    /**
     * Set the underlying <code>OutputStream</code>, after first flushing
     * the buffer to the current stream.
     */
    public void setOutputStream(OutputStream out) throws IOException {
        flush();
        // Flushes first so buffered bytes reach the old stream. The count carries on unchanged.
        this.out = out;
    }
    
    /**
     * Increment the position within the stream.
     */
    public void incrementPosition(long amt) {
        // Moves tell() forward without writing anything or updating the digest.
        streamcount += amt;
    }
}
