package org.galteza.tiff;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.galteza.util.PureDCTInputStream;

final class JpegStripDecoder extends StripDecoder {

    JpegStripDecoder(TiffImage image) throws IOException {
        super(image);
    }

    @Override
    InputStream decodeStrip(InputStream in, int width) throws IOException {
        byte[] jt = image.getTagByteArray(Tag.JPEGTables);
        // Use the JPEGTables tag to complete the header of the strip,
        // so we can feed the whole thing to PureDCTInputStream
        if (jt != null) {
            ByteArrayOutputStream jfh = new ByteArrayOutputStream();
            jfh.write(jt, 0, jt.length - 2);    // Take all except final marker
            in.read();   // Skip initial xFFD8
            in.read();
            in = new SequenceInputStream(new ByteArrayInputStream(jfh.toByteArray()), in);
        }
        return new PureDCTInputStream(in, 0);
    }

}
