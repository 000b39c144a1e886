/*
 * Stores any ImageIO read warning containing "Truncated" as the owner's failureReason, which makes
 * canReadImage return false and getBufferedImage return null.
 */
package org.galteza.pdf2;

import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadWarningListener;

// used with JPEG, not JBIG2
class TruncationWarningListener implements IIOReadWarningListener{
	final JpegImageStream owner;
	TruncationWarningListener(JpegImageStream owner) {
		this.owner=owner;
	}
	public void warningOccurred(ImageReader imageReader, String warning) {
		if (warning.indexOf("Truncated")>=0) {
			owner.failureReason=warning;
		}
	}
}
