/*
 * Decodes a JPEG stream once, on first use, and serves the resulting 8-bit samples either as an
 * InputStream of raw bytes or as a RenderedImage built over the same buffer. Before decoding,
 * readMarkers scans the header segments up to the start of scan to pick up the Adobe transform
 * flag and the APP13 flag. It then rewinds or replays those bytes so the decoder still sees the
 * whole stream. decodeImage tries ImageIO, then JPEGCodec, then the AWT Toolkit, and converts
 * YCbCr to RGB or YCCK to CMYK in place when the chosen transform code asks for it. The raster and
 * its byte array are cached, so every read and getRenderedImage call after the first reuses them.
 */
package org.galteza.pdf2;

import com.sun.image.codec.jpeg.JPEGCodec;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import org.galteza.util.BackedInputStream;
import org.galteza.util.ByteBuffer;

/**
 * An InputStream over the decoded samples of a JPEG image. Decoding uses
 * ImageIO where available, falling back to JPEGCodec and then to the AWT Toolkit.
 */
final class JpegImageStream extends InputStream implements ImageExtractable {
    /**
     * Compressed input; readMarkers replaces it with a stream that starts again at the first byte.
     */
    private InputStream source;
    /**
     * Decoded samples, null until decodeImage runs; a non-null value is what stops a second
     * decode.
     */
    private Raster raster;
    /**
     * Backing array of the raster's byte buffer, shared with it, so colour conversion done in
     * place shows up here too.
     */
    private byte[] decodedBytes;
    /**
     * Component count, taken from the constructor's bits argument; it selects the default colour
     * space and the conversion branch.
     */
    private int components;
    /**
     * Position of the next byte handed out by the read methods.
     */
    private int readPos;
    // Set when an APP13 marker is found
    private boolean hasPhotoshopMarker;
    /**
     * Starts as the constructor's value and is replaced by byte 11 of an Adobe APP14 segment if
     * readMarkers finds one; a value of 0 skips the YCC conversion for three and four components.
     */
    private int adobeTransform;

    /**
     * Width and height are not stored; the decoder supplies the image size.
     */
    JpegImageStream(InputStream source, int width, int height, int bits, int transform) {
        this.components = bits;
        this.source = source;
        this.adobeTransform = transform;
    }

    public boolean canExtractRenderedImage() {
        return true;
    }

    public RenderedImage getRenderedImage(ColorSpace cs) throws IOException {
        // Both decodeImage calls return the same cached raster, and the new raster shares its
        // DataBuffer, so the image and the byte stream see the same samples.
        DataBuffer db = decodeImage().getDataBuffer();
        WritableRaster raster = Raster.createWritableRaster(decodeImage().getSampleModel(), db, null);
        // Every component is 8 bits, matching the byte buffers the decoders produce.
        int[] n = new int[components];
        for(int i=0;i<n.length;i++)
            n[i] = 8;

        // A missing colour space, or one whose component count differs, is replaced by a default
        // for 4, 3 or 1 components; for any other count cs is left as passed.
        if (cs == null || cs.getNumComponents()!=components) {
            if (components==4) cs = CMYKColorSpace.getInstance();
            if (components==3) cs = Color.red.getColorSpace();
            if (components==1) cs = GrayColorSpace.getInstance();
        }
        ComponentColorModel cm = new ComponentColorModel(cs, n, false, false, Transparency.OPAQUE, db.getDataType());
        return new BufferedImage(cm, raster, false, null);
    }

