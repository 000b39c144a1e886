/*
 * Remaps every sample through a decode array that holds a low and a high value per component,
 * clamping to the sample range. The per-component tables are folded into a per-byte table, indexed
 * by the byte value and by its place in a pattern that repeats every period bytes. phase tracks
 * that place as bytes are read or skipped. decode returns the source unchanged when the table maps
 * every byte to itself.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;

public class DecodeStream extends DelegatingBitmap {

    private final int[][] decodeTable;
    private final int period;
    private int phase, rowPos;

    public static Bitmap decode(Bitmap source, float[] decode) {
        DecodeStream ds = new DecodeStream(source, decode);
        if (ds.phase >= 0)
            return ds;
        else    return source;
    }

    private DecodeStream(Bitmap source, float[] decode) {
        super(source);
        if (decode.length != source.getNumComponents()*2)
                throw new IllegalArgumentException("decode length=" + decode.length + " not " + (source.getNumComponents()*2) + " in "+source);

        int bps = source.getBitsPerSample();
        int comp = source.getNumComponents();
        int entries = 1 << bps;
        // For indexed sources the decode values are in index units, so they are scaled to 0..1.
        // For example, 8 bits with decode [1,0] on a non-indexed source gives 255-j for sample j.
        float maxval = source.isIndexed() ? entries-1 : 1;
        int[][] tables = new int[comp][entries];
        for (int i=0;i<comp;i++) {
            float f = decode[i*2]/maxval;
            float g = decode[i*2+1]/maxval-f;
            for (int j=0;j<entries;j++)
                tables[i][j]=Math.round(Math.max(0, Math.min(1, f + g * ((float)j/(entries-1))))*(entries-1));
        }
        // len is the fewest samples that fill whole bytes, and the byte table repeats every
        // period bytes. Example: 4 bits with 3 components gives len=2 and 3 bytes.
        int len = 1;
        while ((len * bps * comp) % 8 != 0)
            len++;
        period = (len * bps * comp) / 8;
        decodeTable = new int[256][period];
        for (int i=0;i<256;i++)
            for (int j=0,k=0;j<len*bps*comp;j+=bps) {
                // j is the bit offset within the pattern. The sample at that bit position is taken
                // from the byte, mapped through its component's table and shifted into output byte
                // j>>3, with k cycling through the components.
                decodeTable[i][j>>3] = (decodeTable[i][j>>3] << bps) + tables[k][(i >> ((8-j-bps) & 7)) & (entries-1)];
                k = (k+1) % comp;
            }
        // If the table leaves every byte unchanged, the decode is not needed
        boolean changes = false;
        for (int i=0;!changes && i<256;i++)
            for (int j=0;!changes && j<period;j++)
                changes |= (decodeTable[i][j] != i);
        if (!changes)
                phase = -1;
    }

    @Override
    public int read() throws IOException {
        int b = source.read();
        if (b >= 0) {
            // phase says which byte of the repeating pattern this is; it restarts at each row.
            b = decodeTable[b][phase++];
            if (phase == period)
                phase = 0;
            if (++rowPos == getRowBytes())
                rowPos = phase = 0;
        }
        return b;
    }
    @Override
    public long skip(long n) throws IOException {
        long skipped = source.skip(n);
        if (skipped > 0) {
            // Keeps the pattern place in step: with period 3 and 12-byte rows, rowPos 5 plus 4
            // skipped gives rowPos 9 and phase 0.
            rowPos = (int)((rowPos + skipped) % getRowBytes());
            phase = rowPos % period;
        }
        return skipped;
    }

    @Override
    public String toString() {
        return "[Decode=" + super.toString() + "]";
    }

}
