/*
 * Adds a single-channel 8-bit soft mask to an image as its alpha channel: after each pixel's
 * colour samples, read takes one byte from the mask stream. applySoftMask de-indexes the image and
 * converts it to 8 bits so that each source byte is one component. The mask stream is read in step
 * with the image, so both must have the same dimensions.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;

public class SoftMaskFilter extends FilterStream {

    /**
     * Return a <code>BitmapStream</code> for the supplied
     * <code>BitmapStream</code> with the supplied <code>SMask</code> 
     * added as an alpha channel. The input must not already have an alpha channel.
     */
    public static BitmapStream applySoftMask(BitmapStream bi, BitmapStream sm) {
        if (bi.isIndexed()) bi = DeIndexFilter.deIndexIfNeeded(bi);
        if (bi.getBitsPerComponent() != 8) bi = Depth8Converter.convert(bi); 
        return new SoftMaskFilter(bi,sm);
    }
                
    private final BitmapStream mask;
    private final int components;
    private int column;

    private SoftMaskFilter(BitmapStream bi, BitmapStream softMaskBI) {
        super(bi);
        if (softMaskBI.getBitsPerComponent() != 8) softMaskBI = Depth8Converter.convert(softMaskBI);
        if (softMaskBI.getNumComponents2() != 1) throw new IllegalArgumentException("Mask has numc!=1");
        if (softMaskBI.getWidth() != bi.getWidth() || bi.getHeight() != softMaskBI.getHeight())
            throw new IllegalArgumentException("Images have different dimensions");
        if (bi.hasAlpha())
            throw new IllegalArgumentException("Input has alpha already");
        components = bi.getNumComponents2();
        this.mask = softMaskBI;
    }

    @Override
    public boolean hasAlpha() { return true; }

    @Override
    public int getNumComponents2() { return components+1; }

    @Override
    public int read() throws IOException {
        // With RGB input, columns 0 to 2 read colour samples, and the fourth call, with column
        // equal to 3, reads the mask and restarts at 0.
        if (column++ == components) {
            column = 0;
            return mask.read();
        }
        return source.read();
    }

    @Override
    public String toString() {
        return "[SoftAlpha("+source.toString()+"/"+mask.toString()+")="+super.toString()+"]";
    }
}
