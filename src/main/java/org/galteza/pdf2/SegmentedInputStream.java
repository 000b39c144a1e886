package org.galteza.pdf2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reads a sequence of segments of another stream
 * as if it was a single stream. Each segment is skipped to in turn, and
 * if the <tt>zeroFill</tt> flag is set any gaps are returned as zeros.
 */
class SegmentedInputStream extends InputStream {
    private final InputStream in;
    private final long[] segments;
    private final boolean zeroFill;
    private long position, segmentEnd;
    private int segmentIndex, zeroRemaining;
    
    /**
     * Construct a SegmentedInputStream with the array of segments 
     * used to read the stream. Initially the position of the stream
     * is set to zero.
     *
     * @param segments an even array of [offset1,length1, offset2,length2,...]. 
     */
    SegmentedInputStream(final InputStream in, final long[] segments, final boolean zeroFill) {
        this.in = in;
        this.segments = segments;
        this.zeroFill = zeroFill;
        // Starts at -2 so the first advance moves to the pair at index 0.
        this.segmentIndex = -2;
    }
    
    @Override
    public int read() throws IOException {
        // A new segment is entered only once the current one is used up and no zeros are pending.
        if (this.position == this.segmentEnd && this.zeroRemaining == 0 && !this.advanceSegment()) {
            return -1;
        }
        if (this.zeroRemaining > 0) {
            --this.zeroRemaining;
            return 0;
        }
        final int c = this.in.read();
        if (c >= 0) {
            ++this.position;
        }
        return c;
    }
    
    private boolean advanceSegment() throws IOException {
        final int segmentIndex = this.segmentIndex + 2;
        this.segmentIndex = segmentIndex;
        if (segmentIndex >= this.segments.length) {
            if (this.zeroFill) {
                // Remaining bytes up to the first zero byte or the end are returned as zeros
                for (int c = this.in.read(); c > 0; c = this.in.read()) {
                    ++this.zeroRemaining;
                }
            }
            // The stream ends here unless trailing zeros were counted.
            return this.zeroRemaining != 0;
        }
        final long pos = this.segments[this.segmentIndex];
        final long end = pos + this.segments[this.segmentIndex + 1];
        this.segmentEnd = end;
        // This is the gap from the current position to the segment start; with zeroFill it is
        // returned as zeros first, so position 10 and offset 25 give 15 zeros. Offsets must
        // ascend, because the stream never moves back.
        long gap = pos - this.position;
        if (this.zeroFill) {
            this.zeroRemaining = (int)gap;
        }
        while (gap > 0L) {
            final long skipped = this.in.skip(gap);
            // skip may return 0 before the target. The loop then stops, and any shortfall is
            // reported as EOF.
            if (skipped <= 0L) {
                break;
            }
            gap -= skipped;
            this.position += skipped;
        }
        if (gap > 0L) {
            throw new EOFException();
        }
        return true;
    }
    
    @Override
    public int read(final byte[] bytes) throws IOException {
        return this.read(bytes, 0, bytes.length);
    }
    
    @Override
    public int read(final byte[] bytes, final int off, final int len) throws IOException {
        if (this.position == this.segmentEnd && this.zeroRemaining == 0 && !this.advanceSegment()) {
            return -1;
        }
        if (this.zeroRemaining > 0) {
            // Pending zeros are returned on their own, never mixed with segment data in one call.
            final int n = Math.min(this.zeroRemaining, len);
            for (int i = 0; i < n; ++i) {
                bytes[off + i] = 0;
            }
            this.zeroRemaining -= n;
            return n;
        }
        // A read never crosses the segment end, so it may return fewer bytes than asked.
        final int remaining = (int)Math.min(len, this.segmentEnd - this.position);
        final int n = this.in.read(bytes, off, remaining);
        if (n >= 0) {
            this.position += n;
        }
        return n;
    }
}
