package org.galteza.pdf2;

import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadWarningListener;

/**
 * Records a "Truncated" warning from the JPEG reader on the stream being decoded, which then
 * reports the image as unreadable and serves only the rows decoded.
 */
class WarningListener implements IIOReadWarningListener {
    private final JpegImageInputStream owner;

    WarningListener(JpegImageInputStream owner) {
        this.owner = owner;
    }

    public void warningOccurred(ImageReader reader, String warning) {
        if (warning.indexOf("Truncated") >= 0) {
            owner.errorMessage = warning;
        }
    }
}
