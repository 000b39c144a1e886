/*
 * Wraps another image stream and passes its size, colour and palette queries straight to that
 * source. Subclasses change the pixel bytes by overriding the single-byte read(). While
 * isFiltering() returns true, bulk reads and skips are built from repeated read() calls, so the
 * override also applies to them. When a subclass turns filtering off, bulk reads, skips and the
 * data buffer go directly to the source. Mark and reset are not supported.
 */
package org.galteza.pdf2.bitmap;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;

/**
 * An image that takes an input from another image and filters it in some way.
 */
public class FilterBitmap extends ImageInputStream {

    protected final ImageInputStream source;

    public FilterBitmap(ImageInputStream source) {
	this.source = source;
    }

    public DataBuffer getDataBuffer() {
	// A filtered stream's bytes differ from the source's, so handing out the source buffer would
	// expose unfiltered pixels.
	if (isFiltering())
	    return null;
	return source.getDataBuffer();
    }

    public int getBitsPerComponent() {
	return source.getBitsPerComponent();
    }

    public int getNumComponents() {
	return source.getNumComponents();
    }

    public int getWidth() {
	return source.getWidth();
    }

    public int getHeight() {
	return source.getHeight();
    }

    public int getRowSpan() {
	// Bits per row rounded up to whole bytes; e.g. width 3, one component, 1 bit each gives
	// (3+7)>>3 = 1 byte.
	return (getWidth() * getNumScanComponents() * getBitsPerComponent() + 7)>>3;
    }

    public boolean isAlpha() {
	return source.isAlpha();
    }

    public boolean isAlphaPremultiplied() {
	return source.isAlphaPremultiplied();
    }

    public boolean isIndexed() {
	return source.isIndexed();
    }

    public int getIndexSize() {
	if (!isIndexed())
	    throw new IllegalStateException("not indexed");
	return source.getIndexSize();
    }

    public int getIndexComponent(int ix, int comp) {
	if (!isIndexed())
	    throw new IllegalStateException("not indexed");
	return source.getIndexComponent(ix, comp);
    }

    public ColorSpace getColorSpace() {
	return source.getColorSpace();
    }

    public int read() throws IOException {
	return source.read();
    }

    public int read(byte[] buf, int off, int len) throws IOException {
	if (len == 0)
	    throw new Error();
	// Copies byte by byte through read() so a subclass transform applies; it stops early at end of
	// stream and reports -1 only when no byte was copied.
	if (isFiltering()) {
	    int c = 0;
	    while (c < len) {
		int n = read();
		if (n < 0)
		    break;
		buf[off + c++] = (byte)n;
	    }
	    if (c == 0 && len > 0)
		return -1;
	    return c;
	}
	return source.read(buf, off, len);
    }

    public void close() throws IOException {
	source.close();
    }

    public int available() throws IOException {
	return source.available();
    }

    public long skip(long n) throws IOException {
	if (!isFiltering())
	    return source.skip(n);
	// Large skips read in 8192-byte chunks through the bulk read, and small ones read byte by
	// byte; either way the result is the count actually consumed, which is short if the stream
	// ends.
	if (n > 1024) {
	    byte[] b = new byte[8192];
	    long remaining = n;
	    while (remaining > 0) {
		int i = read(b, 0, (int)Math.min(b.length, remaining));
		if (i < 0)
		    break;
		remaining -= i;
	    }
	    return n - remaining;
	} else {
	    int r = 0;
	    while (r < n && read() >= 0) 
		r++;
	    return r;
	}
    }

    public void mark(int limit) {
    }

    public void reset() throws IOException {
	throw new IOException();
    }

    public boolean markSupported() {
	return false;
    }

    protected boolean isFiltering() {
	return true;
    }

    public BufferedImage getBufferedImage(ColorSpace cs) throws IOException {
	return null;
    }

    public void setTargetSize(int maxwidth, int maxheight) throws IOException {
	source.setTargetSize(maxwidth, maxheight);
    }
    
    public boolean isDamaged() {
        return source.isDamaged();
    }
}
