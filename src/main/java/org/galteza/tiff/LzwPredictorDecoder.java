/*
 * Builds the decoding chain for LZW-compressed TIFF strips. The constructor reads the Predictor
 * tag once and decides whether decode wraps the LZW output in a horizontal-predictor stream.
 */
package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.LZWInputStream;

/**
 * A {@link TiffDecompressor} that handles LZW compressed data,
 * optionally with a horizontal predictor.
 */
final class LzwPredictorDecoder extends TiffDecompressor {

    private final boolean horizontalPredictor;

    LzwPredictorDecoder(TiffImage idir) throws IOException {
        super(idir);
        int psl = idir.getTagInt(Tag.Predictor);
        // Predictor value 2 is accepted only with 8 bits per component. Values 0 and 1 fall
        // through to no predictor, and any other value makes construction fail.
        if (psl == 2 && bitsPerComponent == 8) {
            horizontalPredictor = true;
        } else if (psl == 2) {
            throw new IOException("TIFF: Predictor for BPP!=8 not implemented");
        } else if (psl > 2) {
            throw new IOException("TIFF: Predictor "+psl+" not implemented");
        } else {
            horizontalPredictor = false;
        }
    }

    @Override
    InputStream decode(InputStream in, int w) throws IOException {
        int rps = image.getTagInt(Tag.RowsPerStrip);
        // The expected decoded size is width times components times rows per strip. For example,
        // width 100, 3 components and 16 rows give 4800.
        int size = w * numComponents * rps;
        in = new LZWInputStream(in, 9, LZWInputStream.VARIATION_TIFF, size);
        if (horizontalPredictor) {
            in = new PredictorInputStream(in, w, bitsPerComponent, numComponents);
        }
        return in;
    }
}
