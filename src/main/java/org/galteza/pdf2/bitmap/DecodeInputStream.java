package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * Apply a Decode array to each component of the scan data via a lookup table
 */
public class DecodeInputStream extends ImageFilterInputStream {

  public static ImageInputStream getInstance(ImageInputStream in, float[] decode) {
    // Phase -1 marks a table that changes nothing, so the input is returned instead.
    DecodeInputStream stream = new DecodeInputStream(in, decode); // OK if this goes out of scope
    if (stream.phase < 0)
      return in;
    return stream;
  }

  private final int[][] lookup;
  private final int rowSpan, period;
  private int phase;
  private int rowPos;

  private DecodeInputStream(ImageInputStream in, float[] decode) {
    super(in);
    if (decode.length != (in.getNumScanComponents() * 2))
      throw new IllegalArgumentException("decode length="+decode.length+" not "+(in.getNumScanComponents()*2)+" in "+in);
    rowSpan = getRowSpan();
    int bits = in.getBitsPerComponent();
    int components = in.getNumScanComponents();
    int entries = 1 << bits;
    // Decode values for indexed data are divided by the largest index; others are used directly as
    // fractions of 1.
    float cmax = in.isIndexed() ? entries - 1 : 1;
    int[][] tmplookup = new int[components][entries];
    for (int i=0;i<components;i++) {
      float offset = decode[i*2]/cmax;
      float range = decode[i*2+1]/cmax - offset;
      if (in.isIndexed()) {
      }
      for (int j=0;j<entries;j++) {
        // Example: decode [1,0] at 1 bit maps 0 to 1 and 1 to 0.
        float v = offset + range*(j/((float)(entries-1)));
        v = Math.max(0,Math.min(1,v)) * (entries-1);
        tmplookup[i][j] = Math.round(v);
      }
    }

    // Calculate properties of a sequence where total_bits%8 == 0, eg, eight 1-bit components
    int repeat = 1;
    // Smallest number of pixels whose bits fill whole bytes. Example: 1-bit, 3 components gives 8
    // repeats, 24 bits, period 3.
    while ((repeat*bits*components)%8 != 0) {
      repeat ++;
    }
    period = repeat*bits*components/8;
    lookup = new int[256][period];
    for (int j=0;j<256;j++) {
      int component = 0;
      for (int i=0;i<repeat*bits*components;i+=bits) {
        // Indexed by byte and phase, because which component sits in which bits of a byte depends
        // on the byte's position in the period.
        lookup[j][i>>3] = (lookup[j][i>>3]<<bits) + tmplookup[component][(j>>((8-i-bits)&7))&(entries-1)];
        component = (component+1)%components;
      }
    }

    // If the lookup table is a noop, the filter isn't needed
    boolean changes = false;
    for (int i=0;i<256 && !changes;i++) {
      for (int j=0;j<period && !changes;j++) {
        changes |= lookup[i][j]!= i;
      }
    }
    if (!changes)
      phase = -1;
  }

  public int read() throws IOException {
    int v = in.read();
    if (v >= 0) {
      // Phase advances once per byte read, wraps at the period and restarts at each row.
      v = lookup[v][phase++];
      if (phase == period) {
        phase = 0;
      }
      if (++rowPos == rowSpan) {
        rowPos = 0;
        phase = 0;
      }
    }
    return v;
  }

  public long skip(long n) throws IOException {
    long skipped = in.skip(n);
    if (skipped > 0) {
      rowPos = (int)((rowPos + skipped) % rowSpan);
      phase = rowPos % period;
    }
    return skipped;
  }

  public String toString() {
    return "[Decode="+super.toString()+"]";
  }
}
