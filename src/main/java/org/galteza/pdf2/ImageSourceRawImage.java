/*
 * Raw image whose BufferedImage is produced by its source stream rather than built from the raw
 * samples. The pixel parameters go to RawImage, and the owning PDFImage is kept alongside.
 */
package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.pdf2.bitmap.RawImage;

    // Raw image whose BufferedImage comes from the original source stream
    class ImageSourceRawImage extends RawImage {
        final InputStream source;
        final PDFImage image;

        ImageSourceRawImage(PDFImage image, InputStream stream, int width, int height, int bitsPerComponent, boolean inverted, boolean hasAlpha, ColorSpace space, InputStream source) {
            super(stream, width, height, bitsPerComponent, inverted, hasAlpha, space);
            this.image = image;
            this.source = source;
        }

        /**
         * The cast needs source to be an ImageSource; any other stream throws ClassCastException
         * here.
         */
        public BufferedImage getBufferedImage(ColorSpace pdfcs) throws IOException {
            return ((ImageSource)source).getBufferedImage(pdfcs);
        }
    }
