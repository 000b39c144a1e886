/*
 * Passes strip data through unchanged: decode returns the given stream itself and ignores the
 * width.
 */
package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link TiffDecompressor} that handles uncompressed data.
 */
final class UncompressedDecoder extends TiffDecompressor {
    UncompressedDecoder(TiffImage idir) throws IOException {
        super(idir);
    }

    @Override
    InputStream decode(InputStream in, int w) {
        return in;
    }
}
