package org.galteza.pdf2.bitmap;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * A wrapper for a {@link Bitmap} with one component which presents it
 * as an indexed bitmap, with a palette built from its ColorSpace
 */
public class IndexedImage extends DelegatingBitmap {

    private final int[] palette;
    private final int channels;
    private final int entryCount;
    private ColorSpace colorSpace;

    /**
     * Return a {@code Bitmap} presenting the supplied {@code Bitmap} as indexed,
     * with a palette in either greyscale (if {@code rgb==false}), or RGB (if {@code rgb==true}).
     */
    public static Bitmap create(Bitmap source, boolean rgb) {
        return new IndexedImage(source, rgb);
    }

    /**
     * Each possible sample value becomes one palette entry, spread evenly over the source range:
     * index i maps to i/(entryCount-1), so the first entry is 0 and the last is 1.
     */
    private IndexedImage(Bitmap source, boolean rgb) {
        super(source);
        if(source.isIndexed())
            throw new IllegalArgumentException("indexed");
        if(source.getNumBands() > 1)
            throw new IllegalArgumentException("numc != 1");

        // One entry per possible sample value, e.g. 4 bits per sample gives 16 entries.
        entryCount = 1 << source.getBitsPerSample();
        if(rgb) {
            palette = new int[entryCount*3];
            for(int i=0;i<entryCount;i++) {
                float[] f = source.getColorSpace().toRGB(new float[] { i / (float)(entryCount-1)}   );
                for(int j=0;j<3;j++) {
                    // Rounds to the nearest value in 0..255, e.g. 0.5 gives 128.
                    palette[i*3+j] = (int)((f[j] * 255)+0.5f);
                }
            }
            // The palette holds the output of toRGB, so the reported colour space has to be sRGB,
            // not the source's.
            colorSpace = Color.red.getColorSpace(); // Ensure it's sRGB
            channels = 3;
        }
        else {
            palette = new int[entryCount];
            for(int i=0;i<entryCount;i++) {
                palette[i] = (int)((((float)i * 255f / (entryCount-1)))+0.5f);
            }
            colorSpace = source.getColorSpace();
            channels = 1;
        }
    }

    public boolean isIndexed() { return true; }
    public int getNumBands() { return channels; }
    public int getPaletteSize() { return entryCount; }
    public ColorSpace getColorSpace() { return colorSpace; }

    public int getSample(int x, int band) {
        // x is a palette index. Entries are interleaved with channels values each, so RGB entry 2,
        // band 1 is palette[7].
        return palette[x*channels + band];
    }

    public boolean needsConversion() { return false; }

    public String toString() {
        return "[Index(" + source.toString() + ")=" + super.toString() + "]";
    }
}
