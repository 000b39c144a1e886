/*
 * Decodes a JBIG2 stream, with optional global segments, into the bitmap of page 1 and serves it
 * as bytes through the reads or as a one-bit BufferedImage. Decoding is lazy and is started by
 * canReadImage or a read; getBufferedImage does not decode, so one of those must have succeeded
 * first. A failure caught by canReadImage is kept and rethrown by later reads.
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

final class JBIG2ImageStream
  extends InputStream
  implements ImageSource
{
  private InputStream stream;
  private InputStream globalsStream;
  private InputStream dataStream;
  /**
   * Set only by canReadImage; once set, reads throw an IOException wrapping it.
   */
  private IOException failure;
  private JBIG2Bitmap bitmap;
  private int width;
  private int height;
  private BufferedImage image;
  
  JBIG2ImageStream(InputStream data, InputStream globals)
  {
    stream = data;
    globalsStream = globals;
  }
  
  private synchronized void decode()
    throws IOException
  {
    // Decoding runs only while bitmap is null, so a success happens once and a failed attempt
    // leaves it null.
    if (bitmap == null) {
      try
      {
        JBIG2StreamDecoder decoder = new JBIG2StreamDecoder();
        if (globalsStream != null)
        {
          ByteBuffer globals = BackedInputStream.getInstance(globalsStream, false).getByteBuffer();
          // pass the backing array directly when it holds exactly the buffer's bytes
          if ((globals.getUnderlyingOffset() == 0) && (globals.length() == globals.getUnderlyingByteArray().length)) {
            decoder.setGlobalData(globals.getUnderlyingByteArray());
          } else {
            decoder.setGlobalData(globals.toByteArray());
          }
        }
        ByteBuffer buffer = BackedInputStream.getInstance(stream, false).getByteBuffer();
        // As with the globals, the backing array is passed without copying only when it starts at
        // offset 0 and holds exactly the buffer's bytes.
        if ((buffer.getUnderlyingOffset() == 0) && (buffer.length() == buffer.getUnderlyingByteArray().length)) {
          decoder.decodeJBIG2(buffer.getUnderlyingByteArray());
        } else {
          decoder.decodeJBIG2(buffer.toByteArray());
        }
        // Only the bitmap of page 1 is kept, and width and height come from it.
        bitmap = decoder.findPageSegement(1).getPageBitmap();
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        dataStream = bitmap.getDataAsInputStream(true);
      }
      catch (JBIG2Exception e)
      {
        // Decoder errors surface as IOException, keeping the message and cause.
        throw new IOException(e.getMessage(), e);
      }
    }
  }
  
  public synchronized boolean canReadImage()
  {
    try
    {
      decode();
      return true;
    }
    catch (IOException e)
    {
      failure = e;
    }
    return false;
  }
  
  public synchronized BufferedImage getBufferedImage(ColorSpace space)
    throws IOException
  {
    if (image == null)
    {
      byte[] data = bitmap.getData(true);
      WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(data, data.length), width, height, 1, null);
      // Type 12 is TYPE_BYTE_BINARY, matching the one-bit packed raster built above; the image is
      // cached and the space argument is never used.
      image = new BufferedImage(width, height, 12);
      image.setData(raster);
    }
    return image;
  }
  
  @Override
  public int read()
    throws IOException
  {
    if (failure != null) throw new IOException("Failed", failure);
    decode();
    return dataStream.read();
  }
  
  @Override
  public int read(byte[] buf)
    throws IOException
  {
    return read(buf, 0, buf.length);
  }
  
  @Override
  public int read(byte[] buf, int off, int len)
    throws IOException
  {
    // Unlike read(), this decodes before checking for a recorded failure.
    decode();
    if (failure != null) throw new IOException("Failed", failure);
    return dataStream.read(buf, off, len);
  }
}
