/*
 * Receives row-by-row progress from the ImageIO JPEG reader on behalf of a JpegImageStream,
 * writing straight into its package-visible fields. Each update records how far decoding got. When
 * the decoding thread is soft-interrupted, it marks the stream failed and aborts the reader. Only
 * imageUpdate does any work.
 */
package org.galteza.pdf2;

import java.awt.image.BufferedImage;

import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadUpdateListener;

import org.galteza.util.SoftInterruptibleThread;

// Tracks JPEG decoding progress and aborts the read when the thread is soft-interrupted.
class ProgressUpdateListener implements IIOReadUpdateListener {
	final SoftInterruptibleThread thread;
	final JpegImageStream owner;
	ProgressUpdateListener(JpegImageStream owner, SoftInterruptibleThread sit) {
		this.owner=owner;
		this.thread=sit;
	}
	public void imageUpdate(ImageReader reader, BufferedImage image, int minX, int minY, int width, int height, int periodX, int periodY, int[] bands) {
		if (owner.failureReason==null) {
			// Stores the last row index reached: for example, minY 32 with height 8 gives 39. Once
			// failureReason is set the value freezes, and JpegImageStream then scales it by width
			// times components.
			owner.decodedLength=minY+height-1;
		}
		if (thread!=null && thread.isSoftInterrupted()) {
			owner.failureReason="Interrupted";
			reader.abort();
		}
	}
	public void passComplete(ImageReader reader, BufferedImage image) {
	}
	public void passStarted(ImageReader reader, BufferedImage image, int pass, int minPass, int maxPass, int minX, int minY, int periodX, int periodY, int[] bands) {
	}
	public void thumbnailPassComplete(ImageReader reader, BufferedImage thumbnail) {}
	public void thumbnailPassStarted(ImageReader reader, BufferedImage thumbnail, int pass, int minPass, int maxPass, int minX, int minY, int periodX, int periodY, int[] bands) {}
	public void thumbnailUpdate(ImageReader reader, BufferedImage thumbnail, int minX, int minY, int width, int height, int periodX, int periodY, int[] bands) {}
}
