package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link StripDecoder} that handles uncompressed data.
 */
final class UncompressedDecoder extends StripDecoder {
    UncompressedDecoder(TiffImage idir) throws IOException {
        super(idir);
    }

    @Override
    InputStream decodeStream(InputStream in, int w) {
        // The strip bytes are already samples, so the stream passes through unchanged.
        return in;
    }
}
