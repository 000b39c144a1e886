/*
 * Returns only the bytes of the wrapped stream that fall inside the (offset, length) pairs in
 * gaps, reading and discarding the rest; position counts bytes taken from the wrapped stream and
 * index points at the current pair.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads only the byte ranges of the underlying stream given as (offset, length) pairs.
 */
class GapInputStream extends InputStream {
    private InputStream in;
    private int position, index;
    private int gaps[];

    GapInputStream(InputStream in, int gaps[]) {
        this.in = in;
        this.gaps = gaps;
    }

    public int read() throws IOException {
        if (index == gaps.length) { return -1; }
        // When the current range ends, moves on to the next pair; e.g. gaps {2,3} yields bytes 2,
        // 3 and 4, then -1.
        if ((gaps[index] + gaps[index+1]) == position) {
            index+=2;
            if (index==gaps.length) { return -1; }
            int nextEnd = gaps[index] + gaps[index+1];
        }
        int nextGap = gaps[index];
        while (position < nextGap) {
            in.read();
            position++;
        }
        position++;
        return in.read();
    }

}
