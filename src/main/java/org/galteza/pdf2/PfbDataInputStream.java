/*
 * Reads a PFB font file as one continuous stream of its segment payloads. Each segment opens with
 * a 0x80 marker, a type byte and a four-byte little-endian length. read() parses such a header
 * whenever segmentLength is zero, then passes payload bytes through one by one, counting down.
 * Bulk reads loop over read(), and a type-3 header ends the stream.
 */
package org.galteza.pdf2;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

// Returns the data of a PFB stream, skipping the segment headers
final class PfbDataInputStream extends FilterInputStream {
    /**
     * Bytes left in the current segment; zero means a header comes next.
     */
    private int segmentLength;

    PfbDataInputStream(final InputStream in) {
        super(in);
        this.segmentLength = 0;
    }

    @Override
    public String toString() {
        return "pfb(" + this.in + ")";
    }

    @Override
    public int read(final byte[] b) throws IOException {
        return this.read(b, 0, b.length);
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n = 0;
        int c;
        while (n < len && (c = this.read()) >= 0) {
            b[off + n++] = (byte) c;
        }
        // A partial read at end of stream returns its count; -1 comes back only when nothing was
        // read.
        return (n == 0) ? -1 : n;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        // This is a loop, so a zero-length segment is skipped and the next header is read.
        while (this.segmentLength == 0) {
            final int c = this.in.read();
            if (c < 0) {
                return -1;
            }
            if (c != 128) {
                throw new IOException("Missing 0x80 marker: " + Integer.toHexString(c));
            }
            final int x = this.in.read();
            // Types 1 and 2 carry data. Their length bytes come lowest first, so 0x10 0x27 0x00
            // 0x00 gives 10000.
            if (x == 1 || x == 2) {
                final int b0 = this.in.read();
                this.segmentLength |= b0;
                if (b0 < 0) {
                    throw new EOFException();
                }
                final int b1 = this.in.read();
                this.segmentLength |= b1 << 8;
                if (b1 < 0) {
                    throw new EOFException();
                }
                final int b2 = this.in.read();
                this.segmentLength |= b2 << 16;
                if (b2 < 0) {
                    throw new EOFException();
                }
                final int b3 = this.in.read();
                this.segmentLength |= b3 << 24;
                if (b3 < 0) {
                    throw new EOFException();
                }
            } else {
                if (x == 3) {
                    return -1;
                }
                throw new IOException("Unknown PFB block " + x);
            }
        }
        --this.segmentLength;
        return this.in.read();
    }
}
