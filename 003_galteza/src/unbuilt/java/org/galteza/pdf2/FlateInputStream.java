/*
 * Decompresses zlib/Flate data pulled from the wrapped stream, feeding it to an Inflater in
 * 512-byte chunks whenever the inflater asks for more input. Malformed or truncated input does not
 * throw: read returns -1, logs a warning under code ZL1 and sets the flag that isDamaged reports.
 * After close, read, skip and fill throw IOException.
 */
package org.galteza.pdf2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.galteza.util.DamageSensing;

class FlateInputStream extends FilterInputStream implements DamageSensing {

    private boolean closed = false;
    private boolean damaged = false;
    /**
     * Set when the inflater reports it is finished or needs a dictionary, or when skip reaches the
     * end; available then reports 0.
     */
    private boolean endOfData = false;

    protected Inflater inf;
    protected byte[] buf;
    /**
     * Byte count from the last fill, or -1 once the source stream has ended.
     */
    protected int len;

    /**
     * Scratch array so the single-byte read goes through the same inflate path as the array read.
     */
    private byte[] singleByte = new byte[1];
    private byte[] skipBuffer = new byte[512];

    private void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
    }

    public FlateInputStream(InputStream in) {
        super(in);
        inf = new Inflater();
        buf = new byte[512];
    }

    public int read() throws IOException {
        ensureOpen();
        // Masking maps a byte such as 0xFF to 255, so a data byte can never be mistaken for the -1
        // end marker.
        return (read(singleByte, 0, 1) == -1) ? -1 : singleByte[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        ensureOpen();
        // Any negative term sets the sign bit, so one compare catches a negative off or len, an
        // off+len overflow, or a range past the array end; for example off=10, len=5 and
        // b.length=12 gives 12-15=-3 and throws.
        if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        try {
            int n;
            // inflate returns 0 when it needs input, is finished or needs a dictionary, so the
            // loop refills until it produces at least one byte.
            while ((n = inf.inflate(b, off, len)) == 0) {
                // No dictionary is ever supplied here, so a stream that asks for one is treated as
                // ended.
                if (inf.finished() || inf.needsDictionary()) {
                    endOfData = true;
                    return -1;
                }
                if (inf.needsInput()) {
                    // The source ran out while the inflater still wanted input, so the compressed
                    // data was cut short.
                    if (!fill()) {
                        damaged = true;
                        PDF.LOGGER.warning("ZL1", "Truncated Flate stream: Data may be corrupt");
                        return -1;
                    }
                }
            }
            return n;
        } catch (DataFormatException e) {
            damaged = true;
            PDF.LOGGER.warning("ZL1", "Invalid Flate stream ("+e.getMessage()+"): Data may be corrupt");
            return -1;
        }
    }

    public int available() throws IOException {
        ensureOpen();
        // This is only ever 0 or 1, signalling whether more data may follow rather than giving a
        // byte count.
        return (endOfData ? 0 : 1);
    }

    public long skip(long n) throws IOException {
        if (n < 0) {
            throw new IllegalArgumentException("negative skip length");
        }
        ensureOpen();
        // The count is capped at Integer.MAX_VALUE because the running total is an int.
        int max = (int)Math.min(n, Integer.MAX_VALUE);
        int total = 0;
        while (total < max) {
            int len = max - total;
            if (len > skipBuffer.length) {
                len = skipBuffer.length;
            }
            len = read(skipBuffer, 0, len);
            if (len == -1) {
                endOfData = true;
                break;
            }
            total += len;
        }
        return total;
    }

    public void close() throws IOException {
        if (!closed) {
            // end releases the inflater's native resources; the closed flag makes a second close
            // do nothing.
            inf.end();
            in.close();
            closed = true;
        }
    }

    protected boolean fill() throws IOException {
        ensureOpen();
        len = in.read(buf, 0, buf.length);
        if (len == -1) {
            return false;
        }
        inf.setInput(buf, 0, len);
        return true;
    }

    public boolean markSupported() {
        return false;
    }

    public synchronized void mark(int readlimit) {
    }

    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    public boolean isDamaged() {
        return damaged;
    }
    
}
