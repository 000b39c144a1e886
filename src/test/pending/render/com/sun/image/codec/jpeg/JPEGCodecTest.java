package com.sun.image.codec.jpeg;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

/** The stand-in decodes through javax.imageio, as 008 JpegImageStream's last resort calls it */
class JPEGCodecTest {

    @Test
    void decodesRasterAndRejectsNonJpeg() throws IOException {
        BufferedImage im = new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 10, 10);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "jpeg", out);
        Raster r = JPEGCodec.createJPEGDecoder(new ByteArrayInputStream(out.toByteArray())).decodeAsRaster();
        assertEquals(20, r.getWidth());
        assertEquals(1, r.getNumBands());
        assertTrue(r.getSample(2, 2, 0) > 240);
        assertTrue(r.getSample(17, 2, 0) < 15);
        assertThrows(IOException.class, () -> JPEGCodec.createJPEGDecoder(new ByteArrayInputStream(new byte[] {1, 2, 3})).decodeAsRaster());
    }
}
