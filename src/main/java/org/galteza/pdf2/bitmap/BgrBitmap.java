/*
 * Presents an RGB bitmap with its three color bands in reverse order. For non-indexed sources,
 * read() pulls one whole pixel of three samples from the source into a small buffer and hands the
 * samples back last-first. For indexed sources, the pixel stream is palette indices and passes
 * through untouched, because needsConversion() is false. Instead, getSample() mirrors the band
 * number when the palette is looked up.
 */
package org.galteza.pdf2.bitmap;

import java.awt.color.ColorSpace;
import java.io.IOException;

/**
 * A Bitmap that wraps an RGB one, but returns its three color bands
 * in reverse (BGR) order.
 */
public class BgrBitmap extends DelegatingBitmap {

    public static Bitmap createBgr(Bitmap source) {
        int type = source.getColorSpace().getType();
        // Only RGB sources are accepted, and a non-indexed one must use 8 bits per sample, because
        // read() swaps whole sample values and not packed bits.
        if (type != ColorSpace.TYPE_RGB || !(source.isIndexed() || source.getBitsPerSample() == 8))
            throw new IllegalArgumentException("Can't convert "+source+" to BGR");
        return new BgrBitmap(source);
    }

    private final int[] pixels;
    private int pixelIndex;

    /**
     * This constructor wraps <i>source</i> and swaps the order of
     * its three color bands.
     */
    private BgrBitmap(Bitmap source) {
        super(source);
        if (source.isIndexed()) {
            pixels = null;
        } else {
            pixels = new int[3];
            // Starting at 3 marks the buffer as used up, so the first read() fetches a pixel.
            pixelIndex = 3;
        }
    }

    protected boolean needsConversion() {
        return !isIndexed();
    }

    public int read() throws IOException {
        if (pixels == null) {
            return super.read();
        } else {
            // For source samples 10,20,30, the next three calls return 30,20,10.
            if (pixelIndex == 3) {
                pixels[0] = source.read();
                pixels[1] = source.read();
                pixels[2] = source.read();
                pixelIndex = 0;
            }
            switch(pixelIndex++) {
                case 0:
                    return pixels[2];
                case 1:
                    return pixels[1];
                case 2:
                    return pixels[0];
            }
            throw new Error();
        }
    }

    /**
     * Band 0 maps to 2, so getSample(i,0) gives the source's third palette band.
     */
    public int getSample(int index, int band) {
        // Handles isIndexed()
        return super.getSample(index,2-band);
    }

    public String toString() {
        return "[BGR("+source.toString()+")="+super.toString()+"]";
    }
}
