/*
 * Decodes a JPEG stream into a raster, doing the YCbCr or YCCK to RGB conversion itself when
 * needed. The samples are served as bytes through the InputStream methods or wrapped as a
 * BufferedImage. decodeRaster first runs readMarkers to pick up the Adobe APP14 transform flag and
 * rewind the source. It then decodes with an ImageIO JPEG reader, or with the AWT toolkit if
 * ImageIO classes are missing. The raster, its byte array and dataLength are kept once decoded and
 * shared by both outputs, with readPos tracking the byte stream. A soft interrupt discards the
 * result, so a later call decodes again.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import org.galteza.util.BackedInputStream;
import org.galteza.util.SoftInterruptibleThread;

final class JpegImageInputStream extends InputStream implements ImageSource {

    private InputStream source;
    private Raster raster;
    private byte[] data;
    private int components,readPos;
    private IOException ioError;
    private int adobeTransform;
    /**
     * Number of bytes the read methods deliver; it equals the whole data array unless errorMessage
     * is set.
     */
    int dataLength;
    /**
     * When non-null, canReadImage reports false and getBufferedImage returns null.
     */
    String errorMessage;
    
    JpegImageInputStream(InputStream in,int width,int height, int components, int adobeTransform) {
        this.components = components;
        source = in;
        this.adobeTransform = adobeTransform;
    }

    /**
     * Decoding happens here, so later reads and getBufferedImage reuse the kept raster.
     */
    public boolean canReadImage() {
        try {
            decodeRaster();
            return errorMessage==null;
        } catch (IOException e) {
            ioError = e; // We'll throw this again if they call read()
        }
        return false;
    }

    public BufferedImage getBufferedImage(ColorSpace cs) throws IOException {
        Raster r = decodeRaster();
        if (errorMessage!=null)
            return null;
        if (!(r instanceof WritableRaster)) {
            WritableRaster temp = r.createCompatibleWritableRaster();
            temp.setRect(r);
            r = temp;
        }
        int[] bits = new int[components];
        for (int i=0;i<bits.length;i++) 
            bits[i] = 8;
        // A substitute space is chosen by component count: 4 gives CMYK, 3 gives the space of
        // Color.red, 1 gives calibrated gray.
        if (cs==null || cs.getNumComponents()!=components) {
            if (components==4)
                cs = CMYKColorSpace.getInstance();
            if (components==3)
                cs = Color.red.getColorSpace();
            if (components==1)
                cs = CalibratedGraySpace.getInstance();
        }
        ColorModel cm;
        // An int-packed RGB raster cannot be described by a component model.
        if (cs==Color.red.getColorSpace() && r.getTransferType()==DataBuffer.TYPE_INT)
            cm = new DirectColorModel(24,0x00ff0000,0x0000ff00,0x000000ff);
        else
            cm = new ComponentColorModel(cs,bits,false,false,Transparency.OPAQUE,r.getTransferType());
        return new BufferedImage(cm,(WritableRaster)r,false,null);
    }
    
    /**
     * Returns the kept raster if present. Otherwise it decodes, converts colour and records data
     * and dataLength. It returns null after a soft interrupt.
     */
    private Raster decodeRaster() throws IOException {
        if (raster==null) {
            SoftInterruptibleThread thread = null;
            if (Thread.currentThread() instanceof SoftInterruptibleThread)
                thread = (SoftInterruptibleThread)Thread.currentThread();

            // Read the Adobe APP14 transform flag before decoding
            readMarkers();

            int transform = 0;
            try {
                ImageReader reader = null;
                // Takes the first JPEG reader that can read a raster; if none can, the last one
                // listed is used through read(0).
                for (Iterator c=ImageIO.getImageReadersByFormatName("JPEG");c.hasNext();) {
                    reader = (ImageReader)c.next();
                    if (reader.canReadRaster())
                        break;
                }
                ImageIO.setUseCache(false);
                ImageInputStream imagein = ImageIO.createImageInputStream(source);
                reader.setInput(imagein, true);
                try {
                    reader.addIIOReadWarningListener(new WarningListener(this));
                    reader.addIIOReadUpdateListener(new UpdateListener(this,thread));
                    // readRaster returns decoded components without colour conversion, which is
                    // why the conversions below are applied here.
                    if (reader.canReadRaster())
                        raster = reader.readRaster(0,reader.getDefaultReadParam());
                    else
                        raster = reader.read(0).getRaster();
                } finally {
                    try{ imagein.close(); } catch (IOException e) { }
                    reader.dispose();
                }

                // An Adobe flag of 0 gives 4 for four components or 2 for three, and those are
                // left untouched. Any other flag gives 3 or 1, which request YCCK or YCbCr
                // conversion below. Other component counts keep 0.
                if (components==4) {
                    transform = adobeTransform==0 ? 4 : 3;
                } else if (components==3) {
                    transform = adobeTransform==0 ? 2 : 1;
                }
            } catch (NoClassDefFoundError e) {
                // Fall back to the AWT toolkit when ImageIO is unavailable
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                PDFObject.copyStream(source,bout);
                java.awt.Image i = java.awt.Toolkit.getDefaultToolkit().createImage(bout.toByteArray());
                if (!(i instanceof BufferedImage)) {
                    ImageIcon ii = new ImageIcon(i);
                    i = ii.getImage();
                }
                if (!(i instanceof BufferedImage)) {
                    int w = i.getWidth(null);
                    int h = i.getHeight(null);
                    BufferedImage bi = components==1 ? new BufferedImage(w,h,BufferedImage.TYPE_BYTE_GRAY)
                            : new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),false,false,Transparency.OPAQUE,DataBuffer.TYPE_BYTE),
                                    Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE,w,h,3,null),false,null);
                    Graphics g = bi.createGraphics();
                    g.drawImage(i,0,0,null);
                    g.dispose();
                    i = bi;
                }
                raster = ((BufferedImage)i).getRaster();
                // The toolkit path already yields RGB or gray pixels, so no conversion is
                // requested.
                transform = 0;
            } 
            
            // A non-backed source is by now the ByteArrayInputStream built by readMarkers, so
            // reset returns it to its first byte.
            if (thread!=null && thread.isSoftInterrupted()) {
                raster = null;
                if (!(source instanceof BackedInputStream))
                    source.reset();
                return null;
            }

            if (transform==3) {
                convertYcckToRgb(raster.getDataBuffer());
                transform=4;
            } else if (transform==1) {
                convertYccToRgb(raster.getDataBuffer());
                transform=2;
            }
            data = ((DataBufferByte)raster.getDataBuffer()).getData();
            if (errorMessage==null) {
                dataLength = data.length;
            } else {
                // The value already in dataLength is scaled by components times raster width, the
                // byte count of one interleaved row.
                dataLength *= components * raster.getWidth();
            }
        }

        return raster;
    }

    /**
     * Works in place on interleaved 4-byte groups Y, Cb, Cr, K. Cb and Cr are centred by
     * subtracting 128 and multiplied by fixed-point factors scaled by 65536. Each RGB result is
     * stored as its complement 255 minus value, with K unchanged. Example: Y 200 with raw Cb and
     * Cr of 128 gives r, g and b of 200, stored as 55.
     */
    private static void convertYcckToRgb(DataBuffer buffer) { 
        if (buffer instanceof DataBufferByte) {
            byte[] data = ((DataBufferByte)buffer).getData();
            int len = data.length;
    
            for (int i=0;i<len;i+=4) {
                int Y  = data[i+0] & 0xff;
                int Cb = (data[i+1] & 0xff) - 128;
                int Cr = (data[i+2] & 0xff) - 128;
                byte K  = data[i+3];
                int r = Y + (( 91881 * Cr            )>>16);
                int g = Y - (( 22554 * Cb + 46802 * Cr)>>16);
                int b = Y + ((116130 * Cb            )>>16);

                // Store the inverted, clipped components and keep K unchanged
                try {
                    // Clipping follows the inversion: a result below 0 stores 255, and one above
                    // 255 stores 0.
                    data[i+0] = r<0 ? (byte)255 : r>255 ? 0 : (byte)(255-r);
                    data[i+1] = g<0 ? (byte)255 : g>255 ? 0 : (byte)(255-g);
                    data[i+2] = b<0 ? (byte)255 : b>255 ? 0 : (byte)(255-b);
                    data[i+3] = K;
                } catch (UnsupportedOperationException e) {
                    throw e;
                }
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }        
        
    /**
     * Works in place on interleaved 3-byte groups. Here Cb and Cr stay uncentred, and the
     * constants -179, +135 and -226 take the place of subtracting 128 before scaling. Example: Y,
     * Cb and Cr all 128 give 128+179-179, 128-135+135 and 128+226-226, so mid gray stays 128.
     */
    private static void convertYccToRgb(DataBuffer buffer) { 
        if (buffer instanceof DataBufferByte) {
            byte[] data = ((DataBufferByte)buffer).getData();
            int len = data.length;
    
            for (int i=0;i<len;i+=3) {
                int Y  = data[i+0] & 0xff;
                int Cb = data[i+1] & 0xff;
                int Cr = data[i+2] & 0xff;
                int r = (Y + ((( 91881 * Cr            )>>16)) - 179);
                int g = (Y - (( 22544 * Cb + 46793 * Cr)>>16) + 135);
                int b = (Y + ((116129 * Cb            )>>16) - 226);
                try {
                    data[i+0] = r<0 ? 0 : r>255 ? (byte)255 : (byte)r;
                    data[i+1] = g<0 ? 0 : g>255 ? (byte)255 : (byte)g;
                    data[i+2] = b<0 ? 0 : b>255 ? (byte)255 : (byte)b;
                } catch (UnsupportedOperationException e) {
                    throw e;
                }
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }        

    /**
     * Reads header segments up to SOS, since the Adobe transform flag has to be known before
     * decoding. The bytes consumed here are then restored, either by buffering a copy or by
     * seeking back to zero.
     */
    private void readMarkers() throws IOException {
        // Consumed header bytes are copied only when the source cannot seek back; a
        // BackedInputStream is simply rewound afterwards.
        ByteArrayOutputStream buffer = null;
        if (!(source instanceof BackedInputStream))
            buffer = new ByteArrayOutputStream();
        while (true) {
            int m1 = source.read();
            int m2 = source.read();
            if (m1<0 || m2<0)
                throw new IOException("Unexpected end of JPEG data");
            // Markers are big-endian byte pairs. SOS (0xFFDA) ends the loop because the header
            // segments precede it, and it is written back after the loop.
            int marker = (m1<<8)+m2;
            if (marker==0xffda)
                break;
            if (buffer!=null) { 
                buffer.write(marker>>8);
                buffer.write(marker);
            }
            // SOI (0xFFD8) has no length field.
            if (marker==0xffd8)
                continue;
            int l1 = source.read();
            int l2 = source.read();
            if (l1<0 || l2<0)
                throw new IOException("Unexpected end of JPEG data");
            // The big-endian length counts its own two bytes, so values below 2 are rejected and 2
            // is removed before reading the payload. For example, a length of 16 leaves 14 payload
            // bytes.
            int len = (l1<<8)+l2;
            if (len<2)
                throw new IOException("Invalid JPEG marker length "+len);
            if (buffer!=null) { 
                buffer.write(len>>8);
                buffer.write(len);
            }
            len -= 2;
            byte[] data = new byte[len];
            // Loops until the payload is full or the stream ends; on an early end the rest of data
            // stays zero.
            for (int off=0,read;len>0 && (read=source.read(data,off,len))>=0;off+=read,len-=read);
            if (buffer!=null) { 
                buffer.write(data);
            }
            // Adobe APP14 marker: remember the colour transform flag
            if (marker==0xffee && data.length>=12 && data[0]=='A' && data[1]=='d' && data[2]=='o' && data[3]=='b' && data[4]=='e') 
               adobeTransform = data[11];
        }
        // The header plus the remainder of the stream is reassembled so the decoder sees the file
        // from its first byte.
        if (buffer!=null) {
            buffer.write(0xff);
            buffer.write(0xda);
            // The rest of source is buffered too, so the whole stream can be read again.
            PDFObject.copyStream(source,buffer);
            source = new ByteArrayInputStream(buffer.toByteArray());
        } else {
            ((BackedInputStream)source).seek(0);
        }
    }
    
    @Override
    public int read() throws IOException {
        if (ioError!=null)
            throw new IOException("Failed",ioError);
        if (data==null)
            decodeRaster();
        // Reading stops at dataLength, which can be less than data.length when errorMessage is
        // set.
        if (readPos==dataLength)
            return -1;
        return data[readPos++]&0xff;
    }

    @Override
    public int read(byte[] data) throws IOException {
        return read(data,0,data.length);
    }

    @Override
    public int read(byte[] data,int from,int len) throws IOException {
        if (ioError!=null)
            throw new IOException("Failed",ioError);
        if (this.data==null)
            decodeRaster();
        if (readPos==dataLength)
            return -1;
        // len is clamped to the bytes left, so a request past the end returns a short count and
        // the next call returns -1.
        if (len > dataLength-readPos)
            len = dataLength-readPos;
        System.arraycopy(this.data,readPos,data,from,len);
        readPos += len;
        return len;
    }

}
