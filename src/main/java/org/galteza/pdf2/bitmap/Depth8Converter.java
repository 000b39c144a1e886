package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * Converts a {@link BitmapStream} to 8 bits per component. Samples of 1, 2 or 4 bits are
 * scaled to 0..255 (palette indices keep their value), and 16-bit samples keep their high
 * byte. Rows are padded to a whole byte in the source and are not in the result.
 */
final class Depth8Converter extends FilterStream {

    private final int bits, samplesPerRow, sourceRowBytes;
    private final byte[] row;
    private int rowPos;

    static BitmapStream convert(BitmapStream in) {
        int bits = in.getBitsPerComponent();
        if (bits == 8)
            return in;
        if (bits != 1 && bits != 2 && bits != 4 && bits != 16)
            throw new IllegalArgumentException("Can't convert "+bits+"-bit samples in "+in);
        return new Depth8Converter(in);
    }

    private Depth8Converter(BitmapStream in) {
        super(in);
        bits = in.getBitsPerComponent();
        samplesPerRow = in.getWidth() * in.getChannelCount();
        sourceRowBytes = (samplesPerRow * bits + 7) >> 3;
        row = new byte[sourceRowBytes];
        rowPos = samplesPerRow;
    }

    public int getBitsPerComponent() {
        return 8;
    }

    public int read() throws IOException {
        if (rowPos == samplesPerRow) {
            int n = 0;
            while (n < sourceRowBytes) {
                int r = source.read(row, n, sourceRowBytes - n);
                if (r < 0)
                    break;
                n += r;
            }
            if (n < sourceRowBytes)
                return -1;
            rowPos = 0;
        }
        int i = rowPos++;
        if (bits == 16)
            return row[i*2] & 0xFF;
        int perByte = 8 / bits;
        int mask = (1 << bits) - 1;
        int v = ((row[i / perByte] & 0xFF) >> (8 - bits - (i % perByte) * bits)) & mask;
        return isIndexed() ? v : v * 255 / mask;
    }

    public String toString() {
        return "[Depth8("+source.toString()+")="+super.toString()+"]";
    }
}