    private Raster decodeImage() throws IOException {
        if (raster==null) {
            // Local code for what the samples hold: 4 CMYK as is, 3 YCCK, 2 RGB, 1 YCbCr, 0 single
            // or unconverted; codes 3 and 1 are converted below and become 4 and 2.
            int transform = 1;
            // Must run before any decoder reads source, since it consumes the header bytes and
            // then restores them.
            readMarkers();
            try {
                // Use ImageIO
                ImageReader imageReader = (ImageReader) ImageIO.getImageReadersByFormatName("JPEG").next();
                // Keeps ImageIO from buffering the stream in a temporary file.
                ImageIO.setUseCache(false);
                ImageInputStream stream = ImageIO.createImageInputStream(source);
                try {
                    imageReader.setInput(stream, true);
                    // readRaster returns the decoded samples without colour conversion, which is
                    // why the transform code is worked out below.
                    raster = imageReader.readRaster(0, imageReader.getDefaultReadParam());
                } finally {
                    stream.close();
                    imageReader.dispose();
                }
                // Four components with flag 0 stay CMYK, four with any other flag are YCCK, three
                // with flag 0 are RGB, three otherwise are YCbCr, and anything else is left alone.
                if (components==4 && adobeTransform==0) {
                    transform = 4;
                }
                else if (components==4) {
                    transform = 3;
                }
                else if (components==3 && adobeTransform==0) {
                    transform = 2;
                }
                else if (components==3) {
                    transform = 1;
                }
                else {
                    transform = 0;
                }
            }
            catch(NoClassDefFoundError e2) {
                // Use JPEGCodec
                try {
                    // Taken when a class needed by the ImageIO path cannot be loaded;
                    // multi-component output is treated as YCbCr.
                    raster = JPEGCodec.createJPEGDecoder(source).decodeAsRaster();
                    transform = components==1?0:1;
                }
                catch(NoClassDefFoundError e3) {
                    // Just use ImageIcon and hope for the best
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The whole remaining stream is buffered and handed to the Toolkit, whose
                    // pixels are already gray or RGB, so transform 0 skips all conversion.
                    PDFObject.copyStream(source, baos);
                    Image image = Toolkit.getDefaultToolkit().createImage(baos.toByteArray());
                    if (!(image instanceof BufferedImage)) {
                        // ImageIcon waits for the Toolkit image to finish loading.
                        image = new ImageIcon(image).getImage();
                    }
                    if (!(image instanceof BufferedImage)) {
                        // Manually draw it into a BufferedImage as a last resort
                        BufferedImage bi = components==1 ? new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_BYTE_GRAY)
                            : new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE),
                                Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, image.getWidth(null), image.getHeight(null), 3, null), false, null);
                        // The drawing target is 8-bit gray for one component and a three-band sRGB
                        // byte raster otherwise, so the samples are always bytes.
                        Graphics g = bi.createGraphics();
                        g.drawImage(image, 0, 0, null);
                        g.dispose();
                        image = bi;
                    }
                    raster = ((BufferedImage)image).getRaster();
                    transform = 0;
                }
            }
            if (transform==3) {
                convertYcckToCmyk(raster.getDataBuffer(), hasPhotoshopMarker);
                transform = 4;
            }
            else if (transform==1) {
                convertYcbcrToRgb(raster.getDataBuffer());
                transform = 2;
            }
            // This call just returns the raster set above; the cast needs a byte-backed buffer and
            // throws ClassCastException otherwise.
            decodedBytes = ((DataBufferByte)decodeImage().getDataBuffer()).getData();
        }
        return raster;
    }

    /**
     * Decodes on the first call; the buffer wraps the shared decoded array from offset 0 to its
     * end.
     */
    public ByteBuffer getByteBuffer() throws IOException {
        if (decodedBytes == null)
            decodeImage();
        return new ByteBuffer(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * Converts interleaved YCCK samples, four bytes per pixel, in place using 16-bit fixed-point
     * factors (each multiplier over 65536), clamping to 0..255. With the APP13 flag the converted
     * RGB is kept and K inverted; without it RGB is inverted and K kept.
     */
    private void convertYcckToCmyk(DataBuffer db, boolean isPhotoshop) {
        if (db instanceof DataBufferByte) {
            byte[] data = ((DataBufferByte)db).getData();
            for(int i=0;i<data.length;i+=4) {
                int y = 255 & data[i+0];
                int cb = (255 & data[i+1]) - 128;
                int cr = (255 & data[i+2]) - 128;
                int k = 255 & data[i+3];
                int r = y + ((91881 * cr) >> 16);
                int g = y - ((22554 * cb + 46802 * cr) >> 16);
                int b = y + ((116130 * cb) >> 16);
                if (isPhotoshop) {
                    data[i+0] = clampToByte(r);
                    data[i+1] = clampToByte(g);
                    data[i+2] = clampToByte(b);
                    data[i+3] = clampToByte(255 - k);
                }
                else {
                    data[i+0] = clampToByte(255 - r);
                    data[i+1] = clampToByte(255 - g);
                    data[i+2] = clampToByte(255 - b);
                    data[i+3] = clampToByte(       k);
                }
            }
        }
        else {
            // Only byte buffers are handled; any other DataBuffer throws.
            throw new UnsupportedOperationException();
        }
    }

    private void convertYcbcrToRgb(DataBuffer db) {
        if (db instanceof DataBufferByte) {
            byte[] data = ((DataBufferByte)db).getData();
            for(int i=0;i<data.length;i+=3) {
                int y = 255 & data[i+0];
                int cb = (255 & data[i+1]) - 128;
                int cr = (255 & data[i+2]) - 128;
                // Example: y=128 and stored cr=228, so cr=100; 91881*100>>16 is 140, r=268, and
                // clampToByte stores 255.
                int r = y + ((91881 * cr) >> 16);
                int g = y - ((22554 * cb + 46802 * cr) >> 16);
                int b = y + ((116130 * cb) >> 16);
                data[i+0] = clampToByte(r);
                data[i+1] = clampToByte(g);
                data[i+2] = clampToByte(b);
            }
        }
        else {
            throw new UnsupportedOperationException();
        }
    }

    private static byte clampToByte(int i) {
        // Example: -7 becomes 0, 300 becomes 255; values 128..255 are stored as negative bytes,
        // which readers mask with 255.
        return (byte)(i<0?0:i>255?255:i);
    }

    private void readMarkers() throws IOException {
        // A BackedInputStream can seek back, so nothing is recorded; any other stream has every
        // byte read here copied into baos for replay.
        ByteArrayOutputStream baos = source instanceof BackedInputStream ? null : new ByteArrayOutputStream();
        int type;
        for(;;) {
            // Two reads form a big-endian marker code. At end of stream both give -1, so type is
            // -257, the length is also -257, and the IOException below ends the loop.
            type = (source.read()<<8) + source.read();
            // 0xFFDA starts the scan data, so the header scan stops here; its two bytes are
            // already consumed and are added to the replay below.
            if (type == 0xFFDA)
                break;
            if (baos!=null) {
                baos.write(type>>8);
                baos.write(type);
            }
            // 0xFFD8 has no length field; every other marker is followed by a two-byte length that
            // counts itself, hence the subtraction of 2.
            if (type != 0xFFD8) {
                int length = (source.read()<<8) + source.read();
                if (baos!=null) {
                    baos.write(length>>8);
                    baos.write(length);
                }
                length -= 2;
                if (length < 0) {
                    throw new IOException("Invalid JPEG marker length "+(length+2));
                }
                byte[] data = new byte[length];
                int pos = 0, count;
                // Loops because read may return fewer bytes than asked; on an early end of stream
                // the rest of data stays zero.
                while(length > 0) {
                    if ((count = source.read(data, pos, length)) >= 0) {
                        pos += count;
                        length -= count;
                    }
                    else {
                        break;
                    }
                }
                if (baos!=null) {
                    baos.write(data);
                }
                if (type==0xffee) { // adobe
                    // The segment must start with the Adobe signature and hold at least 12 bytes;
                    // byte 11 is a signed byte widened to int.
                    if (data.length > 11 && data[0]=='A' && data[1]=='d' && data[2]=='o' && data[3]=='b' && data[4]=='e') {
                        adobeTransform = data[11];
                    }
                }
                else if (type==0xffed) { // photoshop
                    hasPhotoshopMarker = true;
                }
            }
        }
        if (baos != null) {
            baos.write(type>>8);
            baos.write(type);
            // The recorded header is put in front of the unread remainder, so the decoder reads
            // the file from its first byte.
            source = new SequenceInputStream(new ByteArrayInputStream(baos.toByteArray()), source);
        } else {
            ((BackedInputStream)source).seek(0);
        }
    }

    public int read() throws IOException {
        if (decodedBytes == null) decodeImage();
        // Returns 0..255 from the signed array, and -1 once every byte has been read.
        return readPos==decodedBytes.length ? -1 : 255 & decodedBytes[readPos++];
    }

    public int read(byte[] data) throws IOException {
        return read(data, 0, data.length);
    }

    /**
     * Copies at most the remaining bytes; a zero-length request before the end returns 0, and -1
     * comes only once the array is exhausted.
     */
    public int read(byte[] data, int pos, int len) throws IOException {
        if (decodedBytes == null) decodeImage();
        if (readPos==decodedBytes.length)
            return -1;
        if (len > decodedBytes.length - readPos)
            len = decodedBytes.length - readPos;
        System.arraycopy(decodedBytes, readPos, data, pos, len);
        readPos += len;
        return len;
    }
}
