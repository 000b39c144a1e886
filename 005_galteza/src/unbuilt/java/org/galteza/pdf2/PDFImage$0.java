/*
 * A raw bitmap built from the stream in, whose getBufferedImage result comes from a separate
 * source stream; it also keeps the owning image.
 */
package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.pdf2.bitmap.RawBitmap;

class PDFImage$0 extends RawBitmap {
    private final PDFImage this$0;
    private final InputStream val$source;

    PDFImage$0(PDFImage image, InputStream in, int i, int j, int k, boolean stencil, boolean invert, ColorSpace colorSpace, InputStream source)
    {
        super(in, i, j, k, stencil, invert, colorSpace);
        this$0 = image;
        val$source = source;
    }

    public BufferedImage getBufferedImage(ColorSpace cs) throws IOException {
        // The cast fails with ClassCastException unless source is an ImageSource. The requested
        // color space is passed on unchanged.
        return ((ImageSource)val$source).getBufferedImage(cs);
    }
}
