package org.galteza.pdf2.bitmap;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;

/**
 * A {@link BitmapStream} that wraps another one. Every method passes through to the source;
 * subclasses override the ones whose values they change, and override {@link #read()} to
 * change the samples.
 */
public class FilterStream extends BitmapStream {

    protected final BitmapStream source;

    public FilterStream(BitmapStream source) {
        this.source = source;
    }

    /**
     * Return true if this filter changes the bytes read from the source. Then the bulk
     * read and skip go through {@link #read()}, and there is no DataBuffer. By default
     * a filter changes the bytes; one that passes them through unchanged returns false.
     */
    protected boolean hasChannelMapping() {
        return true;
    }

    public DataBuffer getDataBuffer() {
        return hasChannelMapping() ? null : source.getDataBuffer();
    }

    public int getNumComponents2() {
        return source.getNumComponents2();
    }

    public int getBitsPerComponent() {
        return source.getBitsPerComponent();
    }

    public int getWidth() {
        return source.getWidth();
    }

    public int getHeight() {
        return source.getHeight();
    }

    public int getRowStride() {
        // Bytes per row, rounded up to a whole byte
        return (getWidth() * getChannelCount() * getBitsPerComponent() + 7) >> 3;
    }

    public boolean hasAlpha() {
        return source.hasAlpha();
    }

    public boolean isPrealpha() {
        return source.isPrealpha();
    }

    /** Return true if the samples are colour values, false if they index a palette */
    public boolean isDirectColor() {
        return !source.isIndexed();
    }

    public boolean isIndexed() {
        return !isDirectColor();
    }

    public int getIndexHigh() {
        if (!isIndexed())
            throw new IllegalStateException("not indexed");
        return source.getIndexHigh();
    }

    public int getSample(int pixelNo, int channelNo) {
        if (!isIndexed())
            throw new IllegalStateException("not indexed");
        return source.getSample(pixelNo, channelNo);
    }

    public ColorSpace getColorSpace() {
        return source.getColorSpace();
    }

    public int read() throws IOException {
        return source.read();
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        if (!hasChannelMapping())
            return source.read(buf, off, len);
        int c = 0;
        while (c < len) {
            int n = read();
            if (n < 0)
                break;
            buf[off + c++] = (byte)n;
        }
        return c == 0 && len > 0 ? -1 : c;
    }

    public void close() throws IOException {
        source.close();
    }

    public int available() throws IOException {
        return source.available();
    }

    public long skip(long n) throws IOException {
        if (!hasChannelMapping())
            return source.skip(n);
        long r = 0;
        while (r < n && read() >= 0)
            r++;
        return r;
    }

    public void mark(int readlimit) {
    }

    public void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    public boolean markSupported() {
        return false;
    }

    /** A filter has no image of its own to hand out */
    protected BufferedImage getBufferedImage(ColorSpace colorSpace) throws IOException {
        return null;
    }
}
