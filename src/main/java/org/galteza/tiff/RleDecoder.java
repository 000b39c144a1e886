package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.RLEInputStream;

/**
 * A {@link TiffDecompressor} that handles run-length encoded data.
 */
final class RleDecoder extends TiffDecompressor {
    RleDecoder(TiffImage idir) throws IOException {
        super(idir);
    }

    @Override
    InputStream decode(InputStream in, int w) {
        // The width is unused; the decoder is built from the strip bytes alone.
        return new RLEInputStream(in);
    }
}
