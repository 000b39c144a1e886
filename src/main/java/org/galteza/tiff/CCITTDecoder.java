package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.CCITTInputStream;

/**
 * Decodes CCITT compressed strips: Modified Huffman (compression 2), Group 3
 * (compression 3, one- or two-dimensional) and Group 4 (compression 4).
 */

final class CCITTDecoder extends TiffDecompressor {

    private final boolean rle, twoD, group4;

    CCITTDecoder(TiffImage image, boolean rle, boolean twoD, boolean group4) throws IOException {
        super(image);
        if (bitsPerComponent!=1 || numComponents!=1)
            throw new IOException("TIFF: CCITT compression requires a 1-bit image");
        this.rle = rle;
        this.twoD = twoD;
        this.group4 = group4;
    }

    InputStream decode(InputStream source, int width) {
        // Internally a set bit is black, as in WhiteIsZero; BlackIsZero images are inverted
        boolean invert = image.getPhotoMetric()==1;
        boolean reverse = image.getTagInt(Tag.FillOrder)==2;
        return new CCITTInputStream(source, width, group4, rle, twoD && !group4, reverse, invert);
    }
}
