package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream for writing bit-level data to an output stream, most significant bit first.
 */
public final class BitStreamOutputStream extends FilterOutputStream {
    protected int bitsize;
    /**
     * Free bit positions left in buf, counted from the low end; 8 means nothing is pending.
     */
    protected int bitsToGo;
    protected int buf;
    protected int scanline;
    protected int linelength;
    protected int bitlength;

    public BitStreamOutputStream(OutputStream out) {
        super(out);
        setBitSize(8);
        bitsToGo = 8;
    }
    
    public void setBitSize(int n) {
        if (n > 32 || n < 1)
            throw new IllegalArgumentException("BitField size "+n+" not between 1 and 32.");
        bitsize = n;
    }

    /**
     * Set the scanline, in number of bits. If the scanline is not a multiple of 8,
     * each time a further scanline's worth of bits has been written the stream
     * is padded with 0 bits to the next byte boundary.
     * @param scanline the scanline, in bits. 
     */
    public void setScanline(int scanline) {
        this.scanline = scanline;
    }
    
    /**
     * Return the number of bits that constitute a scanline, as set by
     * <code>setScanline()</code>.
     */
    public int getScanline() {
        return this.scanline;
    }

    /**
     * Write a single bit to the output stream.
     */
    public void write(boolean b) throws IOException {
        write(b ? 1 : 0, 1);
    }
    
    /**
     * Write the lowest bits of the supplied integer, using the size set by
     * <code>setBitSize()</code>.
     */
    public void write(int i) throws IOException {
        write(i, bitsize);
    }

    /** 
     * Write the lowest <code>nbits</code> bits of the supplied integer to 
     * the output stream, most significant bit first.
     *
     * @param i the integer to write
     * @param nbits the number of bits to write
     */
    public void write(int i, int nbits) throws IOException {
        bitlength += nbits;
        // Line length is only tracked when the scanline is not a whole number of bytes. A scanline
        // of 0 or a multiple of 8 never pads.
        if ((scanline & 7) != 0) {
            linelength += nbits;
        }
        i &= (int) ((1L << nbits) - 1);
        if (nbits < bitsToGo) {
            bitsToGo -= nbits;
            // New bits go just below those already in buf, keeping most significant bit first.
            buf |= (i << (bitsToGo)); 
        } else if (nbits == bitsToGo) {
            out.write(buf | i);
            buf = 0;
            bitsToGo = 8;
        } else {
            // n is the number of bits of i left after filling the current byte. E.g. with 3 free
            // bits and nbits 12, the top 3 bits complete buf and one full byte follows. The last
            // bit then waits at the top of buf with bitsToGo 7.
            int n = nbits - bitsToGo;
            out.write(buf | (i >> n));
            while (n >= 8) {
                n -= 8;
                out.write((i >> n) & 255);
            }
            bitsToGo = 8 - n;
            buf = (i << bitsToGo) & 255;
        }
        // Padding happens only when linelength equals scanline exactly, so a write must not cross
        // the end of a scanline. E.g. scanline 10 pads 6 zero bits. The nested call raises
        // linelength past scanline, so it does not pad again.
        if ((scanline & 7) != 0 && linelength == scanline) {
            write(0, 8-(scanline & 7));
            linelength = 0;
        }
    }

    /**
     * Writes any buffered bits and flushes the stream.
     * If the remaining bits don't align on a byte boundary
     * the remaining bits of the final byte are set to 0
     */
    public void flush() throws IOException {
        // Zero bits complete the partial byte and count toward bitlength.
        if (bitsToGo < 8) {
            write(0, bitsToGo);
        }
        super.flush();
    }

    public void close() throws IOException {
        flush();
        super.close();
    }

    /**
     * Return the total number of bits written to the stream so far
     */
    public int bitlength() {
        return bitlength;
    }

}
