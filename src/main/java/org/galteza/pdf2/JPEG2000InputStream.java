/*
 * Decodes a JPEG 2000 source with the first ImageIO reader registered for image/jp2, caches the
 * result as a BufferedImage, and serves the bytes of its data buffer through the reads. The image
 * is built once, by the first of canReadImage, getBufferedImage or a read, and later calls return
 * it whatever space they pass. canReadImage keeps a decoding failure, which later reads rethrow
 * wrapped.
 */
package org.galteza.pdf2;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

final class JPEG2000InputStream
  extends InputStream
  implements ImageSource
{
  private final InputStream source;
  private IOException failure;
  private BufferedImage image;
  private int position;
  private byte[] data;
  
  JPEG2000InputStream(InputStream in)
  {
    source = in;
  }
  
  public synchronized boolean canReadImage()
  {
    try
    {
      getBufferedImage(null);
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
    // The cached image is returned as is, so only the first call's space can affect the
    // four-component conversion below.
    if (image != null) return image;
    try
    {
      Iterator iterator = ImageIO.getImageReadersByMIMEType("image/jp2");
      if (!iterator.hasNext()) throw new IOException("No JPEG2000 decoding support in ImageIO package");
      ImageReader reader = (ImageReader)iterator.next();
      try {
      // Turns off ImageIO's disk cache for image streams; the setting applies to all of ImageIO,
      // not just this reader.
      ImageIO.setUseCache(false);
      ImageInputStream iis = ImageIO.createImageInputStream(source);
      try {
      reader.setInput(iis, true);
      RenderedImage srcImage = reader.readAsRenderedImage(0, reader.getDefaultReadParam());
      Raster raster = srcImage.getData();
      // The BufferedImage constructor needs a WritableRaster, so a read-only raster is copied into
      // one.
      if (!(raster instanceof WritableRaster)) raster = srcImage.copyData(null);
      image = new BufferedImage(srcImage.getColorModel(), (WritableRaster)raster, false, null);
      ColorModel colorModel = image.getColorModel();
      // four components reported with alpha are reinterpreted as CMYK without alpha
      if ((colorModel.getNumComponents() == 4) && (colorModel.hasAlpha()))
      {
        // A non-null space with other than four components leaves the image as decoded.
        if ((space == null) || (space.getNumComponents() == 4))
        {
          if (space == null) {
            space = CMYKColorSpace.getInstance();
          }
          colorModel = new ComponentColorModel(space, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
          image = new BufferedImage(colorModel, image.getRaster(), false, null);
        }
      }
      } finally {
        iis.close();
      }
      } finally {
        reader.dispose();
      }
    } catch (NoClassDefFoundError err) {
      throw new IOException("No ImageIO support for JPEG2000 decoding");
    }
    return image;
  }
  
  private synchronized void loadData()
    throws IOException
  {
    if (data == null)
    {
      getBufferedImage(null);
      // getData returns a copy of the raster; the cast needs byte samples and throws
      // ClassCastException otherwise.
      data = ((DataBufferByte)image.getData().getDataBuffer()).getData();
    }
  }
  
  @Override
  public int read()
    throws IOException
  {
    if (failure != null) throw new IOException("Failed", failure);
    if (data == null) loadData();
    if (position == data.length) return -1;
    return data[(position++)] & 0xFF;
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
    if (failure != null) throw new IOException("Failed", failure);
    if (data == null) loadData();
    if (position == data.length) return -1;
    // Clamps to what remains: with 10 bytes, position 8 and len 5, two bytes are copied and the
    // next call returns -1.
    if (len > data.length - position) len = data.length - position;
    System.arraycopy(data, position, buf, off, len);
    position += len;
    return len;
  }
}
