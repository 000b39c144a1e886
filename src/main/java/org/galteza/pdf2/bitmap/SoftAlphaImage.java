/*
 * Adds an alpha channel to an image by interleaving its samples with those of a single-band mask
 * of the same size. create converts an indexed or non-8-bit source, and the constructor expands
 * the mask. As a result, each read from either side returns one 8-bit sample and the two streams
 * stay in step. read then returns colorChannels source samples followed by one mask sample for
 * each pixel.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * A class for creating softmask alpha bitmaps
 */
public class SoftAlphaImage extends DelegatingBitmap {

    private final Bitmap alphaMask;
    private final int colorChannels;
    private int column;

    /** 
     * Return a SoftAlphaImage which will add an alpha
     * channel to the supplied source based on the
     * supplied alpha mask.
     */
    public static Bitmap create(Bitmap source, Bitmap alpha) {
        if(source.isIndexed())
            source = DeIndexStream.deIndex(source);
        if(source.getBitsPerSample() != 8)
            source = EightBitStream.expand(source);
        return new SoftAlphaImage(source, alpha);
    }

    private SoftAlphaImage(Bitmap source, Bitmap alpha) {
        super(source);
        if(alpha.getBitsPerSample() != 8)
            alpha = EightBitStream.expand(alpha);
        if(alpha.getNumBands() != 1)
            throw new IllegalArgumentException("Mask has numc!=1");
        if(alpha.getWidth() != source.getWidth() || source.getHeight() != alpha.getHeight())
            throw new IllegalArgumentException("Images have different dimensions");
        if(source.hasAlpha())
            throw new IllegalArgumentException("Input has alpha already");
        colorChannels = source.getNumBands();
        alphaMask = alpha;
    }
            
    public boolean hasAlpha() { return true; }
    public int getNumBands() { return colorChannels+1; }

    public int read() throws IOException {
        // column counts samples within the current pixel. With 3 colour channels, counts 0 to 2
        // read the source and count 3 reads the mask and resets the count.
        if(column++ == colorChannels) {
            column = 0;
            return alphaMask.read();
        }
        return source.read();
    }

    public String toString() {
        return "[SoftAlpha(" + source.toString() + "/" + alphaMask.toString() + ")=" + super.toString() + "]";
    }
}
