/*
 * Maps a single palette index to colors of a base space by decoding every index from 0 to 255
 * through the base once, at construction, into RGB float, 8-bit RGB and XYZ tables, so later
 * conversions are table reads. Conversion into the palette is not supported and throws.
 */
package org.galteza.pdf2;

import static java.lang.Math.round;

import java.awt.color.ColorSpace;
import java.util.Arrays;

class IndexedColorSpace extends ColorSpace implements ColorConverter {

  private final ColorSpace base;
  private final int hival;
  private final byte[] lookup;
  private final float[][] rgbTable;
  private final int[][] intRgbTable;
  private final float[][] xyzTable; // Cache of XYZ values for each index

  IndexedColorSpace(ColorSpace base, int hival, byte[] lookup) {
    super(ColorSpace.TYPE_GRAY, 1);
    this.base = base;
    this.hival = hival;
    this.lookup = lookup;
    int basecomps = base.getNumComponents();
    this.rgbTable = new float[256][];
    this.xyzTable = new float[256][];
    this.intRgbTable = new int[256][];
    float[] comps = new float[basecomps];
    for (int i=0;i<256;i++) {
      // Entry i reads basecomps bytes from i*basecomps, each scaled to 0..1, so with three
      // components index 2 uses bytes 6 to 8; past hival or past the lookup's end, comps keeps the
      // last filled values, or zeros if none were filled.
      if (i <= hival && (i+1)*basecomps <= lookup.length) {
        for (int j=0;j<basecomps;j++) {
          comps[j] = (lookup[i*basecomps+j] &0xff) / 255f;
        }
      }
      rgbTable[i] = base.toRGB(comps);
      xyzTable[i] = base.toCIEXYZ(comps);
      intRgbTable[i] = new int[] { round(rgbTable[i][0] * 255f), round(rgbTable[i][1] * 255f), round(rgbTable[i][2] * 255f) };
    }
  }

  public float[] toRGB(float[] colorvalue) {
    // The value times 255 is rounded to a row index, so 0.5 selects 128, and the cached row itself
    // is returned.
    return rgbTable[round(colorvalue[0] * 255f)];
  }

  public float[] toCIEXYZ(float[] colorvalue) {
    return xyzTable[round(colorvalue[0] * 255f)];
  }

  public int[] toRGB(int[] in, int[] out) {
    if (out == null) {
      out = new int[3];
    }
    // Unlike the CalibratedGraySpace version, a null out is allowed here and a new array is
    // allocated.
    System.arraycopy(intRgbTable[in[0]], 0, out, 0, 3);
    return out;
  }

  public float[] fromRGB(float[] colorvalue) {
    throw new UnsupportedOperationException("Can't convert from RGB to Indexed");
  }

  public float[] fromCIEXYZ(float[] colorvalue) {
    throw new UnsupportedOperationException("Can't convert from CIEXYZ to Indexed");
  }

  /**
   * True only for a two-entry palette whose index 0 rounds to 8-bit black and whose index 1 rounds
   * to white; isWhiteAndBlack tests the reverse order.
   */
  boolean isBlackAndWhite() {
    return hival == 1 && intRgbTable[0][0] == 0 && intRgbTable[0][1] == 0 && intRgbTable[0][2] == 0 && intRgbTable[1][0] == 255 && intRgbTable[1][1] == 255 && intRgbTable[1][2] == 255;
  }

  boolean isWhiteAndBlack() {
    return hival == 1 && intRgbTable[0][0] == 255 && intRgbTable[0][1] == 255 && intRgbTable[0][2] == 255 && intRgbTable[1][0] == 0 && intRgbTable[1][1] == 0 && intRgbTable[1][2] == 0;
  }

  byte[] getLookup() {
    return lookup;
  }

  int getHival() {
    return hival;
  }

  ColorSpace getBase() {
    return base;
  }

  public boolean equals(Object obj) {
    return obj == this || (obj instanceof IndexedColorSpace && (((IndexedColorSpace)obj).base).equals(base) && Arrays.equals(((IndexedColorSpace)obj).lookup, lookup));
  }

  public int hashCode() {
    return base.hashCode() ^ Arrays.hashCode(lookup);
  }

}
