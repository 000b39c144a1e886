package org.galteza.pdf2.bitmap;

import java.awt.color.ColorSpace;

/**
 * An indexed Bitmap whose palette has been converted to another colour space. The index
 * samples pass through unchanged; only the palette and colour space differ from the source.
 */
public class ConvertedBitmap extends DelegatingBitmap {

    private final ColorSpace colorSpace;
    private final boolean premultiplied;
    private final int bands;
    private final int[][] palette;

    /**
     * @param palette one entry per palette index, each holding <code>bands</code> samples:
     * the colour samples followed by alpha if the source has alpha
     */
    public ConvertedBitmap(Bitmap source, ColorSpace colorSpace, boolean premultiplied, int bands, int[][] palette) {
        super(source);
        if (!source.isIndexed())
            throw new IllegalArgumentException("not indexed");
        this.colorSpace = colorSpace;
        this.premultiplied = premultiplied;
        this.bands = bands;
        this.palette = palette;
    }

    protected boolean needsConversion() {
        return false;
    }

    public ColorSpace getColorSpace() {
        return colorSpace;
    }

    public int getNumBands() {
        return bands - (hasAlpha() ? 1 : 0);
    }

    public boolean isAlphaPremultiplied() {
        return premultiplied;
    }

    public int getPaletteSize() {
        return palette.length;
    }

    public int getSample(int index, int band) {
        return palette[index][band];
    }

    public String toString() {
        return "[Converted(" + source.toString() + ")=" + super.toString() + "]";
    }
}
