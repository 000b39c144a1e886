package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.galteza.util.BackedInputStream;
import org.galteza.util.PureDCTInputStream;

/**
 * A {@link TiffDecompressor} that handles JPEG compressed data.
 */
final class JpegDecoder extends TiffDecompressor {
    JpegDecoder(TiffImage idir) throws IOException {
        super(idir);
    }

    @Override
    InputStream decode(InputStream in, int w) throws IOException {
        BackedInputStream tables = image.getTagBackedInputStream(Tag.JPEGTables);
        if (tables != null) {
            // Keep all but the last two bytes of the tables, so the joined stream carries a single
            // end marker before the strip data.
            tables = tables.createSubStream(0, tables.length()-2);
            in.read(); in.read(); // Drop the EOI marker from the tables and the SOI marker from the strip
            in = new SequenceInputStream(tables, in);
        }
        return new PureDCTInputStream(in, 0);
    }

}
