package org.galteza.pdf2.bitmap;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;
import java.io.InputStream;

/**
 * The simplest <code>ImageInputStream</code> implementation, which
 * is a pass-through to the underlying <code>InputStream</code>.
 */

public class ImageSourceInputStream extends ImageInputStream {

    /**
     * All metadata is fixed at construction and never changes while the stream is read.
     */
    private final int bitsPerComponent, numComponents, width, height, rowSpan, indexSize;
    private final boolean alpha, alphaPremultiplied;
    private final byte[] indexData;
    private final ColorSpace colorSpace;
    private final InputStream stream;

    /**
     * Creates a new standard <code>ImageInputStream</code>. If the resource is indexed
     * then {@link #ImageSourceInputStream(InputStream,int,int,int,boolean,boolean,ColorSpace,byte[],int)}
     * must be used.
     * @param stream The stream
     * @param width the width in pixels
     * @param height the height in pixels
     * @param bitsPerComponent the number of bits per channel
     * @param alpha true if there is an alpha component
     * @param alphaPremultiplied true if the alpha is premultiplied
     * @param colorSpace the colorspace, which will affect the number of components in the
     * data directly, and as a consequence the size of the rows.
     */
    public ImageSourceInputStream(InputStream stream, int width, int height, int bitsPerComponent, boolean alpha, boolean alphaPremultiplied, ColorSpace colorSpace) {
        this.stream = stream;
        this.width = width;
        this.height = height;
        this.bitsPerComponent = bitsPerComponent;
        // Alpha adds one component to the colorspace's count. For example, RGB with alpha gives 4.
        this.numComponents = colorSpace.getNumComponents() + (alpha ? 1 : 0);
        this.alpha = alpha;
        // The premultiplied flag is only reported when there is alpha.
        this.alphaPremultiplied = alpha && alphaPremultiplied;
        // Example: width 100, 4 components, 8 bits gives 3200 bits, or 400 bytes. Width 5, 1
        // component, 1 bit gives (5 + 7) >> 3 = 1 byte.
        this.rowSpan = ((width * this.numComponents * bitsPerComponent) + 7) >> 3;
        this.colorSpace = colorSpace;
        indexSize = 0;
        indexData = null;
    }

    /**
     * Create a new indexed <code>ImageInputStream</code>.
     * This colorspace is determined by the hival (index size) and the
     * idx array. See {@link #ImageSourceInputStream(InputStream,int,int,int,boolean,boolean,ColorSpace)}
     * @param stream The stream
     * @param index the lookup data
     * @param hival the size of the index
     */
    public ImageSourceInputStream(InputStream stream, int width, int height, int bitsPerComponent, boolean alpha, boolean alphaPremultiplied, ColorSpace colorSpace, byte[] index, int hival) {
        this.stream = stream;
        this.width = width;
        this.height = height;
        this.bitsPerComponent = bitsPerComponent;
        this.numComponents = colorSpace.getNumComponents() + (alpha ? 1 : 0);
        this.alpha = alpha;
        // This constructor keeps the premultiplied flag exactly as given.
        this.alphaPremultiplied = alphaPremultiplied;
        // An indexed row holds one index per pixel, so the component count does not enter.
        // Example: width 10 at 4 bits gives 5 bytes.
        this.rowSpan = ((width * bitsPerComponent) + 7) >> 3;
        this.colorSpace = colorSpace;
        // hival is stored as the entry count, so valid colors run from 0 to hival - 1.
        indexSize = hival;
        indexData = index;
    }

    public DataBuffer getDataBuffer() {
        return null;
    }

    public int getBitsPerComponent() {
        return bitsPerComponent;
    }

    public int getNumComponents() {
        return numComponents;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public boolean isAlpha() {
        return alpha;
    }

    public boolean isAlphaPremultiplied() {
        return alphaPremultiplied;
    }

    public boolean isIndexed() {
        // A stream counts as indexed whenever an index array was supplied, regardless of hival.
        return indexData != null;
    }

    public int getIndexSize() {
        return indexSize;
    }

    public int getIndexComponent(int color, int comp) {
        if (color >= indexSize || color < 0) throw new IllegalArgumentException("color="+color);
        if (comp >= numComponents || comp < 0) throw new IllegalArgumentException("comp="+comp);
        // Entries are packed numComponents bytes apiece, including alpha when present. Example:
        // RGB entry 2, component 1 is byte 7. The & 0xff yields 0 to 255.
        return indexData[color * numComponents + comp] & 0xff;
    }

    public ColorSpace getColorSpace() {
        return colorSpace;
    }

    public int read() throws IOException {
        return stream.read();
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        // A zero-length request reads nothing and returns 0.
        if (len == 0) return 0;
        return stream.read(buf, off, len);
    }

    public void close() throws IOException {
        stream.close();
    }

    /** Calls the underlying stream */
    public int available() throws IOException {
        return stream.available();
    }

    /** Calls the underlying stream */
    public boolean markSupported() {
        return stream.markSupported();
    }

    /** Calls the underlying stream */
    public void mark(int readlimit) {
        stream.mark(readlimit);
    }

    /** Calls the underlying stream */
    public void reset() throws IOException {
        stream.reset();
    }

    /** Calls the underlying stream */
    public long skip(long byts) throws IOException {
        return stream.skip(byts);
    }

    public BufferedImage getBufferedImage(ColorSpace dcs) throws IOException {
        // Always null, so getBufferedImage() on this stream returns null too.
        return null;
    }
}
