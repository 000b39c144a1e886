/*
 * Stand-in for com.sun.jimi.core.JimiWriter of Sun's Jimi image library, which no
 * registry serves. It hands the image on to javax.imageio.
 */
package com.sun.jimi.core;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JimiWriter {

    private final String format;
    private BufferedImage image;

    JimiWriter(String format) {
        this.format = format;
    }

    public void setSource(Image img) {
        if (img instanceof BufferedImage) {
            image = (BufferedImage) img;
        } else {
            image = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
            image.createGraphics().drawImage(img, 0, 0, null);
        }
    }

    /**
     * Write the image to the stream, which is left open.
     */
    public void putImage(OutputStream out) throws JimiException {
        Iterator i = ImageIO.getImageWritersByFormatName(format);
        if (!i.hasNext())
            i = ImageIO.getImageWritersBySuffix(format);
        if (image == null || !i.hasNext())
            throw new JimiException("Cannot write image as " + format);
        ImageWriter w = (ImageWriter) i.next();
        try {
            ImageOutputStream ios = ImageIO.createImageOutputStream(out);
            w.setOutput(ios);
            w.write(image);
            ios.flush();
            w.dispose();
        } catch (IOException e) {
            throw new JimiException(e.toString());
        }
    }
}
