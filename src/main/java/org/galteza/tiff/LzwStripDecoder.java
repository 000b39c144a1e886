/*
 * Builds the decoding stream for LZW-compressed strips or tiles. The predictor setting is read
 * once, at construction, and when horizontal differencing is on each LZW stream is wrapped in a
 * predictor stream.
 */
package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.LZWInputStream;

final class LzwStripDecoder extends StripDecoder {

    private final boolean predictor;

    LzwStripDecoder(TiffImage image) throws IOException {
        super(image);
        int pred = image.getTagInt(Tag.Predictor);
        // Values above 2 are rejected here, and value 2 is accepted only with 8 bits per
        // component.
        if (pred > 2) throw new IOException("TIFF: Predictor " + pred + " not implemented");
        if (pred == 2) {
            if (bitsPerComponent != 8) {
                throw new IOException("TIFF: Predictor for BPP!=8 not implemented");
            }
            predictor = true;
        } else {
            predictor = false;
        }
    }

    @Override
    InputStream decodeStrip(InputStream in, int width) {
        int rows = image.getTagInt(Tag.RowsPerStrip);
        // This is the decoded size of a full strip, e.g. width 100, 3 components and 16 rows give
        // 4800.
        int len = width * numComponents * rows;
        LZWInputStream lzwin = new LZWInputStream(in, 9, LZWInputStream.VARIATION_TIFF, len);
        if (predictor) {
            return new PredictorInputStream(lzwin, width, bitsPerComponent, numComponents);
        } else {
            return lzwin;
        }
    }

}
