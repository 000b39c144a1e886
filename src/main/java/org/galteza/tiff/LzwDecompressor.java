/*
 * Wraps a TIFF strip in an LZW decoder that starts at 9-bit codes. When the Predictor tag is 2, it
 * also adds a PredictorInputStream on top.
 */
package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.LZWInputStream;

final class LzwDecompressor extends TiffDecompressor {

    private final boolean predictor;        
    
    LzwDecompressor(TiffImage image) throws IOException {
        super(image);
        int predictor = image.getTagInt(Tag.Predictor);
        // Values above 2 are rejected, and 2 is accepted only with 8 bits per component.
        if (predictor>2)
            throw new IOException("TIFF: Predictor "+predictor+" not implemented");
        if (predictor==2) {
            if (bitsPerComponent!=8)
                throw new IOException("TIFF: Predictor for BPP!=8 not implemented");
            this.predictor = true;
        }
        else {
            this.predictor = false;
        }
    }
    
    InputStream decode(InputStream source, int width) {
        int rows = image.getTagInt(Tag.RowsPerStrip);
        // Sized to one strip of decoded bytes. For example, width 100, 3 components and 16 rows
        // give 4800.
        int bufferlen = width * numComponents * rows;
        InputStream in =  new LZWInputStream(source, 9, LZWInputStream.VARIATION_TIFF, bufferlen);
        if (predictor) {
            in = new PredictorInputStream(in, width, bitsPerComponent, numComponents);
        }
        return in;
    }
}
