/*
 * Decodes a JBIG2 page, with optional global segment data, on first use and exposes its bitmap
 * either as a byte stream through the read methods or as a one-bit BufferedImage. decodeJbig2 is
 * the shared lazy step: canReadImage and the read methods call it, and it fills bitmap, the cached
 * size and pixelStream. A decode error caught by canReadImage is kept in failure so that later
 * reads rethrow it. getBufferedImage uses bitmap directly, so a successful decode must come first.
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

/**
 * InputStream over the decoded first page bitmap of a JBIG2 image.
 */
final class Jbig2ImageStream extends InputStream implements ImageSource {

	private BufferedImage image;
	private JBIG2Bitmap bitmap;
	private InputStream pageData;
	private InputStream globalsData;
	private InputStream pixelStream;
	private int pwidth;
	private int pheight;
	private IOException failure;

	Jbig2ImageStream(InputStream pageData, InputStream globalsData) {
		this.pageData = pageData;
		this.globalsData = globalsData;
	}

	/**
	 * The bitmap null check inside this synchronized method makes later calls return at once; a
	 * JBIG2Exception is rethrown as IOException and leaves bitmap null.
	 */
	private synchronized void decodeJbig2() throws IOException {
		if (bitmap==null) {
			try {
				final JBIG2StreamDecoder decoder = new JBIG2StreamDecoder();
				
				if (globalsData != null) {
					final ByteBuffer byteBuffer = BackedInputStream.getInstance(globalsData, false).getByteBuffer();
					// When the buffer spans its whole backing array from offset 0, that array is
					// passed as is; otherwise toByteArray copies just the valid bytes.
					if (byteBuffer.getUnderlyingOffset() == 0 && byteBuffer.length() == byteBuffer.getUnderlyingByteArray().length) {
						decoder.setGlobalData(byteBuffer.getUnderlyingByteArray());
					} else {
						decoder.setGlobalData(byteBuffer.toByteArray());
					}
				}
	
				final org.galteza.util.ByteBuffer byteBuffer = BackedInputStream.getInstance(pageData, false).getByteBuffer();
				if (byteBuffer.getUnderlyingOffset() == 0 && byteBuffer.length() == byteBuffer.getUnderlyingByteArray().length) {
					decoder.decodeJBIG2(byteBuffer.getUnderlyingByteArray());
				} else {
					decoder.decodeJBIG2(byteBuffer.toByteArray());
				}
	
				// Only page segment 1 is taken, so later pages are never exposed.
				bitmap = decoder.findPageSegement(1).getPageBitmap();
				pwidth = bitmap.getWidth();
				pheight = bitmap.getHeight();
				this.pixelStream = bitmap.getDataAsInputStream(true);
			} catch (JBIG2Exception e) {
				throw new IOException(e.getMessage(), e);
			}
		}
	}

	public synchronized boolean canReadImage() {
		try {
			decodeJbig2();
			return true;
		} catch (java.io.IOException e) {
			failure = e;
		}
		return false;
	}

	public synchronized BufferedImage getBufferedImage(ColorSpace space) throws IOException {
		if (image == null) {
			// Packs the bitmap data as a single-band, one-bit raster of pwidth by pheight and
			// caches the resulting image.
			final byte[] pixels = bitmap.getData(true);
			final WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(pixels, pixels.length), pwidth, pheight, 1, null);
			image = new java.awt.image.BufferedImage(pwidth, pheight, BufferedImage.TYPE_BYTE_BINARY);
			image.setData(raster);
		}
		return image;
	}

	/**
	 * Checks the stored failure before decoding, whereas the array form decodes first and then
	 * checks.
	 */
	public int read() throws IOException {
		if (failure != null) {
			throw new IOException("Failed", failure);
		}
		decodeJbig2();
		return pixelStream.read();
	}

	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		decodeJbig2();
		if (failure != null) {
			throw new IOException("Failed", failure);
		}
		return pixelStream.read(buffer, offset, length);
	}
}
