/*
 * Buffers bytes bound for another OutputStream while counting every byte accepted, and can feed
 * them to a MessageDigest as they leave the buffer. Small writes are copied into a fixed buffer
 * and pushed out by flushBuffer. Writes larger than the whole buffer go straight through after
 * pending bytes are flushed, which keeps byte order. The digest and the target stream are both
 * updated at flush time, so setMessageDigest and setOutputStream flush first to keep earlier bytes
 * with the previous digest and stream.
 */
package org.galteza.util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Wraps another <tt>OutputStream</tt> so that the number of 
 * bytes written to that stream can be calculated, with an optional MessageDigest as well
 */
public class CountingOutputStream extends OutputStream {
    protected OutputStream out;
    protected MessageDigest digest;
    /**
     * Bytes accepted so far, whether still buffered or already written, plus any amounts given to
     * incrementPosition.
     */
    protected int streamcount;
    private int bufferPos;
    private byte[] buffer;
    
    public CountingOutputStream(OutputStream out) {
        this(out, 8192);
    }
    
    public CountingOutputStream(OutputStream out, int bufferSize) {
        this.out = out;
        buffer = new byte[bufferSize];
    }

    /**
     * Set or clear the Messagedigest to use for subsequent writes
     */
    public void setMessageDigest(MessageDigest digest) throws IOException {
        flushBuffer();
        this.digest = digest;
    }
    
    public MessageDigest getMessageDigest() {
        return digest;
    }

    public void write(String b) throws IOException {
        int len = b.length();
        for(int i=0; i<len; i++) {
            char c = b.charAt(i);
            // Chars above 255 become '?' and others are written as one byte, e.g. 'é' (233) writes
            // byte 233.
            write(c > 255 ? '?' : (int)c);
        }
    }
    
    public void write(int b) throws IOException {
        if(bufferPos >= buffer.length) {
            flushBuffer();
        }
        buffer[bufferPos++] = (byte)b;
        streamcount++;
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void close() throws IOException {
        flush();
        out.close();
    }
    
    public void write(byte[] buf, int off, int len) throws IOException {
        if(len > buffer.length) {
            flushBuffer();
            if(digest != null) {
                digest.update(buf, off, len);
            }
            out.write(buf, off, len);
        } else {
            // Example with an 8192-byte buffer: at bufferPos 8000 a 500-byte write exceeds the 192
            // free bytes, so the buffer is flushed and the 500 bytes start at position 0.
            if(len > buffer.length - bufferPos) {
                flushBuffer();
            }
            System.arraycopy(buf, off, buffer, bufferPos, len);
            bufferPos += len;
        }
        streamcount += len;
    }
    
    public int tell() {
        return streamcount;
    }

    public void flushBuffer() throws IOException {
        if(bufferPos > 0) {
            if(digest != null) {
                digest.update(buffer, 0, bufferPos);
            }
            out.write(buffer, 0, bufferPos);
            bufferPos = 0;
        }
    }
    
    public void flush() throws IOException {
        flushBuffer();
        out.flush();
    }
    
    public OutputStream getOutputStream() {
        return out;
    }
    
    public void setOutputStream(OutputStream out) throws IOException {
        flushBuffer();
        this.out = out;
    }
    
    /**
     * Increment the position count of the underlying stream
     */
    public void incrementPosition(int i) {
        streamcount += i;
    }

}
