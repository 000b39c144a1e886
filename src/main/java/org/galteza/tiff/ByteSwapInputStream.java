package org.galteza.tiff;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that swaps each pair of bytes
 */
class ByteSwapInputStream extends FilterInputStream {
    private int firstByte, secondByte;
    private boolean hasBufferedByte;

    ByteSwapInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        if (hasBufferedByte) {
            hasBufferedByte = false;
            return firstByte;
        }
        firstByte = super.read();
        secondByte = super.read();
        if (secondByte < 0) {
            return firstByte;
        }
        hasBufferedByte = true;
        return secondByte;
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (len == 1) { // Just bother calling "read" to sort everything out
            int ch = read();
            if (ch < 0) {
                return -1;
            } else {
                b[off] = (byte)ch;
                return 1;
            }
        }
        int bufoff = 0;
        if (hasBufferedByte) {
            if (firstByte < 0) {
                return -1;
            }
            b[off] = (byte)firstByte;
            hasBufferedByte = false;
            bufoff = 1;
        }
        int bytesread = super.read(b, off + bufoff, len - bufoff);
        if (bytesread < 0) {
            // At end of stream, a byte held back from the last call is returned alone and
            // unswapped.
            return bufoff == 1 ? 1 : -1;
        }
            
        // An odd count leaves one byte without its partner. The partner is read here and takes
        // its place, and the byte itself is held back and returned first by the next call.
        if ((bytesread & 1) == 1) {
            int partner = super.read();
            if (partner >= 0) {
                hasBufferedByte = true;
                firstByte = b[off+bufoff+bytesread-1] & 0xFF;
                b[off+bufoff+bytesread-1] = (byte)partner;
            }
        }
        for (int k=bufoff;k+1<bufoff+bytesread;k+=2) {
            byte hi = b[off+k];
            b[off+k] = b[off+k+1];
            b[off+k+1] = hi;
        }
        return bufoff + bytesread;
    }

    @Override
    public long skip(long n) throws IOException {
        // Goes through read() one byte at a time so the byte pairing is not broken.
        long c = 0L;
        while (n-- > 0) {
            if (read() >= 0) {
                c++;
            } else {
                break;
            }
        }
        return c;
    }
}
