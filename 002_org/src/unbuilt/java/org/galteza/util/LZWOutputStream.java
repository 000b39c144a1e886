/*
 * LZW-encodes a byte stream into variable-width codes written through a BitStreamOutputStream,
 * using 256 as the clear code, 257 as the end code and 258 upward for new strings. A 9001-slot
 * open-addressed hash table maps each (prefix code, next byte) pair to its dictionary code. The
 * first write resets the table and emits a clear code, and close() emits the pending prefix
 * followed by the end code.
 */
package org.galteza.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A LZW encoder.
 */
public final class LZWOutputStream extends OutputStream
{
    /**
     * prefix holds the code of the longest string matched so far, or -1 before the first byte.
     */
    private int codeSize, prefix, nextCode;
    private BitStreamOutputStream bits;
    private final OutputStream out;
    private final long[] hashKeys = new long[9001];
    private final int[] hashCodes = new int[9001];

    public LZWOutputStream(OutputStream out) {
        this.out = out;
        this.bits = new BitStreamOutputStream(out);
        codeSize = 9;
        nextCode = 258;
        prefix = -1;
    }

    public void write(int k) throws IOException {
        int b = k & 0xff;
        if (prefix < 0) {
            resetHashTable();
            writeCode(256);
            prefix = b;
            return;
        }
        // The byte sits above 12 bits of prefix, and codes stay below 4094, so keys never overlap
        // and are never negative; that lets -1 mark an empty slot.
        long hashKey = (b << 12) + prefix;
        int i = b << 5 ^ prefix;
        if (i >= 9001) i -= 9001;
        long k2 = hashKeys[i];
        if (k2 == hashKey) {
            prefix = hashCodes[i];
            return;
        }
        if (k2 >= 0) {
            // Collisions step backward by 9001 - i, wrapping modulo 9001, until the key or an
            // empty slot is found.
            int j = i == 0 ? 1 : 9001 - i;
            do {
                if ((i -= j) < 0) i += 9001;
                k2 = hashKeys[i];
                if (k2 == hashKey) {
                    prefix = hashCodes[i];
                    return;
                }
            } while (k2 >= 0);
        }
        writeCode(prefix);
        prefix = b;
        hashKeys[i] = hashKey;
        hashCodes[i] = nextCode++;
        // Width grows once nextCode exceeds the largest code that fits: at 9 bits, nextCode 512 >
        // 511 switches to 10 bits. At 4094 a clear code restarts the dictionary.
        if (nextCode == 4094) {
            writeCode(256);
            resetHashTable();
            codeSize = 9;
            nextCode = 258;
        } else if (nextCode > (1 << codeSize) - 1) {
            codeSize++;
        }
    }

    private void resetHashTable() {
        final int l = hashKeys.length;
        for (int i = 0; i < l; i++) {
            hashKeys[i] = -1L;
            hashCodes[i] = -1;
        }
    }

    public void write(byte b[]) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte b[], int offset, int l) throws IOException {
        for (int i = 0; i < l; i++) write(b[offset+i]);
    }

    private final void writeCode(int code) throws IOException {
        bits.write(code, codeSize);
    }

    public void flush() throws IOException {
        // The pending prefix and end code 257 are emitted once, by close(). Bits short of a whole
        // byte stay pending, since padding them here would corrupt the codes that follow.
        out.flush();
    }

    public void close() throws IOException {
        if (prefix >= 0) writeCode(prefix);
        writeCode(257);
        bits.close();
    }
}
