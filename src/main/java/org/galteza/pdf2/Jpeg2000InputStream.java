/*
 * Decodes a JPEG 2000 stream through ImageIO on first use and serves the decoded raster's bytes as
 * an InputStream. getByteBuffer, getRenderedImage and the read methods all trigger the same
 * one-time decode, which caches the image and its byte array; reads then advance one shared
 * position through that array.
 */
package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.awt.image.DataBufferByte;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;

import org.galteza.util.ByteBuffer;

final class Jpeg2000InputStream extends InputStream implements ImageExtractable {

	private RenderedImage renderedImage;
	private byte[] imageBytes;
	private final InputStream source;
	/**
	 * Index of the next byte to serve; reads return -1 once it reaches imageBytes.length.
	 */
	private int position;

	Jpeg2000InputStream(InputStream source) {
		this.source = source;
	}

	public boolean canExtractRenderedImage() {
        return true;
    }
    public ByteBuffer getByteBuffer() throws IOException {
        if (imageBytes == null)
            getRenderedImage(null);
        return new ByteBuffer(imageBytes, 0, imageBytes.length);
    }
    /**
     * The cspace argument is not used; the decode runs once and later calls return the cached
     * image.
     */
    public RenderedImage getRenderedImage(ColorSpace cspace) throws IOException {
        if (renderedImage == null) {
			try {
                Iterator readers = ImageIO.getImageReadersByMIMEType("image/jp2");
				if (!readers.hasNext()) 
                    throw new IOException("No JPEG2000 decoding support in ImageIO package");
	            javax.imageio.ImageReader decoder = (javax.imageio.ImageReader)readers.next();
	            javax.imageio.ImageIO.setUseCache(false);
				javax.imageio.stream.ImageInputStream in = javax.imageio.ImageIO.createImageInputStream(source);
				try {
					// Seeking forward only lets the reader discard data it has already passed.
					decoder.setInput(in, true);
					renderedImage = decoder.readAsRenderedImage(0, decoder.getDefaultReadParam());
				} finally {
					in.close();
					decoder.dispose();
				}
			} catch(NoClassDefFoundError e) {
                throw new IOException("No ImageIO support for JPEG2000 decoding");
			}
            // The raster's backing bytes become the stream content, one byte per sample.
            imageBytes = ((DataBufferByte)renderedImage.getData().getDataBuffer()).getData();
		}
		return renderedImage;
	}
    public int read() throws IOException {
        if (imageBytes == null)
            getRenderedImage(null);
        // Masking with 255 yields 0..255, so -1 only ever means end of data.
        return (position == imageBytes.length) ? -1 : 255 & imageBytes[position++];
    }
    public int read(byte[] b) throws IOException {
        return read(b, 0,b.length);
    }
    public int read(byte[] b, int off, int len) throws IOException {
        if (imageBytes == null)
            getRenderedImage(null);
        if (position == imageBytes.length) {
            return -1;
        } else {
			// Clamps to the bytes left; with 10 remaining and len 4096, 10 are copied.
			if (len > imageBytes.length - position)
                len = imageBytes.length - position;
            System.arraycopy(imageBytes, position, b, off, len);
            position += len;
            return len;
        }
    }
}
