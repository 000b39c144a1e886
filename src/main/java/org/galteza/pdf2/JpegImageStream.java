package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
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

// InputStream over the decoded pixel data of a JPEG image. The image is decoded
// on first use and the raster's bytes are then served to the reader.
final class JpegImageStream extends InputStream implements ImageSource {

	private InputStream source;
	private int components;
	private Raster raster;
	private byte[] pixels;
	private int readPos;

	/**
	 * The Adobe APP14 transform flag. 0 means the samples are stored untransformed, nonzero means
	 * YCbCr/YCCK.
	 */
	private int adobeTransform;
	String failureReason; // set when the decode was truncated or interrupted
	int decodedLength; // number of bytes of decoded pixel data available to read
	private java.io.IOException readError;

	/**
	 * The width and height arguments are not kept. The raster supplies the dimensions once
	 * decoded.
	 */
	JpegImageStream(InputStream source, int width, int height, int components, int adobeTransform) {
		this.components = components;
		this.source = source;
		this.adobeTransform = adobeTransform;
	}

	/**
	 * Returns false if the decode was truncated or interrupted. An IOException is kept so that
	 * later reads rethrow it.
	 */
	public boolean canReadImage() {
		try {
			decodeRaster();
			return failureReason == null;
		} catch (java.io.IOException e) {
			readError = e;
		}
		return false;
	}

	public BufferedImage getBufferedImage(ColorSpace space) throws IOException {
		Raster raster = decodeRaster();
		if (failureReason != null) {
			return null;
		}
		ColorModel model;
		// BufferedImage requires a WritableRaster, so a read-only raster is copied into a
		// compatible writable one first.
		if (!(raster instanceof WritableRaster)) {
			Raster oldRaster = raster;
			raster = raster.createCompatibleWritableRaster();
			((WritableRaster) raster).setRect(oldRaster);
		}

		int[] bitsArray = new int[components];
		for (int i = 0; i < bitsArray.length; i++) {
			bitsArray[i] = 8;
		}
		// If no space is given or its component count doesn't match, one is chosen by component
		// count. For other counts the given space is kept.
		if (space==null || space.getNumComponents()!=components) {
			space = components==4 ? CMYKColorSpace.getInstance() : components==3 ? Color.red.getColorSpace() : components==1 ? CalibratedRGB.sharedInstance() : space;
		}
		// An int-packed sRGB raster holds each pixel as 0xRRGGBB in one int, so it needs a
		// DirectColorModel, not one sample per component.
		if ((space==Color.red.getColorSpace()) && raster.getTransferType()==DataBuffer.TYPE_INT) {
			model = new DirectColorModel(24, 0xFF0000, 0x00FF00, 0x0000FF);
		} else {
			model = new ComponentColorModel(space, bitsArray, false, false, Transparency.OPAQUE, raster.getTransferType());
		}
		return new BufferedImage(model, (WritableRaster) raster, false, null);
	}

