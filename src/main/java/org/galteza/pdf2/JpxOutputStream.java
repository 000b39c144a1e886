/*
 * Collects raw interleaved pixel bytes for one image and, on close, encodes them as JPEG2000
 * through an ImageIO writer for the MIME type image/jp2. The constructor builds a byte raster and
 * a BufferedImage around it and keeps the raster's own data array as the write target, so each
 * write call fills image pixels directly with no copy step. close() then hands that image to the
 * writer, flushes, and releases the writer and image stream.
 */
package org.galteza.pdf2;

import com.sun.media.imageio.plugins.jpeg2000.J2KImageWriteParam;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * OutputStream for writing JPX streams. The raw pixel data written to this
 * stream is buffered and encoded as a JPEG2000 image when the stream is closed.
 */
final class JpxOutputStream extends FilterOutputStream {
    private ImageWriter writer;
    private IIOImage image;
    private ImageOutputStream imageOutput;
    /**
     * The raster's backing array, so its length is width*height*ncomponents; e.g. a 4x2 RGB image
     * takes exactly 24 bytes, row by row, with each pixel's components adjacent.
     */
    private byte[] buffer;
    private int position;
    /**
     * Stays null if the J2K parameter class cannot be loaded, in which case the writer encodes
     * with its default settings.
     */
    private ImageWriteParam writeParam;
    
    /**
     * Construct a new JpxOutputStream
     */
    JpxOutputStream(final OutputStream out, final int width, final int height, final int ncomponents, final double quality) throws Exception {
        super(out);
        if (ncomponents != 1 && ncomponents != 3) {
            throw new IllegalArgumentException("JPX Encoding currently RGB only");
        }
        // next() throws NoSuchElementException when no image/jp2 writer is registered.
        writer = ImageIO.getImageWritersByMIMEType("image/jp2").next();
        try {
            writeParam = new J2KImageWriteParam();
            // A quality of 0.0 means unset and becomes 0.7; any other value is passed unchanged as
            // the encoding rate.
            final double qual = (quality == 0.0) ? 0.7 : quality;
            ((J2KImageWriteParam)writeParam).setLossless(false);
            ((J2KImageWriteParam)writeParam).setFilter("w9x7");
            ((J2KImageWriteParam)writeParam).setEncodingRate(qual);
        }
        catch (NoClassDefFoundError e) {}
        imageOutput = ImageIO.createImageOutputStream(out);
        final WritableRaster r = WritableRaster.createInterleavedRaster(DataBuffer.TYPE_BYTE, width, height, ncomponents, new Point(0, 0));
        ComponentColorModel ccm;
        if (ncomponents == 1) {
            // One component is encoded as calibrated gray, three as sRGB, matching the check at
            // the top of the constructor.
            ccm = new ComponentColorModel(CalibratedGraySpace.getInstance(), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        }
        else {
            ccm = new ComponentColorModel(PDFColorSpace.SRGB, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        }
        final BufferedImage bi = new BufferedImage(ccm, r, false, null);
        image = new IIOImage(bi, null, null);
        buffer = ((DataBufferByte)r.getDataBuffer()).getData();
        position = 0;
    }
    
    @Override
    public void write(final int b) {
        this.buffer[this.position++] = (byte)b;
    }
    
    @Override
    public void write(final byte[] b) {
        this.write(b, 0, b.length);
    }
    
    @Override
    public void write(final byte[] b, final int off, final int len) {
        System.arraycopy(b, off, this.buffer, this.position, len);
        this.position += len;
    }
    
    @Override
    public void close() throws IOException {
        try {
            writer.setOutput(imageOutput);
            // Encodes whatever is in the buffer at this point; bytes never written stay zero.
            writer.write(null, image, writeParam);
            imageOutput.flush();
        }
        finally {
            // Runs even when encoding fails, so the writer and image stream are released either
            // way.
            writer.dispose();
            imageOutput.close();
        }
        image = null;
        imageOutput = null;
        writer = null;
        buffer = null;
        position = 0;
    }
}
