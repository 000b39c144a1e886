/*
 * Replaces an indexed bitmap's palette indices with the palette colors, giving 8-bit direct
 * samples. Each source byte packs several indices. The constructor therefore builds a 256-entry
 * table that maps a byte to the color bytes of all its indices, and reads hand out that table row
 * byte by byte. bytesRead tracks output bytes in the current image row, so the unused indices in a
 * row's last source byte are dropped.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;

public class DeIndexStream extends DelegatingBitmap {

    private final byte[][] expandedRows;
    private final int totalBytes;
    private final int rowBytes;
    private byte[] currentRow;
    private int rowPos; 
    private int bytesRead; 

    public static Bitmap deIndex(Bitmap source) {
        if (source.isIndexed())
                return new DeIndexStream(source);
        else    return source;
    }

    private DeIndexStream(Bitmap source) {
        super(source);
        if (!source.isIndexed())
                throw new IllegalArgumentException("!indexed");
        int colors = source.getNumBands();
        int bps = source.getBitsPerSample();
        totalBytes = colors * source.getWidth();
        int indexlen = 8 / bps;
        rowBytes = colors * indexlen;
        int palletesize = source.getPaletteSize();
        // For every possible input byte, the palette colors of all indices packed into it
        expandedRows = new byte[256][rowBytes];
        for (int i=0;i<256;i++) {
            for (int j=0;j<indexlen;j++) {
                // Index j counts from the low bits, but its colors are stored from the end, so the
                // high bits come first. With 4 bits and 3 colors, byte 0x12 gives the colors of
                // index 1 and then index 2. Indices at or past the palette size stay zero.
                int val = (i >> (j * bps)) & ((1<<bps)-1);
                if (val < palletesize) {
                    for (int k=0;k<colors;k++)
                        expandedRows[i][(indexlen-j-1) * colors + k]=(byte)source.getSample(val, k);
                }
            }
        }
    }

    @Override
    public int getBitsPerSample() {
        return 8;
    }

    @Override
    public boolean isIndexed() {
        return false;
    }

    @Override
    public int read() throws IOException {
        if (currentRow == null) {
            int b = source.read();
            if (b < 0)
                    return b;
            currentRow = expandedRows[b];
        }
        int val = currentRow[rowPos++]&0xff;
        // At the row end the rest of the current table row is dropped. For width 3, 4 bits and 3
        // colors, totalBytes is 9, so only 3 of the second byte's 6 are used.
        if (++bytesRead == totalBytes) {
            currentRow = null;
            rowPos = bytesRead = 0;
        } else if (rowPos == rowBytes) {
            currentRow = null;
            rowPos = 0;
        }
        return val;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
                return 0;
        // The fast path copies a whole table row only when it starts on a source byte and ends
        // before the row end, so the row-end reset stays in read().
        if (currentRow == null && len >= rowBytes && bytesRead + rowBytes < totalBytes) {
            if (len > rowBytes)
                    len = rowBytes;
            int index=source.read();
            if (index < 0)
                    return index;
            System.arraycopy(expandedRows[index], 0, b, off, len);
            bytesRead += len;
            return len;
        } else
            return super.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        if (n < 0)
                return 0;
        if (rowPos == 0) {
            // Whole source bytes are skipped only from a byte boundary, limited to what is left in
            // the row; anything smaller goes byte by byte.
            long rows = Math.min(n, totalBytes-bytesRead) / rowBytes;
            if (rows == 0)
                    return super.skip(n);
            n = source.skip(rows) * rowBytes;
            bytesRead += n;
            if (bytesRead == totalBytes)
                    bytesRead = 0;
        } else
            n = super.skip(n);
        return n;
    }

    @Override
    public String toString() {
        return "[DeIndex(" + source.toString() + ")="+super.toString()+"]";
    }
}
