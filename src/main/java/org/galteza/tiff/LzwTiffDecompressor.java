/*
 * Decodes LZW-compressed TIFF strips; the constructor rejects Predictor values above 2, and value
 * 2 unless samples are 8 bits, and decode then layers a predictor-reversing stream over the LZW
 * reader when horizontal differencing is on.
 */
package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.LZWInputStream;

final class LzwTiffDecompressor extends TiffDecompressor {

    private final boolean horizontalDifferencing;
    LzwTiffDecompressor(TiffImage image) throws IOException {
        super(image);
        int predictor = image.getTagInt(Tag.Predictor);
        if (predictor>2)
            throw new IOException("TIFF: Predictor "+predictor+" not implemented");
        if (predictor==2 && bitsPerComponent!=8)
            throw new IOException("TIFF: Predictor for BPP!=8 not implemented");
        this.horizontalDifferencing = predictor==2;
    }

    @Override
    InputStream decode(InputStream in, int width) {
        int rowsPerStrip = image.getTagInt(Tag.RowsPerStrip);
        // Decoded size of one strip, e.g. width 100, 3 components and 16 rows give 4800.
        int bytesPerStrip = width * numComponents * rowsPerStrip;
        InputStream is = new LZWInputStream(in, 9, LZWInputStream.VARIATION_TIFF, bytesPerStrip);
        if (horizontalDifferencing)
            is = new PredictorInputStream(is, width, bitsPerComponent, numComponents);
        return is;
    }

}
