/*
 * Reports whether an image is readable and decodes it to a BufferedImage for a given color space.
 */
package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.IOException;

interface ImageSource {
    public BufferedImage getBufferedImage(ColorSpace cs) throws IOException;
    public boolean canReadImage();
}
