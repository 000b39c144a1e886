package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.awt.image.RenderedImage;
import java.io.IOException;

import org.galteza.util.ByteBuffer;

/**
 * A stream of decoded image samples that can also hand over the whole decoded
 * image at once, saving a copy.
 */
interface ImageExtractable {

	/**
	 * Return true if getRenderedImage can be called.
	 */
	public boolean canExtractRenderedImage();

	/**
	 * Return the decoded image, in the supplied ColorSpace if it is not null.
	 */
	public RenderedImage getRenderedImage(ColorSpace cs) throws IOException;

	/**
	 * Return the decoded samples, or null if they are not held in memory.
	 */
	public ByteBuffer getByteBuffer() throws IOException;
}
