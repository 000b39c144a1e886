/*
 * Collects raw interleaved pixel bytes into the backing array of a BufferedImage, then on close
 * encodes the whole image as JPEG to the wrapped stream through ImageIO. The array holds exactly
 * width*height*numComponents bytes, and callers fill it in pixel order. Nothing reaches the
 * underlying stream until close.
 */
package org.galteza.pdf2;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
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
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

final class JpegOutputStream extends FilterOutputStream {

    private ImageWriter writer;
    private IIOImage image;
    private ImageOutputStream imageOutput;
    private byte[] pixels;
    private int pixelPos;
    private ImageWriteParam writeParam;

    JpegOutputStream(OutputStream out, int width, int height, int numComponents, int quality) throws Exception {
        super(out);
        // Takes the first registered JPEG writer; next() throws NoSuchElementException if there is
        // none.
        writer = (ImageWriter)ImageIO.getImageWritersByFormatName("jpeg").next();
        // A quality of 0 leaves writeParam null, so the writer uses its defaults. Otherwise the
        // percentage is scaled to 0..1, so 75 becomes 0.75.
        if (quality!=0 && PDF.JAVA_VERSION>4) {
            writeParam = new JPEGImageWriteParam(null);
            writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            writeParam.setCompressionQuality(quality/100f);
        }
        imageOutput = ImageIO.createImageOutputStream(out);

        // The interleaved byte raster stores one byte per component, with each pixel's components
        // adjacent.
        WritableRaster raster = WritableRaster.createInterleavedRaster(DataBuffer.TYPE_BYTE, width, height, numComponents, new Point(0,0));
        ColorModel colorModel;
        // The component count picks the colour space: 4 gives CMYK, 1 gives gray, and any other
        // count gives RGB.
        if (numComponents==4)
            colorModel = new ComponentColorModel(CMYKColorSpace.getInstance(), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        else if (numComponents==1)
            colorModel = new ComponentColorModel(ColorSpaceFactory.grayColorSpace(), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        else
            colorModel = new ComponentColorModel(ColorSpace2.rgbColorSpace, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        BufferedImage bf = new BufferedImage(colorModel, raster, false, null);
        image = new IIOImage(bf, null, null);

        // Keeps a direct reference to the raster's storage, so write calls fill the image with no
        // extra copy.
        pixels = ((DataBufferByte)raster.getDataBuffer()).getData();
        this.pixelPos = 0;

    }

    public void write(int b) {
        pixels[pixelPos++] = (byte)b;
    }

    public void write(byte b[]) {
        write(b,0,b.length);
    }

    public void write(byte b[], int off, int len) {
        // The copy is bounded only by arraycopy's own index checks against the fixed-size pixel
        // array.
        System.arraycopy(b,off,pixels,pixelPos,len);
        pixelPos+=len;
    }

    public void close() throws IOException {
        writer.setOutput(imageOutput);
        try {
            // Null stream metadata means only the image and its null per-image metadata are
            // encoded.
            writer.write(null,image,writeParam);
            imageOutput.flush();
        } finally {
            // The finally block disposes the writer and closes the image output even if encoding
            // throws.
            writer.dispose();
            imageOutput.close();
        }
        // Drops the image, pixel buffer and writer so they can be collected.
        image = null;
        imageOutput = null;
        writer = null;
        pixels = null;
        pixelPos = 0;
    }

}
