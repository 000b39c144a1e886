/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageDecoder, the JPEG decoder of JDK 6 and
 * earlier, which later JDKs dropped and no Maven registry serves. Only the member the
 * project calls (decodeAsRaster) is here; it reads through the javax.imageio JPEG reader.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class JPEGImageDecoder {

    private final InputStream src;

    JPEGImageDecoder(InputStream src) {
        this.src = src;
    }

    /**
     * Decode the JPEG stream and return its samples as they are stored, without any
     * colour conversion (YCbCr and CMYK data stay as they are).
     */
    public Raster decodeAsRaster() throws IOException {
        Iterator readers = ImageIO.getImageReadersByFormatName("jpeg");
        if (!readers.hasNext()) {
            throw new IOException("No JPEG reader available");
        }
        ImageReader reader = (ImageReader)readers.next();
        ImageInputStream in = ImageIO.createImageInputStream(src);
        try {
            reader.setInput(in, true, true);
            return reader.readRaster(0, null);
        } finally {
            reader.dispose();
            in.close();
        }
    }
}
