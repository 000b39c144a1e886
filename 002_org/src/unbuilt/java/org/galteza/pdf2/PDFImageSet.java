package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.tiff.Tiff;
import org.galteza.util.BackedInputStream;

/**
 * An object for containing one or more related images, such as the
 * images of a multi-image {@link Tiff TIFF} file.
 */
public final class PDFImageSet {
	private final Tiff tiff;
	private final PDFImage[] images;
	private boolean closed;

	/**
	 * Parse an InputStream, returning a new PDFImageSet that encapsulates the content of the file
	 * @param in an InputStream - this will be consumed in the construction of the ImageSet
	 */
	public PDFImageSet(InputStream in) throws IOException {
		BackedInputStream bin = BackedInputStream.getInstance(in, true);
		// Only a TIFF header gives a multi-image set. Any other input becomes one PDFImage, built
		// immediately.
		if (bin.matches(PDFObject.bytesOf("II*\000")) || bin.matches(PDFObject.bytesOf("MM\000*"))) { // Standard TIFF
			tiff = new Tiff(bin);
			// With TolerateTIFFErrors set, a parse failure is only logged. The image count is then
			// whatever the Tiff reports after the failed parse.
			if (PDF.getPropertyManager().getProperty("TolerateTIFFErrors")!=null) {
				try {
					tiff.parse();
				} catch (Throwable t) {
					PDF.log.warning("IS1", "TIFF failed", t);
				}
			} else {
				tiff.parse();
			}
			// TIFF slots start null and are filled lazily by getImage.
			images = new PDFImage[tiff.getNumImages()];
		} else {
			tiff = null;
			images = new PDFImage[] { new PDFImage(bin) };
		}
	}

	/**
	 * Return the number of images in this set.
	 */
	public int getNumImages() {
		return images.length;
	}

	/**
	 * Return the specified image in this set.
	 * @param imgno the image number, must be &gt;= 0 and less than <code>{@link #getNumImages}()</code>
	 */
	public synchronized PDFImage getImage(int imgno) throws IOException {
		if (imgno<0 || imgno>=images.length)
			throw new ArrayIndexOutOfBoundsException("!(0<="+imgno+"<"+images.length+")");
		// tiff is non-null here, because a non-TIFF set fills its only slot in the constructor.
		if (images[imgno]==null) {
			images[imgno] = new PDFImage(tiff.getImage(imgno));
			// An image created after close() is closed at once, like the images that already
			// existed.
			if (closed)
				images[imgno].close();
		}
		return images[imgno];
	}
	
	/**
	 * Close this set, discarding any memory buffers it may have associated with it
     */
	public synchronized void close() {
		closed = true;
		for (int i=0;i<images.length;i++)
			if (images[i]!=null)
				images[i].close();
	}
}
