package org.galteza.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * This is an output stream that can keep track of the number of bytes written, and
 * (optionally) write the bytes to a digest as they are written.
 */
public class CountingOutputStream extends BufferedOutputStream
{
    /**
     * When set, every byte passed to write is also fed to this digest at write time, whether or
     * not it has been flushed yet.
     */
    private MessageDigest md;
    private long position;

    public CountingOutputStream(OutputStream os)
    {
        this(os, 8192);
    }

    public CountingOutputStream(OutputStream os, int bufsize)
    {
        super(os, bufsize);
    }

    /**
     * Set the message digest. It should be in clean state -- ie it will not
     * be reset for you
     */
    public void setMessageDigest(MessageDigest md) throws IOException {
        // Digesting happens in write, not in flush, so a digest set here only sees bytes written
        // after this call.
        flush();
        this.md = md;
    }

    /**
     * Get a message digest, if it was set
     */
    public MessageDigest getMessageDigest() {
        return md;
    }

    /**
     * Write a String to the stream, one byte per character. Characters
     * above 255 are written as '?'
     */
    public void write(String s) throws IOException {
        int l = s.length();
        byte b[] = new byte[l];
        for (int i = 0; i < l; i++) {
            char c = s.charAt(i);
            // Characters 0-255 keep their low byte, so Latin-1 text round-trips; anything wider
            // becomes one '?' byte and the length is unchanged.
            if (c > 255) {
                b[i] = '?';
            } else {
                b[i] = (byte)c;
            }
        }
        write(b, 0, l);
    }

    public void write(int i) throws IOException {
        try {
            super.write(i);
            if (md != null) {
                md.update((byte)i);
            }
        } catch (IOException e) {
            throw e;
        }
        // Only reached if the write did not throw, so a failed write leaves tell() unchanged.
        position++;
    }

    public void write(byte b[]) throws IOException {
        write(b, 0, b.length);
    }

    public void close() throws IOException {
        flush();
        super.close();
	}

    public void write(byte b[], int i, int l) throws IOException {
        try {
            // BufferedOutputStream's array write does not go through write(int), so these bytes
            // are counted and digested once, here.
            super.write(b, i, l);
            if (md != null) {
                md.update(b, i, l);
            }
        } catch (IOException e) {
            throw e;
        }
        position += l;
    }

    /**
     * current position in stream of the next byte to write
     */
    public long tell() {
        return position;
    }

    public void flushBuffer() throws IOException {
        flush();
    }

    public void flush() throws IOException {
        super.flush();
    }

    public OutputStream getOutputStream() {
        return out;
    }

    /**
     * Change the OutStream. It should be the same stream it was earlier, just
     * moved or copied somewhere else
     */
    public void setOutputStream(OutputStream out) throws IOException {
        // Flushed first so bytes already buffered reach the old stream before the switch.
        flush();
        this.out = out;
    }

    /**
     * Change the position as if write(b, 0, l) was called, but don't actually write anything. Useful
     * if we're counting some segment of a file and copying it to somewhere else.
     */
    public void incrementPosition(long l) {
        // Neither the digest nor the underlying stream sees these bytes; only tell() moves.
        position += l;
    }
}
