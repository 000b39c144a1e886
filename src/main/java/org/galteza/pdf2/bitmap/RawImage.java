/*
 * Serves raw image samples straight from an InputStream and describes them through the
 * BitmapStream getters, while read, skip, mark and the related methods pass through to that
 * stream. The first constructor describes direct-colour samples. The second describes an indexed
 * image: its palette is copied, holds numComponents bytes per entry, and its presence is what
 * makes isIndexed true.
 */
package org.galteza.pdf2.bitmap;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;
import java.io.InputStream;

/**
 * A <code>BitmapStream</code> reading raw samples from an <code>InputStream</code>.
 */
public class RawImage extends BitmapStream {

    private final int bitsPerComponent,numComponents,width,height,rowBytes;
    private final int colorCount;
    private final boolean alpha,interpolate;
    private final byte[] data;
    private final ColorSpace colorSpace;
    private final InputStream stream;

    public RawImage(InputStream data, int width, int height, int bitsPerComponent, boolean alpha, boolean interpolate, ColorSpace colorSpace) {
        this.stream = data;
        this.width = width;
        this.height = height;
        this.bitsPerComponent = bitsPerComponent;
        // When present, the alpha channel counts as one component on top of the colour space's.
        this.numComponents = colorSpace.getNumComponents() + (alpha ? 1 : 0);
        this.alpha = alpha;
        // Only an image with alpha can report this flag through isPrealpha; the indexed
        // constructor keeps the argument as given.
        this.interpolate = alpha && interpolate;
        // Bytes per row are rounded up to whole bytes: 10 pixels of 3 components at 8 bits give
        // 30, and 10 one-bit samples give (10+7)>>3 = 2.
        this.rowBytes = (width * numComponents * bitsPerComponent + 7) >> 3;
        this.colorSpace = colorSpace;
        // There is no palette, so isIndexed is false and getIndexHigh reports 0.
        this.colorCount = 0;
        this.data = null;
    }
    public RawImage(InputStream stream, int width, int height, int bitsPerComponent, boolean alpha, boolean interpolate, ColorSpace colorSpace, byte[] palette, int colorCount) {
        this.stream = stream;
        this.width = width;
        this.height = height;
        this.bitsPerComponent = bitsPerComponent;
        this.numComponents = colorSpace.getNumComponents() + (alpha ? 1 : 0);
        this.alpha = alpha;
        this.interpolate = interpolate;
        // Each pixel is one palette index of bitsPerComponent bits, so components do not enter the
        // row size: 10 pixels at 4 bits give (40+7)>>3 = 5 bytes.
        this.rowBytes = (width * bitsPerComponent + 7) >> 3;
        this.colorSpace = colorSpace;
        this.colorCount = colorCount;
        this.data = palette.clone();
    }

    @Override
    public DataBuffer getDataBuffer() {
        return null;
    }

    @Override
    public int getBitsPerComponent() {
        return bitsPerComponent;
    }

    @Override
    public int getNumComponents2() {
        return numComponents;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getRowStride() {
        return rowBytes;
    }

    @Override
    public boolean hasAlpha() {
        return alpha;
    }

    @Override
    public boolean isPrealpha() {
        return interpolate;
    }

    @Override
    public boolean isIndexed() {
        return data != null;
    }

    @Override
    public int getIndexHigh() {
        return colorCount;
    }

    @Override
    public int getSample(int color, int component) {
        // Indices at or past colorCount and out-of-range components are rejected before the
        // palette lookup. For example, entry 2 of an RGB palette starts at byte 2*3 = 6.
        if (color >= colorCount || color < 0) throw new IllegalArgumentException("color="+color);
        if (component >= numComponents || component < 0) throw new IllegalArgumentException("comp="+component);
        return data[color * numComponents + component] & 0xFF;
    }

    @Override
    public ColorSpace getColorSpace() {
        return colorSpace;
    }

    @Override
    public int read() throws IOException {
        return stream.read();
    }

    @Override
	public int read(byte[] results, int offset, int length) throws IOException {
        // A zero length reads nothing and returns 0.
        if (length==0) return 0;
        return stream.read(results, offset, length);
    }
    
    @Override
    public void close() throws IOException {
        stream.close();
    }
    @Override
    public int available() throws IOException {
        return stream.available();
    }
    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }
    @Override
    public void mark(int readlimit) {
        stream.mark(readlimit);
    }
    @Override
    public void reset() throws IOException {
        stream.reset(); 
    }
    @Override
    public long skip(long n) throws IOException {
        return stream.skip(n);
    }

    @Override
    public BufferedImage getBufferedImage(ColorSpace colorSpace) throws IOException {
        return null;
    }
}
