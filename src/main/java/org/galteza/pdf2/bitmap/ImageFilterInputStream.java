package org.galteza.pdf2.bitmap;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;

/**
 * An <code>ImageInputStream</code> that wraps another and passes its data and
 * metadata through. It is the basis for filters that convert the image data,
 * for example between color spaces or bit depths. Subclasses usually override
 * <code>read()</code> and those metadata methods whose values they change.
 */

public class ImageFilterInputStream extends ImageInputStream {
    /**
     * The wrapped stream. Every metadata method delegates to it unless a subclass overrides that
     * method.
     */
    protected final ImageInputStream in;

    /**
     * Create a new ImageInputStream that wraps the other.
     */

    public ImageFilterInputStream(ImageInputStream in) {
		this.in = in;
	}

    /**
     * Returns <code>null</code> if the stream is modified, otherwise the
     * data buffer of the wrapped stream.
     */
    public DataBuffer getDataBuffer() {
        // When the stream is modified, read() returns different bytes from the wrapped buffer, so
        // a raster built from that buffer would show the unfiltered image.
        return isStreamModified() ? null : in.getDataBuffer();
	}

    /**
     * Passes through the result of calling <code>in.getBitsPerComponent()</code>
     */
	public int getBitsPerComponent() {
		return in.getBitsPerComponent();
	}

    /**
     * Returns the number of components held in the image. For indexed and alpha
     * streams, this is <b>not</b> the value that should be used to determine
     * the rowsize of the stream. Use <code>getRowSpan()</code> or
     * <code>getNumScanComponents()</code> for that.
     */
	public int getNumComponents() {
		return in.getNumComponents();
	}

    /**
     * Returns the width of the image
     */
	public int getWidth() {
		return in.getWidth();
	}

    /**
     * Returns the height of the image
     */
	public int getHeight() {
		return in.getHeight();
	}

    /**
     * Returns the size of a row in bytes. By default this simply returns the result of
     * <code>ceil(getWidth() * getNumScanComponents() * getBitsPerComponent() / 8.0)</code>.
     */
    public int getRowSpan() {
        // Uses getNumScanComponents so that an indexed pixel counts as one sample. Example: width
        // 10, 3 components, 4 bits gives 120 bits, and (120 + 7) >> 3 = 15 bytes.
        return ((getWidth() * getNumScanComponents() * getBitsPerComponent()) + 7) >> 3;
    }

    /**
     * Passes through the result of calling <code>in.isAlpha()</code>
     * @see #isAlphaPremultiplied
     */
    public boolean isAlpha() {
        return in.isAlpha();
    }

    /**
     * Passes through the result of calling <code>in.isAlphaPremultiplied()</code>
     * @see #isAlpha
     */
	public boolean isAlphaPremultiplied() {
		return in.isAlphaPremultiplied();
	}

    /**
     * Passes through the result of calling <code>in.isIndexed()</code>
     * @see #getIndexSize
     * @see #getIndexComponent
     */
	public boolean isIndexed() {
		return in.isIndexed();
	}

    /**
     * Passes through the result of calling <code>in.getIndexSize()</code>, or
     * throws an <code>IllegalStateException</code> if this stream is not indexed.
     * @see #isIndexed
     * @see #getIndexComponent
     */
	public int getIndexSize() {
		// The check uses this stream's isIndexed(), so a subclass that reports false blocks index
		// access even when the wrapped stream is indexed.
		if (!isIndexed()) throw new IllegalStateException("not indexed");
        return in.getIndexSize();
	}

    /**
     * Passes through the result of calling <code>in.getIndexComponent()</code>, or
     * throws an <code>IllegalStateException</code> if this stream is not indexed.
     * @see #isIndexed
     * @see #getIndexSize
     */
	public int getIndexComponent(int color, int comp) {
		if (!isIndexed()) throw new IllegalStateException("not indexed");
        return in.getIndexComponent(color, comp);
	}

    /**
     * Passes through the result of calling <code>in.getColorSpace()</code>.
     */
    public ColorSpace getColorSpace() {
        return in.getColorSpace();
    }

    /**
     * Returns an unsigned byte from the stream, which is passed through to
     * the <code>read()</code> method of the underlying stream.
     */
    public int read() throws IOException {
        return in.read();
    }

    /**
     * Reads bytes into the specified byte array. If the stream is modified this calls
     * <code>read()</code> multiple times and copies into the array, otherwise
     * it reads from the underlying stream.
     */
    public int read(byte[] buf, int off, int len) throws IOException {
        // A zero-length request throws Error instead of returning 0, so callers must always ask
        // for at least one byte.
        if (len == 0) throw new Error();
        if (isStreamModified()) {
            int i=0;
            // Stops at the first negative read(), which marks end of stream, so a short count is
            // possible.
            for (int c=0; i<len && ((c = read())>= 0); i++) {
                buf[off+i] = (byte)c;
            }
            // Returns -1 only when nothing was copied, meaning the stream ended before the first
            // byte.
            return i == 0 && len >0 ? -1 : i;
        } else {
            return in.read(buf, off, len);
        }
    }

    /**
     * Closes the stream.
     */
    public void close() throws IOException {
        in.close();
    }

    /**
     * Returns the result of calling <code>in.available()</code>
     */
    public int available() throws IOException {
        return in.available();
    }

    /**
     * Skips data from the stream. If the stream is modified this is done
     * by calling <code>read()</code> the appropriate number of times.
     */
    public long skip(long byts) throws IOException {
        if (isStreamModified()) {
            // Each byte is skipped through read() so that the per-pixel state of a filter stays in
            // step with the data.
            int i=0;
            while (i<byts && read()>=0) i++;
            return i;
        } else {
            return in.skip(byts);
        }
    }

    /** This is not implemented, so does nothing. */
    public void mark(int readlimit) { }

    /** This is not implemented, so throws an IOException. */
    public void reset() throws IOException {
        throw new IOException();
    }
    
    /** This is not implemented and always returns false */
    public boolean markSupported() {
        return false;
    }

    /**
     * Most <code>ImageFilterInputStreams</code> will indeed return <code>true</code>
     * from this method, as it forces the <code>read(byte[])</code> method to
     * go via <code>read()</code>, which is where the corrections are made.
     */
    protected boolean isStreamModified() {
        // Defaults to true so that a subclass which only overrides read() still gets correct bulk
        // reads. Subclasses that pass the data through unchanged return false.
        return true;
    }

    /**
     * Returns <code>null</code>.
     * @see #getBufferedImage()
     */
    public BufferedImage getBufferedImage(ColorSpace cs) throws IOException {
        // Filters have no image of their own here, so getBufferedImage() on a filter returns null
        // unless a subclass overrides this.
        return null;
    }
}
