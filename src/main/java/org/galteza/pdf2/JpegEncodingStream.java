/*
 * Gathers raw interleaved pixel bytes into an image buffer and, on close, encodes them as JPEG
 * onto the wrapped stream. The constructor sizes a byte raster of width*height*nc samples and
 * picks a color model by component count. The write methods copy bytes into that raster's backing
 * array in order. close then passes the whole image to the ImageIO JPEG writer and releases
 * everything.
 */
package org.galteza.pdf2;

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
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

final class JpegEncodingStream extends FilterOutputStream {
            /**
             * Uses the first JPEG writer that ImageIO offers; next() throws if none is registered.
             */
            private ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            private IIOImage image;
            private ImageOutputStream output;
            private byte[] buffer;
            private int position;
            private ImageWriteParam writeParam;

            JpegEncodingStream(final OutputStream out, final int width, final int height, final int nc, final int quality) throws Exception {
                super(out);
                // With quality 0, or a Java major version of 4 or less, writeParam stays null and
                // the writer's default settings apply.
                if (quality != 0 && PDF.javaMajorVersion > 4) {
                    this.writeParam = new JPEGImageWriteParam(null);
                    // The quality setting needs the explicit mode.
                    this.writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    // Quality is a percentage, so 75 becomes 0.75.
                    this.writeParam.setCompressionQuality(quality / 100.0f);
                }
                this.output = ImageIO.createImageOutputStream(out);
                // For a 100×50 RGB image this holds 15000 bytes, with each pixel's components side
                // by side.
                final WritableRaster raster = WritableRaster.createInterleavedRaster(DataBuffer.TYPE_BYTE, width, height, nc, new Point(0, 0));
                ComponentColorModel cm;
                // Four components mean CMYK, one means gray, and any other count means sRGB.
                if (nc == 4) {
                    cm = new ComponentColorModel(CMYKColorSpace.getInstance(), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
                } else if (nc == 1) {
                    cm = new ComponentColorModel(CalibratedGraySpace.getInstance(), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
                } else {
                    cm = new ComponentColorModel(PDFColorSpace.SRGB, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
                }
                final BufferedImage image = new BufferedImage(cm, raster, false, null);
                this.image = new IIOImage(image, null, null);
                // Writes go straight into the raster's backing array, so the image needs no copy
                // of the data.
                this.buffer = ((DataBufferByte)raster.getDataBuffer()).getData();
                this.position = 0;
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
                // Bytes fill the buffer in order from its start, row by row. Writing more than
                // width*height*nc bytes throws an index exception.
                System.arraycopy(b, off, this.buffer, this.position, len);
                this.position += len;
            }

            @Override
            public void close() throws IOException {
                // Pixels that were never written stay zero and are encoded as they are.
                try {
                    this.writer.setOutput(this.output);
                    this.writer.write(null, this.image, this.writeParam);
                    this.output.flush();
                } finally {
                    // The finally block frees the writer and the output even if encoding fails.
                    // Because the fields are then nulled, the stream cannot be written or closed
                    // again.
                    this.writer.dispose();
                    this.output.close();
                    this.image = null;
                    this.output = null;
                    this.writer = null;
                    this.buffer = null;
                    this.position = 0;
                }
            }
        }
