/*
 * Exposes only selected byte ranges of a source stream, given as a flat array of (start, length)
 * pairs. offset tracks how far into the source has been read or skipped, rangeEnd marks where the
 * current range stops, and rangeIndex starts at -2 so that the first seek lands on the first pair.
 * When the current range is used up, the next range is found by skipping forward in the source, so
 * each start must be at or after the previous range's end. When zeroGaps is set, the skipped byte
 * count is returned as zeros before the next range's data.
 */
package org.galteza.pdf2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wrap an InputStream so that only certain byte ranges, given in the constructor
 * as (start, length) pairs, are read. The bytes between ranges are skipped, or
 * returned as zeros if requested.
 */
class RangedInputStream extends InputStream {

    private final InputStream source;
    private final long[] ranges;
    private final boolean zeroGaps;
    private long offset;
    private long rangeEnd;
    private int rangeIndex;
    private int zeroRemaining;

    RangedInputStream(InputStream source, long[] ranges, boolean zeroGaps) {
        this.source = source;
        this.ranges = ranges;
        this.zeroGaps = zeroGaps;
        rangeIndex = -2;
    }

    /**
     * On the first call, offset and rangeEnd are both 0, which triggers the first seek. For ranges
     * {0,10, 20,5} with zeroGaps, bytes 0–9 come first, then 10 zeros, then bytes 20–24, then -1.
     */
    public int read() throws IOException {
        if (offset == rangeEnd && zeroRemaining == 0) {
            if (!seekNextRange()) {
                return -1;
            }
        }
        if (zeroRemaining > 0) {
            zeroRemaining -= 1;
            return 0;
        } else {
            int b = source.read();
            if (b >= 0) {
                offset++;
            }
            return b;
        }
    }

    /**
     * The skip on the source happens at once, while the matching zeros are handed out by later
     * reads. If the source stops skipping before reaching the start, an EOFException is thrown.
     */
    private boolean seekNextRange() throws IOException {
        rangeIndex += 2;
        if (rangeIndex >= ranges.length) {
            return false;
        }
        long start = ranges[rangeIndex];
        rangeEnd = start + ranges[rangeIndex+1];
        long skip = start - offset;
        if (zeroGaps) {
            zeroRemaining = (int)skip;
        }
        while (skip > 0) {
            long sk = source.skip(skip);
            if (sk <= 0) {
                break;
            }
            skip -= sk;
            offset += sk;
        }
        if (skip > 0) {
            throw new EOFException();
        }
        return true;
    }

    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * A call never crosses a boundary: it returns either some of the pending zeros or bytes up to
     * the end of the current range, so it may return fewer than len.
     */
    public int read(byte b[], int off, int len) throws IOException {
        if (offset == rangeEnd && zeroRemaining == 0) {
            if (!seekNextRange()) {
                return -1;
            }
        }
        if (zeroRemaining > 0) {
            int n = Math.min(zeroRemaining, len);
            for (int i=0;i<n;i++) {
                b[off + i] = 0;
            }
            zeroRemaining -= n;
            return n;
        } else {
            len = (int)Math.min(len, rangeEnd - offset);
            int n = source.read(b, off, len);
            if (n >= 0) {
                offset += n;
            }
            return n;
        }
    }
}
