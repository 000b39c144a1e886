package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.RLEInputStream;

/**
 * A {@link StripDecoder} that handles run-length encoded data.
 */
final class RleDecoder extends StripDecoder {
    RleDecoder(TiffImage idir) throws IOException {
        super(idir);
    }

    @Override
    InputStream decodeStream(InputStream in, int w) {
        // The width is unused; the decoder is built from the strip bytes alone.
        return new RLEInputStream(in);
    }
}
