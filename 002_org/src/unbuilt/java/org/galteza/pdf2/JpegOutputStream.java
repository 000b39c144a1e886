/*
 * Collects raw interleaved pixel bytes in memory and, on close, encodes them as one JPEG image
 * onto the wrapped stream. The constructor builds a byte raster of width × height × bands, wraps
 * it in a BufferedImage whose color space depends on the band count, and keeps a reference to the
 * raster's backing array. Each write copies bytes straight into that array at a running position,
 * so callers must supply exactly width·height·bands bytes in row order before calling close. close
 * hands the image to the first JPEG ImageIO writer and then releases every resource.
 */
package org.galteza.pdf2;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

/**
 * A simple JPEG encoder: raw interleaved pixel bytes written to this stream
 * are buffered into a single image, which is compressed as JPEG and written
 * to the underlying stream when the stream is closed.
 */
final class JpegOutputStream extends FilterOutputStream {

    private ImageWriter writer;
    private ImageOutputStream output;
    private IIOImage image;
    private byte[] buffer;
    private int position;
    private ImageWriteParam writeParam;

    JpegOutputStream(OutputStream out, int width, int height, int bands, int quality) throws Exception {
        super(out);
        writer = (ImageWriter)(ImageIO.getImageWritersByFormatName("jpeg").next());
        ComponentColorModel cm;
        // An explicit quality is set only when quality is nonzero and PDF.version is above 4; the
        // percentage maps to the 0..1 range, so 75 becomes 0.75. Otherwise writeParam stays null
        // and the writer uses its default settings.
        if (quality != 0 && PDF.version > 4) {
            writeParam = new JPEGImageWriteParam(null);
            writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            writeParam.setCompressionQuality(quality / 100f);
        }
        output = ImageIO.createImageOutputStream(out);
        WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, width, height, bands, new Point(0,0));
        // The band count picks the color space: 4 uses CMYK, 1 uses
        // CalibratedRGB.sharedInstance(), and any other count uses ColorSpace2.rgbInstance.
        if (bands == 4) {
            cm = new ComponentColorModel(CMYKColorSpace.getInstance(), false, false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
        } else if (bands == 1) {
            cm = new ComponentColorModel(CalibratedRGB.sharedInstance(), false, false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
        } else {
            cm = new ComponentColorModel(ColorSpace2.rgbInstance, false, false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
        }
        BufferedImage bimage = new BufferedImage(cm, raster, false, null);
        image = new IIOImage(bimage, null, null);
        // This is the raster's own backing array, not a copy, so bytes written to this stream
        // become the image pixels with no later copy step.
        buffer = ((DataBufferByte)raster.getDataBuffer()).getData();
        this.position = 0;
    }

    public void write(int b) {
        buffer[position++] = (byte)b;
    }

    public void write(byte b[]) {
        write(b, 0, b.length);
    }

    /**
     * No bounds check beyond the array's own, so writing more than the raster holds fails with an
     * IndexOutOfBoundsException from System.arraycopy.
     */
    public void write(byte b[], int off, int len) {
        System.arraycopy(b, off, buffer, position, len);
        position += len;
    }

    /**
     * Encoding happens only here. The finally block disposes the writer and closes the image
     * stream even if encoding fails, and the nulled fields make any later write or close fail.
     */
    public void close() throws IOException {
        try {
            writer.setOutput(output);
            writer.write(null, image, writeParam);
            output.flush();
        } finally {
            writer.dispose();
            output.close();
            image = null; output = null; 
            writer = null; buffer = null;
            position = 0;
        }
    }

}
