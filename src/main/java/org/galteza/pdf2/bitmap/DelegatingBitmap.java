package org.galteza.pdf2.bitmap;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;

/**
 * A simple "bridge" class to implement an alternative {@link Bitmap} 
 * implementation that wraps another one, allowing transformation of samples
 * on-the-fly.
 */
public class DelegatingBitmap extends Bitmap {

    protected final Bitmap source;

    /**
     * Create a DelegatingBitmap that delegates to the bitmap passed in,  with the intention that methods
     * are overridden to modify its behavior.
     */
    public DelegatingBitmap(Bitmap source) {
        this.source = source;
    }

    public DataBuffer getDataBuffer() {
        // The raw buffer is exposed only when samples pass through unchanged. Otherwise a caller
        // reading it directly would skip the conversion done in read().
        return needsConversion() ? null : source.getDataBuffer();
    }

    public int getBitsPerSample() {
        return source.getBitsPerSample();
    }

    public int getNumBands() {
        return source.getNumBands();
    }

    public int getWidth() {
        return source.getWidth();
    }

    public int getHeight() {
        return source.getHeight();
    }

    public int getRowBytes() {
        // Rows are packed to whole bytes. For example, width 5 with 3 samples of 8 bits gives (120
        // + 7) >> 3 = 15 bytes. It uses this object's getters, so subclasses that change width or
        // bands get a matching row size.
        return ((getWidth() * getSamplesPerPixel() * getBitsPerSample()) + 7) >> 3;
    }

    public boolean hasAlpha() {
        return source.hasAlpha();
    }
    
    public boolean isAlphaPremultiplied() {
        return source.isAlphaPremultiplied();
    }

    public boolean isIndexed() {
        return source.isIndexed();
    }

    public int getPaletteSize() {
        if (!isIndexed())
            throw new IllegalStateException("not indexed");
        return source.getPaletteSize();
    }

    public int getSample(int index, int band) {
        if (!isIndexed())
            throw new IllegalStateException("not indexed");
        return source.getSample(index, band);
    }

    public ColorSpace getColorSpace() {
        return source.getColorSpace();
    }

    public int read() throws IOException {
        return source.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            throw new Error();
        if (!needsConversion())
            return source.read(b, off, len);
        // Converted data is pulled one byte at a time through read(), so the subclass conversion
        // applies to every byte. The loop stops early at end of stream.
        int r = 0;
        while (r < len) {
            int c = read();
            if (c < 0)
                break;
            b[off + r++] = (byte)c;
        }
        // End of stream is reported as -1 only when nothing was copied, as the InputStream
        // contract requires.
        return r == 0 && len > 0 ? -1 : r;
    }

    public void close() throws IOException {
        source.close();
    }

    public int available() throws IOException {
        return source.available();
    }

    public long skip(long i) throws IOException {
        if (!needsConversion())
            return source.skip(i);
        
        int j = 0;
        // Bytes are skipped by reading and discarding them, so the count is in converted output
        // bytes, not source bytes.
        for (j=0;j<i && read() >= 0;j++);
        return j;
    }

    public void mark(int i) {
    }

    public void reset() throws IOException {
        // Mark is ignored and markSupported() is false, so reset always fails.
        throw new IOException();
    }

    public boolean markSupported() {
        return false;
    }

    /**
     * Return true if reading from of this object needs the
     * {@link #read()} method to convert a pixel at a time.
     * <p>
     * By default this is true (which means that the subclass should definitely override
     * the {@link #read()} method), but it can be overridden to simplify things if for
     * any reason no conversion is needed.
     */
    protected boolean needsConversion() {
        return true;
    }

    /**
     * Because this class needs to override the low-level data-reading methods,
     * we prevent it returning a BufferedImage.
     */
    public BufferedImage getBufferedImage(ColorSpace desiredColorSpace) throws IOException {
        return null;
    }

}
