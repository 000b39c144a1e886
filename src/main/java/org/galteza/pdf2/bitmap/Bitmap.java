package org.galteza.pdf2.bitmap;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;
import java.io.InputStream;

/**
 * An image read as a stream of samples, row by row from the top, each row padded to a whole
 * byte. Besides the samples, a Bitmap describes them: size, bits per sample, colour space,
 * palette and alpha. Subclasses of {@link DelegatingBitmap} wrap a Bitmap to change it.
 */
public abstract class Bitmap extends InputStream {

    /**
     * Return the samples as a DataBuffer if they are all held in memory, or null
     */
    public abstract DataBuffer getDataBuffer();

    /** Return the number of bits in each sample: 1, 2, 4, 8 or 16 */
    public abstract int getBitsPerSample();

    /** Return the number of colour bands of the colour space, not counting alpha */
    public abstract int getNumBands();

    /**
     * Return the number of colour samples for each pixel in the stream: one palette index
     * if indexed, else one per colour band
     */
    public int getNumComponents() {
        return isIndexed() ? 1 : getNumBands();
    }

    /** Return the number of samples for each pixel in the stream, alpha included */
    public int getSamplesPerPixel() {
        return getNumComponents() + (hasAlpha() ? 1 : 0);
    }

    public abstract int getWidth();

    public abstract int getHeight();

    /** Return the number of bytes in each row of the stream */
    public abstract int getRowBytes();

    public abstract boolean hasAlpha();

    public abstract boolean isAlphaPremultiplied();

    public abstract boolean isIndexed();

    /** Return the number of palette entries; the image must be indexed */
    public abstract int getPaletteSize();

    /**
     * Return band <code>band</code> of palette entry <code>index</code>; the image must be
     * indexed
     */
    public abstract int getSample(int index, int band);

    public abstract ColorSpace getColorSpace();

    /**
     * Return the image as a BufferedImage in the given colour space, or null if this
     * Bitmap can not make one directly
     */
    public abstract BufferedImage getBufferedImage(ColorSpace desiredColorSpace) throws IOException;

    public String toString() {
        return "{" + getWidth() + "x" + getHeight() +
            " bands=" + getNumBands() +
            " bps=" + getBitsPerSample() +
            (isIndexed() ? " palette=" + getPaletteSize() : "") +
            (hasAlpha() ? (isAlphaPremultiplied() ? " prealpha" : " alpha") : "") +
            " rb=" + getRowBytes() +
            (getDataBuffer() == null ? " stream" : " array") + "}";
    }
}
