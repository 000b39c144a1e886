package org.galteza.pdf2.bitmap;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * Turns a single-component direct image into an indexed one, with one palette entry for each
 * possible sample value.
 */
public class IndexedColorModel extends FilterStream {

    /**
     * Return a <code>BitmapStream</code> for the supplied <code>BitmapStream</code> 
     * with an indexed color model, with one palette entry for each possible sample value
     * @param bi the <code>BitmapStream</code> to map
     * @param rgb if true, map from the colorspace of <code>bi</code> to RGB and return
     *  24-bit RGB tuples, else return grayscale 
     */
    public static BitmapStream wrapIndexed(BitmapStream bi, boolean rgb) {
        return new IndexedColorModel(bi,rgb);
    }

    private final int paletteSize,componentCount;
    private final int[] palette;
    private ColorSpace colorSpace;

    private IndexedColorModel(BitmapStream bi, boolean rgb) {
        super(bi);
        if (bi.isIndexed()) throw new IllegalArgumentException("indexed");
        // Only non-indexed images with one component are accepted.
        if (bi.getNumComponents2() > 1) throw new IllegalArgumentException("numc != 1");

        // For example, 4 bits per component give a 16-entry palette.
        paletteSize = 1 << bi.getBitsPerComponent();
        if (rgb) {
            palette = new int[paletteSize*3];
            for (int i=0;i<paletteSize;i++) {
                // The sample is normalised to 0..1, so the highest sample value maps to 1.0.
                float a[] = new float[] { (float)i / (float)(paletteSize-1) };
                float r[] = bi.getColorSpace().toRGB(a);
                for (int j=0;j<3;j++) {
                    // Rounds to 0..255. For example, a channel value of 0.5 becomes 128.
                    int b = (int)(r[j]*255f+0.5f);
                    palette[i*3+j] = b;
                }
            }
            // The colour space of a java.awt.Color constant is sRGB.
            colorSpace = Color.red.getColorSpace();
            componentCount = 3;
        } else {
            palette = new int[paletteSize];
            for (int i=0;i<paletteSize;i++) {
                // Spreads the samples evenly over 0..255. At 2 bits, sample 1 becomes 85.
                int b = (int)((float)i*255f/(float)(paletteSize-1)+0.5f);
                palette[i] = b;
            }
            colorSpace = bi.getColorSpace();
            componentCount = 1;
        }
    }

    @Override
    public boolean isIndexed() {
        return true;
    }

    @Override
    public int getNumComponents2() {
        return componentCount;
    }

    /**
     * Return the top limit of the <i>indexed</i> values of this image, equal to
     * 2<sup><i>P</i></sup> where <i>P</i> is the value returned by
     * {@link #getBitsPerComponent}
     */
    @Override
    public int getIndexHigh() {
        return paletteSize;
    }

    /**
     * Returns the colorspace of this image: if <code>rgb</code> was false, this will be the
     * same as that of the original image, else it will be RGB
     */
    @Override 
    public ColorSpace getColorSpace() {
        return colorSpace;
    }

    /**
     * Returns the <code>color</code>'th index of <code>component</code>'th color component
     */
    @Override
    public int getSample(int color, int component) {
        // The palette is stored entry by entry, with componentCount values per entry.
        return palette[color * componentCount + component];
    }

    @Override
    public boolean isDirectColor() {
        return false;
    }
    
    @Override
    public String toString() {
        return "[Index("+source.toString()+")="+super.toString()+"]";
    }
}
