/*
 * Turns palette indexes 0 to 255 into colours by decoding a byte lookup table through a base
 * colour space. The constructor works out RGB floats, CIEXYZ floats and 0 to 255 RGB ints for
 * every index, so each conversion method just indexes these tables. The float methods read their
 * one component as a fraction of 255, while the int method takes the index itself. Converting into
 * this space is not supported, and equality depends only on the base space and the lookup bytes.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.Arrays;

import org.galteza.pdf2.bitmap.IntRGBConverter;

class IndexedColorSpace extends ColorSpace implements IntRGBConverter {
    private final ColorSpace baseSpace;
    private final int hival;
    private final byte[] lookup;
    private final float[][] rgbFloats, ciexyzFloats;
    private final int[][] rgbInts;
    IndexedColorSpace(final ColorSpace baseSpace, final int hival, final byte[] lookup) {
        // One component, the palette index; the gray type is only what the superclass is given.
        super(java.awt.color.ColorSpace.TYPE_GRAY, 1);
        this.baseSpace = baseSpace;
        this.hival = hival;
        this.lookup = lookup;
        final int basenc = baseSpace.getNumComponents();
        rgbFloats = new float[256][];
        ciexyzFloats = new float[256][];
        rgbInts = new int[256][];
        // Java zero-fills the array, so if index 0 has no valid entry its colour is the base
        // space's all-zero colour.
        final float[] base = new float[basenc];
        // The lookup holds basenc bytes per entry, so entry i starts at byte i*basenc. Indexes
        // above hival, or past the end of the lookup, keep the base values last decoded.
        for (int i=0;i<256;i++) {
            if (i<=hival && (i+1)*basenc<=lookup.length) {
                for (int j=0;j<basenc;j++)
                    base[j] = (lookup[i*basenc + j]&0xFF) / 255f;
            }
            rgbFloats[i] = baseSpace.toRGB(base);
            ciexyzFloats[i] = baseSpace.toCIEXYZ(base);
            // Adding 0.5 before the int cast rounds to nearest, so 0.999 gives 255.245 → 255
            // rather than 254.
            rgbInts[i] = new int[] { (int)(rgbFloats[i][0]*255+0.5f), (int)(rgbFloats[i][1]*255+0.5f), (int)(rgbFloats[i][2]*255+0.5f) };
        }
    }
    
    Color colorAt(int index, float alpha) {
        // Out-of-range indexes are clamped, so -3 draws entry 0 and 300 draws entry 255.
        index = Math.max(0, Math.min(255, index));
        return new Color((float)rgbFloats[index][0], (float)rgbFloats[index][1], (float)rgbFloats[index][2], alpha);
    }
    @Override public float[] toRGB(float[] base) {
        // Returns the cached array itself, not a copy; a component such as 1.01 gives index 258
        // and falls outside the table.
        return rgbFloats[(int)(base[0]*255+0.5f)];
    }
    @Override public float[] toCIEXYZ(float[] base) {
        return ciexyzFloats[(int)(base[0]*255+0.5f)];
    }
    public int[] toRGB(int[] base, int[] target) {
        if (target==null)
            target = new int[3];
        // base[0] is used unscaled as the index and must lie in 0..255; a null target gets a new
        // array.
        System.arraycopy(rgbInts[base[0]], 0, target, 0, 3);
        return target;
    }
    @Override public float[] fromRGB(float[] RGB) {
        throw new UnsupportedOperationException("Can't convert from RGB to Indexed");
    }
    @Override public float[] fromCIEXYZ(float[] XYZ) {
        throw new UnsupportedOperationException("Can't convert from CIEXYZ to Indexed");
    }
    byte[] getLookup() {
        return lookup;
    }
    int getHival() {
        return hival;
    }
    ColorSpace getBaseSpace() {
        return baseSpace;
    }
    public boolean equals(Object other) {
        return (other==this) || ((other instanceof IndexedColorSpace) && ((IndexedColorSpace)other).baseSpace.equals(baseSpace) && Arrays.equals(((IndexedColorSpace)other).lookup, lookup));
    }
    public int hashCode() {
        int h = baseSpace.hashCode();
        for (int i=0;i<lookup.length;i++)
            h ^= (lookup[i]<<((i&3)*8));
        return h;
    }
}
