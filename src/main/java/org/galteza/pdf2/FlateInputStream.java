/*
 * Inflates zlib (RFC1950) data read from a wrapped stream, using a java.util.zip.Inflater that
 * read refills through fill, 512 bytes at a time, whenever it runs out of input. Corrupt or
 * truncated data is reported as a "ZL1" warning and ends the stream with -1 instead of throwing.
 * The single-byte read and skip both go through the array read, and close ends the inflater and
 * closes the wrapped stream. After close, reading, skipping or filling throws IOException.
 */
package org.galteza.pdf2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The stream to unpack RFC1950-compressed data
 */
class FlateInputStream extends FilterInputStream {
    private boolean closed = false, eof = false;
    protected Inflater inf;
    protected byte[] buf;
    protected int len;
    private byte[] singleByte = new byte[1];
    private byte[] skipBuffer = new byte[512];

    private void ensureOpen() throws IOException {
        if (closed) { throw new IOException("Stream closed"); }
    }

    /**
     * Create a new <code>Flate</code> decoding stream.
     *
     * @param in the <code>InputStream</code> to read from
     */
    public FlateInputStream(InputStream in) {
        super(in);
        inf = new Inflater();
        buf = new byte[512];
    }

    public int read() throws IOException {
        ensureOpen();
        return read(singleByte, 0, 1)==-1 ? -1 : (int)singleByte[0]&0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        ensureOpen();
        // OR-ing the values gives a negative result if any one of them is negative, so a single
        // test catches a negative offset or length, an int overflow of off+len, and a range
        // running past the array; e.g. off=4, len=10 on a 12-byte array gives 12-14=-2 and throws.
        if ((off | len | (off+len) | (b.length - (off+len))) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        try {
            int n;
            // inflate returns 0 when it has no input, has finished or needs a preset dictionary,
            // so the loop refills input until some bytes come out or one of the ending cases is
            // hit.
            while ((n = inf.inflate(b, off, len)) == 0) {
                // No dictionary is ever set on the inflater here, so a stream that asks for one is
                // treated as ended.
                if (inf.finished() || inf.needsDictionary()) {
                    eof = true;
                    return -1;
                } else if (inf.needsInput() && !fill()) {
		    PDF.reportWarning("ZL1","Truncated Flate stream: Data may be corrupt");
                    return -1;
                }
            }
            return n;
        } catch (DataFormatException e) {
            PDF.reportWarning("ZL1","Invalid Flate stream ("+e.getMessage()+"): Data may be corrupt");
            return -1;
        }
    }

    public int available() throws IOException {
        ensureOpen();
        // Reports 1 rather than a real count, only signalling that the stream has not yet been
        // seen to end.
        if (eof) {
            return 0;
        } else {
            return 1;
        }
    }

    public long skip(long n) throws IOException {
        if (n < 0) {
            throw new IllegalArgumentException("negative skip length");
        }
        ensureOpen();
        int max = (int)Math.min(n, Integer.MAX_VALUE);
        int total = 0;
        while (total < max) {
            int len = max - total;
            if (len > skipBuffer.length) {
                len = skipBuffer.length;
            }
            len = read(skipBuffer, 0, len);
            if (len == -1) {
                eof = true;
                break;
            }
            total += len;
        }
        return total;
    }

    public void close() throws IOException {
        if (!closed) {
            inf.end();
            in.close();
            closed = true;
        }
    }

    /**
     * Fills input buffer with more data.
     */
    protected boolean fill() throws IOException {
        ensureOpen();
        len = in.read(buf, 0, buf.length);
        if (len == -1) {
            return false;
        } else {
            inf.setInput(buf, 0, len);
            return true;
        }
    }

    public boolean markSupported() { return false; }
    public synchronized void mark(int readlimit) {}
    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported"); 
    }
}
