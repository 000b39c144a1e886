package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * A <code>InputStream</code> that decodes the <code>/Decode</code> array on a PDF Bitmap
 * @dval.hidden
 */
public class DecodeFilter extends BitmapStream {

    /**
     * Row is an input byte value; column is that byte's position within a sample group, because
     * the samples a byte holds depend on where it falls in the group.
     */
    private final int[][] table; // First index is value, second index is 0..groupbyte
    private final int[][] wideMap; // the per-component map, kept only for 16-bit samples
    private final int groupBytes;
    private int column;
    private int lowByte;

    public static Bitmap wrap(Bitmap proxy, float[] decode) {
        DecodeFilter filter = new DecodeFilter(proxy, decode);
        // A negative column marks an identity decode, so the source is returned unwrapped.
        return filter.column < 0 ? proxy : filter;
    }

    private DecodeFilter(Bitmap proxy, float[] decode) {
        super(proxy);
        // The decode array holds one min/max pair per component.
        if (decode.length != proxy.getNumComponents() * 2)
            throw new IllegalArgumentException("decode length="+decode.length+" not "+(proxy.getNumComponents()*2)+" in "+proxy);
        int bpc = proxy.getBitsPerComponent();
        int components = proxy.getNumComponents();
        int max = (1<<bpc);
        float scale = 1f;
        if (proxy.isDecodeInSampleUnits())
            scale = max-1f;
        int[][] map = new int[components][max];
        for (int i=0;i<components;i++) {        
            float offset = decode[i*2+0]/scale;
            float range = decode[i*2+1]/scale-offset;
            for (int n=0;n<max;n++) {
                // Linear mapping, clamped to 0..1. With bpc=8 and decode [1,0], 0 maps to 255 and
                // 255 to 0, inverting the samples.
                float y = offset + range * (n / (float)(max - 1));
                y = Math.max(0.0f, Math.min(1.0f, y));
                map[i][n] = Math.round(y * (max - 1));
            }
        }
        wideMap = bpc == 16 ? map : null;
        
        // Find the minimum number of samples whose bits fill a whole number of bytes.
        int bits = bpc * components;
        int groupBits = 1;
        while ((groupBits * bits) % 8 != 0)
            groupBits++;
        // With bpc=1 and 3 components, 8 samples fill 24 bits, so groupBytes=3.
        this.groupBytes = (groupBits * bits) / 8;
        table = new int[256][groupBytes];
        for (int i = 0; i < 256; i++) {
            for (int to = 0; to < (groupBits * bits); ) for (int from = 0; from < components; from += 1) {
                table[i][to / 8] = (table[i][to / 8] << bpc) 
                  + map[from][i >> (8 - to - bpc & 7) & max - 1];
                to += bpc;
            }
        }
        boolean identity = true;
        for (int i = 0; identity && i < 256; i++) {
            for (int j = 0; identity && j < groupBytes; j++) {
                identity = table[i][j] == i;
            }
        }
        if (identity)
            column = -1;
    }

    @Override
    public int read() throws IOException {
        // The low byte of a 16-bit sample was mapped, and taken from the source, with its high byte
        int b = wideMap != null && (column & 1) != 0 ? lowByte : source.read();
        if (b >= 0) {
            // Column cycles through 0..groupBytes-1 and assumes reading began on a group boundary.
            if (wideMap == null) {
                b = table[b][column++];
            } else if ((column++ & 1) == 0) {
                // A 16-bit sample is mapped whole through its component's map; the first of the
                // pair of bytes is returned now and the second kept for the next read.
                int lo = source.read();
                int s = wideMap[column >> 1][(b << 8) | Math.max(lo, 0)];
                b = s >> 8;
                lowByte = lo < 0 ? lo : s & 0xff;
            }
            if (column == groupBytes)
                column = 0;
        }
        return b;
    }

    @Override
    public long skip(long n) throws IOException {
        // A 16-bit low byte can only be mapped with its high byte, so those are skipped by reading
        if (wideMap != null) {
            long r = 0;
            while (r < n && read() >= 0)
                r++;
            return r;
        }
        // Skips the underlying bytes directly, advancing the decode column by the count skipped
        long skipped = source.skip(n);
        if (skipped > 0 && column >= 0)
            column = (int) ((column + skipped) % groupBytes);
        return skipped;
    }

    @Override
    public String toString() {
        return "[Decode="+super.toString()+"]";
    }
}
