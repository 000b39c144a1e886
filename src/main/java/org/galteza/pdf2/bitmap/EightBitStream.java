/*
 * Widens 1, 2, 4 or 16 bit samples to 8 bits; other depths are rejected, and 8-bit sources are
 * returned as they are. For packed depths, a 256-entry table gives the samples of every byte, and
 * read, read(byte[]) and skip take them one at a time or a byte at once. samplesRead counts
 * samples in the current row, so the padding bits of a row's last byte are skipped. 16-bit samples
 * are handled without the table, two source bytes each.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;

public class EightBitStream extends DelegatingBitmap {
    private final byte[][] expandTable;
    private final int samplesPerByte; 
    private final int totalSamples; 
    private int samplesRead; 
    private int sampleIndex; 
    private byte[] currentSamples; 

    public static Bitmap expand(Bitmap source) {
        if (source.getBitsPerSample() != 8)
                return new EightBitStream(source);
        return source;
    }

    private EightBitStream(Bitmap source) {
        super(source);
        boolean indexed = !source.isIndexed(); 
        totalSamples = source.getWidth()*source.getNumComponents();
        int bps = source.getBitsPerSample();
        if (bps != 1 && bps != 2 && bps != 4 && bps != 16) {
            throw new IllegalArgumentException("Can't convert " + bps + " to 8-bit");
        } else if (bps == 16) {
            expandTable = null;
            samplesPerByte = 0;
        } else {
            samplesPerByte = sampleIndex = 8 / bps;
            int mask = (1<<bps)-1;
            expandTable = new byte[256][samplesPerByte];
            for (int i=0;i<256;i++) {
                for (int j=0;j<samplesPerByte;j++) {
                    // Samples are taken from the high bits down; with 2 bits, byte 0b11000110
                    // gives 3, 0, 1, 2.
                    int s = (i >> (8-bps-j*bps)) & mask;
                    // Non-indexed samples are scaled up to the 0-255 range
                    if (indexed)
                            s = (int)(s*255.0f/mask+0.5f);
                    expandTable[i][j]=(byte)s;
                }
            }
        }
    }

    @Override
    public int getBitsPerSample() {
        return 8;
    }

    @Override
    public int read() throws IOException {
        if (expandTable == null) {
            // 16-bit samples keep only their high byte
            int i = source.read();
            source.read();
            return i;
        }
        // A count already at totalSamples means a new row begins. This sample counts as the row's
        // first, and a fresh source byte is forced so leftover padding samples are dropped.
        if (samplesRead++ == totalSamples) {
                samplesRead = 1;
                sampleIndex = samplesPerByte;
        }
        if (sampleIndex == samplesPerByte) {
            int i=source.read();
            currentSamples = i < 0 ? null : expandTable[i];
            sampleIndex = 0;
        }
        return currentSamples == null ? -1 : ((int)currentSamples[sampleIndex++])&0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
                throw new Error();
        // The fast path needs a byte boundary, a full byte's samples left in the row, and room in
        // b for them.
        if (expandTable == null || sampleIndex != samplesPerByte || totalSamples-samplesRead < samplesPerByte || len < samplesPerByte)
                return super.read(b, off, len);
        int index = source.read();
        if (index < 0)
                return -1;
        System.arraycopy(expandTable[index], 0, b, off, samplesPerByte);
        samplesRead += samplesPerByte;
        return samplesPerByte;
    }

    @Override
    public long skip(long n) throws IOException {
        if (n < 0)
                return 0;
        if (expandTable == null)
                return source.skip(n * 2) / 2;
        else if (sampleIndex != samplesPerByte || totalSamples-samplesRead < samplesPerByte || n < samplesPerByte)
                return super.skip(n);
        // Only whole source bytes inside the current row are skipped, each worth samplesPerByte
        // samples.
        long bytes = Math.min(n, totalSamples - samplesRead) / samplesPerByte;
        n = source.skip(bytes) * samplesPerByte;
        samplesRead += n;
        if (samplesRead == totalSamples)
                samplesRead = 0;
        return n;
    }

    @Override
    public String toString() {
        return "[EightBit(" + source.toString() + ")="+super.toString()+"]";
    }

}
