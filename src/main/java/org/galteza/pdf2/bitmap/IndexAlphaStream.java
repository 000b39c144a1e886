/*
 * Adds an alpha band from color-key ranges: a pixel gets alpha 0 when each of its component values
 * lies in that component's range, and 255 otherwise. Non-indexed sources are first brought to 8
 * bits, with their ranges scaled to match. read then emits each pixel's samples followed by its
 * alpha byte. Indexed sources pass through unchanged, and their alpha comes from getSample, looked
 * up by palette index.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;

public class IndexAlphaStream extends DelegatingBitmap {
    private final boolean indexed;
    private final boolean[][] maskTable;
    private final int alphaChannel;
    private boolean inMask;
    private int pixelIndex;

    public static Bitmap withMask(Bitmap source, int[] mask) {
        if (!source.isIndexed() && source.getBitsPerSample() != 8) {
            int bps = source.getBitsPerSample();
            if (mask != null) {
                // The ranges are in source sample units, so bring them to the 8-bit scale
                int[] scaled = new int[mask.length];
                for (int i=0;i<mask.length;i++)
                    scaled[i] = bps > 8 ? mask[i] >> (bps-8) : mask[i]*255/((1<<bps)-1);
                mask = scaled;
            }
            source = EightBitStream.expand(source);
        }
        return new IndexAlphaStream(source, mask);
    }

    public IndexAlphaStream(Bitmap source, int[] mask) {
        super(source);
        if (mask != null && mask.length != source.getNumComponents()*2)
                throw new IllegalArgumentException("Mask array should be " + (source.getNumComponents()*2));
        if (source.hasAlpha())
                throw new IllegalArgumentException("Input has alpha already");
        // Every range end must lie in 0..255. With no mask the table stays all false, so every
        // alpha is 255.
        maskTable = new boolean[source.getNumComponents()][256];
        if (mask != null)
            for (int i=0;i<mask.length;i+=2)
                for (int j=mask[i];j<=mask[i+1];j++)
                    maskTable[i/2][j] = true;
        inMask = true;
        indexed = source.isIndexed();
        // The new band follows the existing ones, so its index is the source band count.
        alphaChannel = source.getNumBands();
    }

    @Override
    public boolean hasAlpha() {
        return true;
    }

    @Override
    public int getNumBands() {
        return alphaChannel + 1;
    }
    
    @Override
    public boolean needsConversion() {
        return !indexed;
    }
    
    @Override
    public int read() throws IOException {
        if (indexed)
            return source.read();
        // After the color samples of a pixel, emit its alpha: 0 if all samples were in the mask ranges
        if (pixelIndex == alphaChannel) {
            int retval = inMask ? 0 : 255;
            inMask = true;
            pixelIndex=0;
            return retval;
        } else {
            int val = source.read();
            if (val < 0)
                    return val;
            if (inMask)
                inMask = inMask & maskTable[pixelIndex][val];
            pixelIndex++;
            return val;
        }
    }
    
    @Override
    public int getSample(int pixelIndex, int band) {
        if (band == alphaChannel)
            return maskTable[0][pixelIndex] ? 0 : 255;
        else
            return super.getSample(pixelIndex, band);
    }

    @Override
    public String toString() {
        return "[IndexAlpha(" + source.toString() + ")="+super.toString()+"]";
    }
    
}
