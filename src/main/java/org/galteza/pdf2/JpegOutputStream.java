/*
 * Collects raw interleaved pixel bytes straight into the backing array of a byte raster, then on
 * close encodes the whole image onto the wrapped stream with the first ImageIO JPEG writer.
 * Callers must write width × height × components bytes before close; position is not
 * bounds-checked, so writing more fails with an ArrayIndexOutOfBoundsException. With convertToYcc
 * set, every three bytes are taken as RGB and converted to YCC as they arrive, while
 * four-component data is treated as CMYK and inverted. Close drops the buffers, so the stream
 * cannot be written again.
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
import java.util.Hashtable;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

/**
 * Collects raw pixel bytes into a raster and writes them out as a JPEG when closed,
 * optionally converting RGB pixels to YCC on the way in.
 */
final class JpegOutputStream extends FilterOutputStream {
    private ImageWriter writer;
    private IIOImage iioImage;
    private ImageOutputStream imageOutput;
    private byte pixels[];
    private int position;
    private final boolean convertToYcc, invert;
    private final ImageWriteParam writeParam;
 
    JpegOutputStream(OutputStream out, int width, int height, int components, boolean convertToYcc, int quality) throws Exception {
        super(out);
        this.writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        // Quality 0 leaves the writer's default compression, as does a Java version before 5;
        // otherwise quality is a percentage, e.g. 75 becomes 0.75.
        if (quality==0 || PDF.javaMajorVersion<5) {
            writeParam = null;
        } else {
            writeParam = new JPEGImageWriteParam(null);
            writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            writeParam.setCompressionQuality((float)quality/100);
        }
        this.imageOutput = ImageIO.createImageOutputStream(out);
        WritableRaster raster = WritableRaster.createInterleavedRaster(DataBuffer.TYPE_BYTE, width, height, components, new Point(0,0));
        // Four components are wrapped in a BufferedImage with a CMYK colour model so the writer
        // knows the colour space; other component counts go in as a bare raster.
        if (components==4) {
            ColorModel cm = new ComponentColorModel(CMYKColorSpace.getInstance(), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
            BufferedImage image = new BufferedImage(cm, raster, false, new Hashtable());
            this.iioImage = new IIOImage(image, null, null);
        } else {
            this.iioImage = new IIOImage(raster, null, null);
        }
        this.pixels = ((DataBufferByte)raster.getDataBuffer()).getData();
        this.position = 0;
        this.convertToYcc = convertToYcc;
        // The ImageIO writer stores CMYK the Adobe way, inverted, and PDF takes the decoded
        // samples as they are, so CMYK samples are inverted here to come out as given.
        this.invert = components==4;
    } 

    public void write(int b) {
        pixels[position] = (byte)(invert ? ~b : b);
        // Runs once the third byte of a pixel arrives. The luma weights are fixed-point over 65536
        // and sum to exactly 65536, so white (255,255,255) gives y=255 and both chroma bytes come
        // out as 0+128=128; the 128 offset centres the signed differences on the middle of the
        // byte.
        if (convertToYcc && (position % 3)==2) {
            int r = (int)pixels[position-2]&0xFF;
            int g = (int)pixels[position-1]&0xFF;
            int b0 = (int)pixels[position]&0xFF;
            int y = (19595*r + 38470*g + 7471*b0) >> 16;
            pixels[position-2] = (byte)y;
            pixels[position-1] = (byte)(((36962*(b0 - y)) >> 16) + 128);
            pixels[position] = (byte)(((46727*(r - y)) >> 16) + 128);
        }
        this.position++;
    }
    public void write(byte b[]) { write(b,0,b.length); }
    public void write(byte b[],int off,int len) {
        // Per-byte writes are needed whenever bytes are transformed; otherwise the block is copied
        // straight into the raster.
        if (convertToYcc || invert) {
            int end = off+len;
            for (int i=off;i<end;i++) {
                write(b[i]);
            }
        } else {
            System.arraycopy(b,off,pixels,position,len);
            this.position+=len;
        }
    }
    public void close() throws IOException {
        // The finally block disposes of the writer and closes the image output even if encoding
        // fails.
        writer.setOutput(imageOutput);
        try {
            writer.write(null, iioImage, writeParam);
            imageOutput.flush();
        } finally {
            writer.dispose();
            imageOutput.close();
        }
        iioImage = null;
        imageOutput = null;
        writer = null;
        pixels = null;
        position = 0;
    } 
}