	private Raster decodeRaster() throws IOException {
		if (raster == null) {
			// Conversion codes: 4 CMYK as stored, 3 YCCK still to convert, 2 RGB as stored, 1
			// YCbCr still to convert, 0 grey.
			int conversion = -1;
			Thread thread = Thread.currentThread();
			SoftInterruptibleThread sit = thread instanceof SoftInterruptibleThread ? (SoftInterruptibleThread)thread : null;

			// This must run before ImageIO reads the source. It sets adobeTransform and rewinds
			// the source to the start.
			readJpegMarkers();
			try {
				// Use the first JPEG reader that can read a Raster, or the last one found
				ImageReader imageReader = null;
				for (Iterator readers = ImageIO.getImageReadersByFormatName("JPEG"); readers.hasNext();) {
					imageReader = (ImageReader) readers.next();
					if (imageReader.canReadRaster()) {
						break;
					}
				}

				// Read without a disk cache
				ImageIO.setUseCache(false);

				ImageInputStream imageInputStream = ImageIO.createImageInputStream(source);
				// seekForwardOnly is true, so the reader may discard data it has already passed.
				imageReader.setInput(imageInputStream, true);
				try {
					imageReader.addIIOReadWarningListener(new TruncationWarningListener(this));
					imageReader.addIIOReadUpdateListener(new ProgressUpdateListener(this, sit));
					if (imageReader.canReadRaster()) {
						raster = imageReader.readRaster(0, imageReader.getDefaultReadParam());
					} else {
						raster = imageReader.read(0).getRaster();
					}
				} finally {
					try {
						imageInputStream.close();
					} catch (IOException e) {}
					imageReader.dispose();
				}
				conversion = (components == 4) ? (adobeTransform ==0 ? 4 : 3) : (components == 3) ? (adobeTransform == 0 ? 2 : 1) : 0;

			} catch (NoClassDefFoundError e) {
				// Fall back to the AWT toolkit when ImageIO is unavailable

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				PDFObject.copyStream(source, bytes);
				Image image = Toolkit.getDefaultToolkit().createImage(bytes.toByteArray());
				if (!(image instanceof BufferedImage)) {
					// ImageIcon waits for the toolkit image to finish loading.
					image = new ImageIcon(image).getImage();
				}

				// Draw into a BufferedImage if the toolkit didn't return one
				if (!(image instanceof BufferedImage)) {
					int width = image.getWidth(null);
					int height = image.getHeight(null);
					java.awt.image.BufferedImage bufferedImage = components == 1 ? new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY)
						: new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE),
							Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, width, height, 3, null), false, null);
					Graphics graphics = bufferedImage.createGraphics();
					graphics.drawImage(image, 0, 0, null);
					graphics.dispose();
					image = bufferedImage;
				}
				raster = ((BufferedImage) image).getRaster();
				// The toolkit output is already RGB, so no conversion is left to do.
				conversion = 0;
			}

			// if we've been interrupted, quickly end before doing anything with the raster
			if (sit ==null || !sit.isSoftInterrupted()) {
				if (conversion == 3) {
					// The conversions update the raster's byte array in place, so pixels below
					// sees the converted values.
					convertYcckToCmyk(raster.getDataBuffer());
					conversion = 4;
				} else if (conversion == 1) {
					convertYcbcrToRgb(raster.getDataBuffer());
					conversion = 2;
				}
			
				pixels = ((DataBufferByte) raster.getDataBuffer()).getData();
				if (failureReason == null) {
					decodedLength = pixels.length;
				} else {
					// After a truncation, decodedLength holds a row count from
					// ProgressUpdateListener, scaled here to bytes. For example, 99 rows × 200
					// pixels × 3 components = 59400.
					decodedLength *= raster.getWidth() * components;
				}
			} else {
				// Leaving raster null means the next call decodes again.
				raster = null;
				if (!(source instanceof BackedInputStream)) {
					source.reset();
				}
				return null;
			}
		}
		return raster;
	}

	// Converts Adobe YCCK pixel data to CMYK in place
	private static void convertYcckToCmyk(DataBuffer dataBuffer) {
		if (dataBuffer instanceof DataBufferByte) {
			final byte[] data = ((DataBufferByte) dataBuffer).getData();
			for (int i = 0,z=data.length; i < z; i+=4) {
				int y = data[i+0] & 0xFF;
				int cb = (data[i+1] & 0xFF) - 128;
				int cr = (data[i+2] & 0xFF) - 128;
				final byte k = data[i+3];
				// The coefficients are 16.16 fixed point: 91881/65536 ≈ 1.402, 22554 ≈ 0.344,
				// 46802 ≈ 0.714, 116130 ≈ 1.772.
				int r = (y + (91881 * cr >> 16));
				int g = (y - (( 22554 * cb
				          + 46802 * cr) >> 16));
				int b = (y + (116130 * cb >> 16));
				try {
					// RGB is inverted into CMY with clamping. Below 0 gives 0xFF (full ink), above
					// 255 gives 0. K passes through unchanged.
					data[i+0] = (r < 0 ? ((byte) -1) : r > 0xFF ? ((byte) 0) : ((byte) (0xFF - r)));
					data[i+1] = (g < 0 ? ((byte) -1) : g > 0xFF ? ((byte) 0) : ((byte) (0xFF - g)));
					data[i+2] = (b < 0 ? ((byte) -1) : b > 0xFF ? ((byte) 0) : ((byte) (0xFF - b)));
					data[i+3] = k;
				} catch (UnsupportedOperationException e) {
					throw e;
				}
			}
		} else {
			throw new UnsupportedOperationException();
		}
	}	
	
	
	// Converts YCbCr pixel data to RGB in place
	private static void convertYcbcrToRgb(DataBuffer dataBuffer) {
		if (dataBuffer instanceof DataBufferByte) {
			final byte[] data = ((DataBufferByte) dataBuffer).getData();
			for (int i = 0,z=data.length; i < z; i+=3) {
				int y = (data[i+0] & 0xFF);
				int cb = (data[i+1] & 0xFF);
				int cr = (data[i+2] & 0xFF);
				// The constants fold in the 128 chroma offset: 91881×128>>16 = 179,
				// (22544+46793)×128>>16 = 135, 116129×128>>16 = 226.
				int r = y + (91881 * cr >> 16) - 179;
				int g = y - (22544 * cb + (46793 * cr) >> 16) + 135;
				int b = y + (116129 * cb >> 16) - 226;
				try {
					// Values are clamped to 0..255 before narrowing to byte.
					data[i+0] = (r < 0 ? ((byte) 0) : r > 255 ? ((byte) -1) : ((byte) r));
					data[i+1] = (g < 0 ? ((byte) 0) : g > 255 ? ((byte) -1) : ((byte) g));
					data[i+2] = (b < 0 ? ((byte) 0) : b > 255 ? ((byte) -1) : ((byte) b));
				} catch (UnsupportedOperationException e) {
					throw e;
				}
			}
		} else {
			throw new UnsupportedOperationException();
		}
	}
	
	// Scans the JPEG markers up to the start of scan, noting the transform flag
	// of an Adobe APP14 segment, then rewinds the source so the whole stream
	// can be read again by the decoder.
	private void readJpegMarkers() throws IOException {
		java.io.ByteArrayOutputStream baos = null;
		// A BackedInputStream can seek back; anything else is buffered
		if (!(source instanceof BackedInputStream)) {
			baos = new java.io.ByteArrayOutputStream();
		}

		int tag;
		while (true) {
			// read the 2 bytes of the marker
			int hi = source.read();
			int lo = source.read();
			if (hi < 0 || lo < 0) {
				throw new IOException("Unexpected end of JPEG data");
			}
			tag = (hi << 8) + lo;
			// The SOS marker ends the scan. It is written after the loop, so the buffer keeps the
			// marker order.
			if (tag == 0xFFDA) { // start of scan
				break;
			} else {
				if (baos != null) {
					baos.write(tag >> 8);
					baos.write(tag);
				}
			}
			if (tag == 0xFFD8) {
				continue; // SOI has no length
			}

			// segment LEN are packed as big endian, two bytes
			int lenHi = source.read();
			int lenLo = source.read();
			if (lenHi < 0 || lenLo < 0) {
				throw new IOException("Unexpected end of JPEG data");
			}
			// The length is big-endian and counts its own two bytes. For example, 0x0010 means 14
			// payload bytes.
			int segLen = (lenHi << 8) + lenLo;
			if (baos != null) {
				baos.write(segLen >> 8);
				baos.write(segLen);
			}
			segLen -= 2; // the length includes its own two bytes
			if (segLen < 0) {
				throw new IOException("Invalid JPEG segment length");
			}

			byte[] segBytes = new byte[segLen];
			for (int readPos = 0; segLen > 0;) {
				int readCount = source.read(segBytes, readPos, segLen);
				if (readCount < 0) {
					break;
				}
				readPos += readCount;
				segLen -= readCount;
			}
			// buffer the segment
			if (baos != null) {
				baos.write(segBytes);
			}
			// APP14 payload: "Adobe", then version and flags, with the transform flag at offset
			// 11.
			if (tag == 0xFFEE && segBytes.length >= 12 && segBytes[0] == 'A' && segBytes[1] == 'd' && segBytes[2] == 'o' && segBytes[3] == 'b' && segBytes[4] == 'e') {
				adobeTransform =segBytes[11]; // Adobe transform flag
				
			}
		}
		// Put what was read back in front of the source, or rewind it
		if (baos != null) {
			// write the SOS tag back to the buffer
			baos.write(tag >> 8);
			baos.write(tag);
			// The remainder of source is buffered too, so the whole stream can be replayed.
			PDFObject.copyStream(source, baos);
			source = new java.io.ByteArrayInputStream(baos.toByteArray());
		} else {
			((org.galteza.util.BackedInputStream) source).seek(0);
		}
	}

	public int read() throws IOException {
		if (readError != null) {
			throw new IOException("Failed", readError);
		}
		if (pixels == null) {
			decodeRaster();
		}
		// decodedLength, not pixels.length, bounds reading, so a truncated image ends early.
		if (readPos == decodedLength) {
			return -1;
		} else {
			return pixels[readPos++] & 0xFF;
		}
	}

	public int read(byte[] output) throws IOException {
		return read(output, 0, output.length);
	}

	public int read(byte[] output, int offset, int length) throws IOException {
		if (readError != null) {
			throw new IOException("Failed", readError);
		}
		if (pixels == null) {
			decodeRaster();
		}
		if (readPos == decodedLength) {
			return -1;
		} else if (length > decodedLength - readPos) {
			length = decodedLength - readPos;
		}
		System.arraycopy(pixels, readPos, output, offset, length);
		readPos += length;
		return length;
	}
}
