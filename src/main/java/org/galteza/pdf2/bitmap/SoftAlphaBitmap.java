/*
 * Merges a single-component mask into an image as a trailing alpha channel by giving one mask byte
 * after each pixel's colour bytes. withSoftAlpha first expands palette images and converts to
 * eight bits, so every component is one byte and can be interleaved. The mask is also converted to
 * eight bits and must match the image's width and height. The image must not already have alpha.
 * Reading works through read() alone, since bulk reads fall back to the inherited byte loop.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * An image that merges a mask into the source.
  */
public class SoftAlphaBitmap extends FilterBitmap {

    private final ImageInputStream mask;
    private final int maskedComponents;
    private int componentIndex;

    /**
     * Get a new Bitmap combining an image with a single-component mask, which becomes its alpha channel.
     */
    public static ImageInputStream withSoftAlpha(ImageInputStream image, ImageInputStream mask) {
	if (image.isIndexed())
	    image = DeIndexInputStream.getInstance(image);
	if (image.getBitsPerComponent() != 8)
	    image = EightBitInputStream.getInstance(image);
	return new SoftAlphaBitmap(image, mask);
    }

    private SoftAlphaBitmap(ImageInputStream in, ImageInputStream mask) {
	super(in);
	if (mask.getBitsPerComponent() != 8)
	    mask = EightBitInputStream.getInstance(mask);
	if (mask.getNumComponents() != 1)
	    throw new IllegalArgumentException("Mask has numc!=1");
	if (mask.getWidth() != in.getWidth() || in.getHeight() != mask.getHeight())
	    throw new IllegalArgumentException("Image is "+in.getWidth()+"x"+in.getHeight()+" but Mask is "+mask.getWidth()+"x"+mask.getHeight());
	if (in.isAlpha())
	    throw new IllegalArgumentException("Input has alpha already");

	maskedComponents = in.getNumComponents();
	this.mask = mask;
    }

    public boolean isAlpha() {
	return true;
    }

    public int getNumComponents() {
	return maskedComponents + 1;
    }

    public int read() throws IOException {
	// componentIndex runs from 0 to maskedComponents; for RGB, calls one to three read the source
	// and the fourth reads the mask and resets the count.
	if (componentIndex++ == maskedComponents) {
	    componentIndex = 0;
	    return mask.read();
	} else {
	    return source.read();
	}
    }

    public String toString() {
	return "[SoftAlpha("+source.toString()+"/"+mask.toString()+")="+super.toString()+"]";
    }
}
