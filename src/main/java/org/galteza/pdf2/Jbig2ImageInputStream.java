/*
 * Decodes a JBIG2 stream, with optional shared global segments, into the bitmap of page 1. That
 * bitmap is served either as bytes through the InputStream methods or as a one-bit BufferedImage.
 * Decoding runs at most once, guarded by bitmap being non-null, and canReadImage and the read
 * methods trigger it. A failure caught in canReadImage is kept in error and rethrown, wrapped, by
 * later reads. getBufferedImage uses bitmap directly, so decoding must have succeeded first.
 */
package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.BackedInputStream;
import org.galteza.util.ByteBuffer;
import org.galteza.util.jpedaljbig2.JBIG2Exception;
import org.galteza.util.jpedaljbig2.decoders.JBIG2StreamDecoder;
import org.galteza.util.jpedaljbig2.image.JBIG2Bitmap;

final class Jbig2ImageInputStream extends InputStream implements ImageSource {
    
    private InputStream stream,globals,decoded;
    private JBIG2Bitmap bitmap;
    private int width,height;
    private IOException error;
    private BufferedImage cachedImage;

    Jbig2ImageInputStream(InputStream stream, InputStream globals) {
        this.stream = stream;
        this.globals = globals;
    }

    /**
     * Both inputs are fully buffered. The global segments are set on the decoder before
     * decodeJBIG2 runs. JBIG2Exception is rewrapped so callers only see IOException.
     */
    private synchronized void decode() throws IOException {
        if (bitmap==null) {
            try {
                JBIG2StreamDecoder dec = new JBIG2StreamDecoder();
                if (globals!=null) {
                    ByteBuffer b = BackedInputStream.getInstance(globals,false).getByteBuffer();
                    // The backing array is passed as is only when the buffer starts at offset 0
                    // and covers its whole length; otherwise toByteArray supplies exactly the
                    // buffer's bytes.
                    if (b.getUnderlyingOffset()==0 && b.length()==b.getUnderlyingByteArray().length) {
                        dec.setGlobalData(b.getUnderlyingByteArray());
                    } else {
                        dec.setGlobalData(b.toByteArray());
                    }
                }
                ByteBuffer buffer = BackedInputStream.getInstance(stream,false).getByteBuffer();
                if (buffer.getUnderlyingOffset()==0 && buffer.length()==buffer.getUnderlyingByteArray().length) {
                    dec.decodeJBIG2(buffer.getUnderlyingByteArray());
                } else {
                    dec.decodeJBIG2(buffer.toByteArray());
                }
                // Only page 1 is decoded, and its width and height size the image built later.
                bitmap = dec.findPageSegement(1).getPageBitmap();
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                decoded = bitmap.getDataAsInputStream(true);
            } catch (JBIG2Exception e) {
                throw new IOException(e.getMessage(),e);
            }
        }
    }

    public synchronized boolean canReadImage() {
        try {
            decode();
            return true;
        } catch (IOException e) {
            error = e; // We'll throw this again if they call read()
            return false;
        }
    }

    public synchronized BufferedImage getBufferedImage(ColorSpace cs) throws IOException {
        if (cachedImage==null) {
            // A packed raster with 1 bit per pixel starts each row on a byte boundary, so the
            // bitmap data is read in that layout. The image is built once, and cs is not
            // consulted.
            byte[] data = bitmap.getData(true);
            WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(data,data.length),width,height,1,null);
            cachedImage = new BufferedImage(width,height,BufferedImage.TYPE_BYTE_BINARY);
            cachedImage.setData(raster);                
        }
        return cachedImage;
    }

    @Override
    public int read() throws IOException {
        if (error!=null)
            throw new IOException("Failed",error);
        decode();
        return decoded.read();
    }

    @Override
    public int read(byte[] data) throws IOException {
        return read(data,0,data.length);
    }

    @Override
    public int read(byte[] data,int from,int len) throws IOException {
        decode();
        if (error!=null)
            throw new IOException("Failed",error);
        return decoded.read(data,from,len);
    }
}
