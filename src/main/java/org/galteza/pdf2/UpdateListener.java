/*
 * Listens to an ImageIO read for the owning JPEG stream, recording how many rows have been decoded
 * and aborting the reader once the decoding thread is soft-interrupted. Only image updates are
 * handled; pass and thumbnail callbacks do nothing. The owner's errorMessage is shared with
 * WarningListener, and once either listener sets it, dataLength stops growing.
 */
package org.galteza.pdf2;

import java.awt.image.BufferedImage;

import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadUpdateListener;

import org.galteza.util.SoftInterruptibleThread;

/**
 * Counts the rows the JPEG reader has decoded, and aborts the read when the decoding thread
 * is soft-interrupted.
 */
class UpdateListener implements IIOReadUpdateListener {
    private final JpegImageInputStream owner;
    private final SoftInterruptibleThread thread;

    UpdateListener(JpegImageInputStream owner, SoftInterruptibleThread thread) {
        this.owner = owner;
        this.thread = thread;
    }

    public void imageUpdate(ImageReader reader, BufferedImage image, int minX, int minY, int width, int height, int periodX, int periodY, int[] bands) {
        // The count stops at the rows decoded before a truncation warning
        if (owner.errorMessage == null) {
            // minY + height is the row just past this update's band, e.g. an update at minY 16
            // with height 8 gives 24 rows decoded.
            owner.dataLength = minY + height;
        }
        // A null thread turns off the interruption check. Setting errorMessage before the abort
        // also freezes the row count for any later updates.
        if (thread != null && thread.isSoftInterrupted()) {
            owner.errorMessage = "Interrupted";
            reader.abort();
        }
    }

    public void passComplete(ImageReader reader, BufferedImage image) {}
    public void passStarted(ImageReader reader, BufferedImage image, int pass, int minPass, int maxPass, int minX, int minY, int periodX, int periodY, int[] bands) {}
    public void thumbnailPassComplete(ImageReader reader, BufferedImage thumbnail) {}
    public void thumbnailPassStarted(ImageReader reader, BufferedImage thumbnail, int pass, int minPass, int maxPass, int minX, int minY, int periodX, int periodY, int[] bands) {}
    public void thumbnailUpdate(ImageReader reader, BufferedImage thumbnail, int minX, int minY, int width, int height, int periodX, int periodY, int[] bands) {}
}
