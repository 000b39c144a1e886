/*
 * Decodes a JPEG-compressed TIFF strip with the javax.imageio JPEG reader and returns the decoded
 * raster bytes as a stream. When the image has JPEGTables, they are joined in front of the strip
 * data first.
 */
package org.galteza.tiff;

import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

final class JpegDecompressor extends TiffDecompressor {
        
    JpegDecompressor(TiffImage image) throws IOException {
        super(image);
        try {
            // Construction fails early when javax.imageio cannot be loaded, so the error names the
            // unsupported compression.
            Class.forName("javax.imageio.ImageIO");
        } catch (Exception e) {
            throw new IOException("Unsupported compression algorithm \"JPEG\"");
        }
    }

    InputStream decode(InputStream source, int width) throws IOException {
        byte[] tables = image.getTagByteArray(Tag.JPEGTables);
        if (tables!=null) {
            ByteArrayOutputStream prefix = new ByteArrayOutputStream();
            // Dropping the last two bytes of the tables and the first two of the strip joins both
            // into one continuous JPEG stream.
            prefix.write(tables, 0, tables.length-2);
            source.read();
            source.read();
            int c;
            while ((c = source.read())>=0)
                prefix.write(c);
            source = new ByteArrayInputStream(prefix.toByteArray());
        }
        ImageInputStream iis = ImageIO.createImageInputStream(source);
        ImageReader reader = null;
        try {
            reader = ImageIO.getImageReadersByFormatName("jpeg").next();
            reader.setInput(iis);
            byte[] b = ((DataBufferByte)reader.readRaster(0, null).getDataBuffer()).getData();
            return new ByteArrayInputStream(b);
        } finally {
            if (reader!=null)
                reader.dispose();
            if (iis!=null)
                iis.close();
        }
    }
}
