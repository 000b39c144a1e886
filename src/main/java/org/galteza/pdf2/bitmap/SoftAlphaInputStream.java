/*
 * Appends an alpha channel, taken from a separate one-component mask stream, to every pixel of a
 * base image. getInstance turns an indexed or non-8-bit base into plain 8-bit samples, and the
 * constructor does the same for the mask. Each read then returns one byte: first the base's
 * components in order, then one byte from the mask.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;

public class SoftAlphaInputStream extends ImageFilterInputStream {

    private final ImageInputStream alphaStream;
    private final int baseComponents;
    private int componentPos;

    public static ImageInputStream getInstance(ImageInputStream in, ImageInputStream alphain) {
        if (in.isIndexed())
            in = DeIndexInputStream.getInstance(in);
        if (in.getBitsPerComponent()!=8)
            in = EightBitInputStream.getInstance(in);
        return new SoftAlphaInputStream(in,alphain);
    }

    private SoftAlphaInputStream(ImageInputStream in, ImageInputStream alpha) {
        super(in);
        if (alpha.getBitsPerComponent()!=8)
            alpha = EightBitInputStream.getInstance(alpha);
        if (alpha.getNumComponents()!=1)
            throw new IllegalArgumentException("Mask has numc!=1");
        if (alpha.getWidth()!=in.getWidth() || in.getHeight()!=alpha.getHeight())
            throw new IllegalArgumentException("Images have different dimensions");
        if (in.isAlpha())
            throw new IllegalArgumentException("Input has alpha already");

        baseComponents = in.getNumComponents();
        alphaStream = alpha;
    }

    public boolean isAlpha() { return true; }

    public int getNumComponents() {
        return baseComponents + 1;
    }

    public int read() throws IOException {
        // For RGB, componentPos 0-2 read R, G and B from the base, and 3 reads the mask byte and
        // resets the count to 0.
        if (componentPos++==baseComponents) {
            componentPos = 0;
            return alphaStream.read();
        }
        return this.in.read();
    }

    public String toString() { return "[SoftAlpha("+in.toString()+"/"+alphaStream.toString()+")="+super.toString()+"]"; }

}
