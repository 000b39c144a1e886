/*
 * Inflates zlib data for a strip or tile and, when the Predictor tag is 2, passes the inflated
 * bytes through PredictorInputStream to undo horizontal differencing.
 */
package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Decodes Deflate (zlib) compressed strips, with the horizontal predictor if set.
 */

final class DeflateDecoder extends TiffDecompressor {

    private final boolean predictor;

    DeflateDecoder(TiffImage image) throws IOException {
        super(image);
        int predictor = image.getTagInt(Tag.Predictor);
        // Only 2 enables the predictor stage; any lower value leaves the data as inflated.
        if (predictor>2)
            throw new IOException("TIFF: Predictor "+predictor+" not implemented");
        this.predictor = predictor==2;
    }

    InputStream decode(InputStream source, int width) {
        InputStream in = new InflaterInputStream(source);
        if (predictor)
            in = new PredictorInputStream(in, width, bitsPerComponent, numComponents);
        return in;
    }
}
