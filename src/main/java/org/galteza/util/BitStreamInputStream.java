package org.galteza.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream for reading bit-level data from an input stream. By default bits are
 * read most significant bit first; with <code>lsbFirst</code> they are read
 * from the least significant bit of each byte, and the first bit read is the
 * lowest bit of the field (as in GIF LZW data or CCITT data with FillOrder 2).
 */
public class BitStreamInputStream extends FilterInputStream {
    private final boolean lsbFirst;
    private int bitFieldSize = 8;
    /**
     * Bits of buf not yet read; 0 means the next byte must be fetched.
     */
    private int bitsLeft;
    private int buf;
    private long bitpos;

    public BitStreamInputStream(InputStream in) {
        this(in, false);
    }

    public BitStreamInputStream(InputStream in, boolean lsbFirst) {
        super(in);
        this.lsbFirst = lsbFirst;
    }

    public void setBitFieldSize(int n) {
        if (n > 32 || n < 1)
            throw new IllegalArgumentException("BitField size "+n+" not between 1 and 32.");
        bitFieldSize = n;
    }

    /**
     * Read a field of the size set by <code>setBitFieldSize()</code>, or return -1
     * if the end of the stream is reached first.
     */
    public int readBitField() throws IOException {
        return readbits(bitFieldSize);
    }

    /**
     * Read <code>n</code> bits (up to 32) as an int, or return -1 at the end of the stream.
     */
    public int readbits(int n) throws IOException {
        return (int)readbitslong(n);
    }

    /**
     * Read <code>n</code> bits (up to 63) as a long, or return -1 at the end of the stream.
     */
    public long readbitslong(int n) throws IOException {
        long v = 0;
        for (int i=0;i<n;i++) {
            if (bitsLeft == 0) {
                int b = in.read();
                if (b < 0)
                    return -1;
                buf = b;
                bitsLeft = 8;
            }
            if (lsbFirst) {
                v |= (long)((buf >> (8 - bitsLeft)) & 1) << i;
            } else {
                v = (v << 1) | ((buf >> (bitsLeft - 1)) & 1);
            }
            bitsLeft--;
            bitpos++;
        }
        return v;
    }

    /**
     * Return the number of bits read so far.
     */
    public long tell() {
        return bitpos;
    }

    public int read() throws IOException {
        return readbits(8);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        for (int i=0;i<len;i++) {
            int c = read();
            if (c < 0)
                return i == 0 ? -1 : i;
            b[off+i] = (byte)c;
        }
        return len;
    }

    public long skip(long n) throws IOException {
        long i = 0;
        while (i < n && read() >= 0)
            i++;
        return i;
    }

    public boolean markSupported() {
        return false;
    }
}
