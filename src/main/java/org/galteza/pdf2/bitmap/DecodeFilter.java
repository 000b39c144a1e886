package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * Wraps a stream and rewrites every sample through the /Decode array, using a lookup on whole
 * source bytes rather than unpacking each sample. 16-bit samples, which span two bytes, are
 * mapped whole instead.
 */
public class DecodeFilter extends FilterStream {

    /**
     * Return a <code>BitmapStream</code> for the supplied <code>BitmapStream</code> with 
     * the supplied <code>/Decode</code> array. If the decode was an identity operation,
     * return <code>source</code>
     */
    public static BitmapStream wrapDecode(BitmapStream source, float[] decode) {
        DecodeFilter filter = new DecodeFilter(source,decode);
        // A negative readPosition marks a decode that maps every byte to itself, so the unwrapped
        // source is returned instead.
        return filter.readPosition < 0 ? source : filter;
    }

    // Rather than faff around with converting the samples based on the Decode
    // entry, instead a read-lookup table is built, mapping each band value to
    // what the final read result will be based on the /Decode entry

    private final int[][] lookupTable;
    private final int[][] wideValues; // the per-channel values, kept only for 16-bit samples
    private final int maxIndex,rowBytes;
    private int readPosition;
    private int rowPosition;
    private int lowByte;

    private DecodeFilter(BitmapStream source, float[] decode) {
        super(source);
        if (decode.length != source.getChannelCount()*2) 
            throw new IllegalArgumentException("decode length="+decode.length+" not "+(source.getChannelCount()*2)+" in "+source);

        maxIndex = getRowStride();
        final int bits = source.getBitsPerComponent();
        final int numc = source.getChannelCount();
        final int total = 1<<bits;
        // For indexed sources the decode entries are divided by the largest index, not 1, before
        // being treated as fractions of the sample range.
        final float maxd = source.isIndexed() ? (float)(total-1) : 1f;
        final int[][] values = new int[numc][total];
        for (int c=0;c<numc;c++) {
            final float dmin = (decode[c*2]/maxd);
            final float drange = (decode[c*2+1]/maxd) - dmin;
            for (int i=0;i<total;i++) {
                // Example at 8 bits with decode [1 0]: dmin=1 and drange=-1, so sample 0 becomes
                // 255 and sample 255 becomes 0. Results are clamped to 0..1 before scaling.
                final float f = dmin + drange * ((float)i/(total-1));
                values[c][i] = Math.round(Math.max(0f,Math.min(1f,f)) * (total-1));
            }
        }
        wideValues = bits == 16 ? values : null;

        // mul is the smallest number of pixels whose samples end on a byte boundary. For example,
        // 2 bits and 3 channels give 6 bits, so mul=4 and rowBytes=3.
        int mul = 1;
        while ((mul*bits*numc % 8) != 0)
            mul++;
        rowBytes = mul*bits*numc/8;
        lookupTable = new int[256][rowBytes];
        for (int i=0;i<256;i++) {
            int c = 0;
            for (int p=0;p<mul*bits*numc;p+=bits) {
                // The shift, (8-p-bits)&7, picks the sample at bit offset p out of byte i. The
                // mapped samples are packed back in the same order. The channel cycles across the
                // group, so one byte value can map differently at each position.
                lookupTable[i][p>>3] = (lookupTable[i][p>>3]<<bits) + values[c][(i>>(8-p-bits&7)) & (total-1)];
                c = (c+1) % numc;
            }
        }

        // The filter is an identity only if every byte maps to itself at every position in the
        // group.
        int diff = 0;
        for (int i=0;i<256 && diff==0;i++)
            for (int j=0;j<rowBytes && diff==0;j++)
                diff |= (lookupTable[i][j] != i) ? 1 : 0;

        if (diff==0)
            readPosition = -1; // Flag for no-op
    }

    @Override
    public int read() throws IOException {
        // The low byte of a 16-bit sample was mapped, and taken from the source, with its high byte
        int v = wideValues != null && (readPosition & 1) != 0 ? lowByte : source.read();
        if (v >= 0) {
            // readPosition selects the byte's position within the repeating rowBytes group and
            // wraps back to 0 after the last one and at the start of each row.
            if (wideValues == null) {
                v = lookupTable[v][readPosition++];
            } else if ((readPosition++ & 1) == 0) {
                // A 16-bit sample is mapped whole through its channel's values; the first of the
                // pair of bytes is returned now and the second kept for the next read.
                int lo = source.read();
                int s = wideValues[readPosition>>1][(v<<8) | Math.max(lo,0)];
                v = s >> 8;
                lowByte = lo < 0 ? lo : s & 0xff;
            }
            if (readPosition == rowBytes)
                readPosition = 0;
            if (++rowPosition == maxIndex)
                rowPosition = readPosition = 0;
        }
        return v; 
    }

    @Override
    public long skip(long bytes) throws IOException {
        // A 16-bit low byte can only be mapped with its high byte, so those are skipped by reading
        if (wideValues != null)
            return super.skip(bytes);
        long skipped = source.skip(bytes);
        if (skipped > 0) {
            rowPosition = (int)((rowPosition + skipped) % maxIndex);
            readPosition = rowPosition % rowBytes;
        }
        return skipped;
    }

    @Override
    public String toString() {
        return "[Decode="+super.toString()+"]";
    }
}
