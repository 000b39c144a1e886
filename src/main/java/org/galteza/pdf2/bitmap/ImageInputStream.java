package org.galteza.pdf2.bitmap;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.pdf2.CMYKColorSpace;

/**
 * <p>A streamable image source. The image data is read as bytes, one
 * scanline after another, through the <code>InputStream</code> methods.</p>
 * <p>The other methods provide a uniform interface for metadata.</p>
 */

public abstract class ImageInputStream extends InputStream {
    
    /**
     * <p>If this stream is a native and uncompressed buffer, this will return
     * a {@link DataBuffer} that can be used to construct a raster. See
     * {@link java.awt.image.Raster}. Otherwise it returns <code>null</code>.</p>
     */
    public abstract DataBuffer getDataBuffer();

    /** Returns the number of color components in the image, including any alpha component.
     * It is equal to the number of color
     * components in the colorspace plus 1 if the image contains an alpha channel, so should
     * NOT be used to determine the rowsize. See {@link #getNumScanComponents getNumScanComponents()}
     * and {@link #getRowSpan getRowSpan()}.
     * @see #getColorSpace
     * @see #isAlpha
     */
    public abstract int getNumComponents();

    /** Returns the number of components in the image in terms of how many samples are
     * requried to represent a single pixel.
     * @see #getRowSpan()
     */
    public int getNumScanComponents() { 
        // An indexed pixel is one index sample, whatever the colorspace or alpha. For example,
        // indexed RGB with alpha has 4 components but 1 scan component.
        return isIndexed() ? 1 : getNumComponents();
    }

    /**
     * Return the number of bits taken up per component in the image. This is usually 8
     * (meaning there are 8 bits for each value represented by a channel in the colorspace)
     * but for subsamples can be <code>1</code>, <code>2</code> or <code>4</code>. For
     * indexed images this is the number of bits per index value.
     */
    public abstract int getBitsPerComponent();

    /**
     * Returns the width of the image
     */
    public abstract int getWidth();

    /**
     * Returns the height of the image
     */
    public abstract int getHeight();

    /**
     * Returns the size of a row in bytes.
     * @see #getNumScanComponents
     */
    public abstract int getRowSpan();

    /**
     * Return <code>true</code> if and only if the image contains alpha data.
     * @see #getColorSpace()
     */
    public abstract boolean isAlpha();

    /**
     * Return <code>true</code> of the image has an alpha component, and it's
     * premultiplied.
     */
    public abstract boolean isAlphaPremultiplied();

    /**
     * Return <code>true</code> of the image depends on a color index.
     * @see #getIndexSize
     * @see #getIndexComponent
     * @see #getIndexColor
     * @see #getColorSpace
     */
    public abstract boolean isIndexed();

    /**
     * If the image is {@link #isIndexed indexed}, this should return
     * the number of entries in the index.
     * @see #isIndexed
     * @see #getIndexComponent
     */
    public abstract int getIndexSize();

    /**
     * Returns a component, from 0 to 255, of the specified entry in the index.
     * @see #isIndexed
     * @see #getIndexSize
     * @see #getColorSpace
     */
    public abstract int getIndexComponent(int index, int comp);

    /**
     * For indexed streams, a convenience method that injects the results of
     * {@link #getColorSpace} and {@link #getIndexComponent} into
     * a new {@link Color}.
     * @see #getIndexSize
     * @see #getIndexComponent
     * @see #getColorSpace
     */
    public final Color getIndexColor(int index) {
        // The colorspace's component count decides how many index components are color. Alpha, if
        // present, is the next component after them.
        ColorSpace cs = getColorSpace();
        float[] comps = new float[cs.getNumComponents()];
        for (int i=0;i<comps.length;i++) {
            // Index components are 0 to 255 and are scaled to the 0 to 1 range that Color expects.
            // For example, 128 becomes about 0.502.
            comps[i] = getIndexComponent(index, i)/255f;
        }
        // Alpha sits at component comps.length. For RGB that is component 3.
        float alpha = isAlpha() ? (float)getIndexComponent(index, comps.length)/255f : 1f;
        return new Color(cs, comps, alpha);
    }

    /**
     * Returns the colorspace that <code>getIndexComponent()</code>
     * relates to if the image is indexed, or the colorspace of the
     * image data if it's not.
     */
    public abstract ColorSpace getColorSpace();

    /**
     * Returns an unsigned byte from the stream.
     */
    public abstract int read() throws IOException;

    /**
     * Reads bytes from the stream into the specified byte array.
     */
    public abstract int read(byte[] buf, int off, int len) throws IOException;

    /**
     * Closes the stream.
     */
    public abstract void close() throws IOException;

    /** Marks the current position in the stream, if supported. */
    public abstract void mark(int readlimit);

    /** Resets the stream to the last mark, if supported. */
    public abstract void reset() throws IOException;
    
    /** Returns true if mark and reset are supported */
    public abstract boolean markSupported();

    /** Skips data from the stream. */
    public abstract long skip(long byts) throws IOException;

    /** Returns the number of bytes that can be read without blocking. */
    public abstract int available() throws IOException;

    /**
     * Returns a {@link BufferedImage} that holds the contents of this image in its
     * own colorspace, or <code>null</code> if it can't be created.
     * @see #getBufferedImage(ColorSpace)
     * @see #getColorSpace()
     */
    public BufferedImage getBufferedImage() throws IOException {
        // Uses the stream's own colorspace, so the result is null whenever the subclass cannot
        // build an image.
        return getBufferedImage(getColorSpace());
    }

    /**
     * If possible, return a BufferedImage representing the image data in this stream,
     * otherwise return <code>null</code>.
     * @see #getBufferedImage()
     */
    protected abstract BufferedImage getBufferedImage(ColorSpace cs) throws IOException;

    /**
     * Tell the stream the largest size the image will be drawn at. A stream that cannot
     * decode at a smaller size ignores it.
     */
    public void setTargetSize(int maxwidth, int maxheight) throws IOException {
    }

    /**
     * Return true if the image data was found to be damaged while reading.
     */
    public boolean isDamaged() {
        return false;
    }

    /**
     * A compact description for debugging. "devCMYK" requires the identical CMYKColorSpace
     * instance, and "array" means getDataBuffer() is non-null.
     */
    public String toString() {
        // getIndexSize() is only called when the stream is indexed, because filter streams throw
        // IllegalStateException otherwise.
        return "{" +
            "w="+getWidth() +
            " h="+getHeight() +
            " numc="+getNumComponents() +
            " bpc="+getBitsPerComponent() +
            (isIndexed() ? " ix"+getIndexSize() : "") +
            (isAlpha() ? (isAlphaPremultiplied() ? " prealpha" : " stdalpha") : "") + " " +
            (getColorSpace().isCS_sRGB() ? "sRGB" : (getColorSpace() == CMYKColorSpace.getInstance() ? "devCMYK" : getColorSpace().getNumComponents()+"color")) +
            " rs="+getRowSpan()+
            (getDataBuffer() == null ?  " stream" : " array") +
            "}";
    }
}
