package org.galteza.tiff;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.*;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.junit.jupiter.api.Test;

class TiffTest {

    private static BufferedImage rgbImage() {
        ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] {8,8,8}, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        BufferedImage im = new BufferedImage(cm, cm.createCompatibleWritableRaster(40, 30), false, null);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.white); g.fillRect(0, 0, 40, 30);
        g.setColor(Color.red); g.fillRect(0, 0, 20, 15);
        g.dispose();
        return im;
    }

    private static BufferedImage bwImage() {
        BufferedImage im = new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.white); g.fillRect(0, 0, 40, 30);
        g.setColor(Color.black); g.fillRect(5, 5, 10, 10);
        g.dispose();
        return im;
    }

    @Test
    void writesAndReadsEveryCompressionItWrites() throws IOException {
        for (int comp : new int[] {1, 5, 8, 32773}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Tiff tiff = new Tiff(out);
            TiffImage ti = new TiffImage(rgbImage());
            ti.setTagInt(Tag.Compression, comp);
            tiff.addImage(ti);
            tiff.addImage(new TiffImage(bwImage()));   // bichrome: written as CCITT G4
            tiff.close();

            Tiff read = new Tiff(out.toByteArray());
            assertEquals(2, read.getNumImages());
            TiffImage page1 = read.getImage(0), page2 = read.getImage(1);
            assertEquals(comp, page1.getCompressionType());
            assertEquals(4, page2.getCompressionType());
            assertEquals(40, page1.getWidth());
            assertEquals(30, page1.getHeight());
            BufferedImage b1 = page1.getImage(false), b2 = page2.getImage(false);
            assertEquals(0xFFFF0000, b1.getRGB(2, 2));
            assertEquals(0xFFFFFFFF, b1.getRGB(30, 20));
            assertEquals(0xFF000000, b2.getRGB(7, 7));
            assertEquals(0xFFFFFFFF, b2.getRGB(30, 20));

            // the JDK's own TIFF reader accepts what we wrote
            BufferedImage jdk = ImageIO.read(new java.io.ByteArrayInputStream(out.toByteArray()));
            assertEquals(0xFFFF0000, jdk.getRGB(2, 2));
        }
    }

    @Test
    void readsCcittFilesWrittenElsewhere() throws IOException {
        for (String type : new String[] {"CCITT RLE", "CCITT T.4", "CCITT T.6"}) {
            ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ImageOutputStream os = ImageIO.createImageOutputStream(bo);
            w.setOutput(os);
            ImageWriteParam p = w.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionType(type);
            w.write(null, new IIOImage(bwImage(), null, null), p);
            os.close();
            BufferedImage b = new Tiff(bo.toByteArray()).getImage(0).getImage(false);
            assertEquals(0xFF000000, b.getRGB(7, 7), type);
            assertEquals(0xFFFFFFFF, b.getRGB(2, 2), type);
        }
    }

    @Test
    void readsJpegCompressedTiff() throws IOException {
        BufferedImage gray = new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = gray.createGraphics();
        g.setColor(Color.white); g.fillRect(0, 0, 40, 30);
        g.setColor(Color.black); g.fillRect(0, 0, 20, 15);
        g.dispose();
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageOutputStream os = ImageIO.createImageOutputStream(bo);
        w.setOutput(os);
        ImageWriteParam p = w.getDefaultWriteParam();
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionType("JPEG");
        w.write(null, new IIOImage(gray, null, null), p);
        os.close();
        TiffImage ti = new Tiff(bo.toByteArray()).getImage(0);
        assertEquals(7, ti.getCompressionType());
        BufferedImage b = ti.getImage(false);
        assertEquals(0xFF000000, b.getRGB(2, 2));
        assertEquals(0xFFFFFFFF, b.getRGB(30, 20));
    }

    @Test
    void predictorRestoresSixteenBitSamples() throws IOException {
        // Sample 0x0102, then a difference of 1 giving 0x0103
        java.io.InputStream in = new PredictorInputStream(new java.io.ByteArrayInputStream(new byte[] {1, 2, 0, 1}), 2, 16, 1);
        assertArrayEquals(new byte[] {1, 2, 1, 3}, in.readAllBytes());
    }

    @Test
    void readsPlanarStripsWhenTheLastStripOfAPlaneIsShort() throws IOException {
        // 2x3 RGB, one plane per colour, two rows a strip: each plane's second strip holds one row
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(206).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {'I', 'I', 42, 0}).putInt(8).putShort((short)10);
        int[][] tags = {{256,3,1,2}, {257,3,1,3}, {258,3,3,134}, {259,3,1,1}, {262,3,1,2}, {273,4,6,140}, {277,3,1,3}, {278,3,1,2}, {279,4,6,164}, {284,3,1,2}};
        for (int[] t : tags) b.putShort((short)t[0]).putShort((short)t[1]).putInt(t[2]).putInt(t[3]);
        b.putInt(0).putShort((short)8).putShort((short)8).putShort((short)8);
        for (int i = 0; i < 6; i++) b.putInt(188 + (i / 2) * 6 + (i % 2) * 4);
        for (int i = 0; i < 6; i++) b.putInt(i % 2 == 0 ? 4 : 2);
        b.put(new byte[] {-1,-1, -1,-1, 0,0,  0,0, -1,-1, 0,0,  0,0, -1,-1, -1,-1});   // rows red, white, blue
        BufferedImage im = new Tiff(b.array()).getImage(0).getImage(false);
        assertEquals(0xFFFF0000, im.getRGB(1, 0));
        assertEquals(0xFFFFFFFF, im.getRGB(1, 1));
        assertEquals(0xFF0000FF, im.getRGB(1, 2));
    }

    @Test
    void keepsChannelOrderOfBgrAndArgbImages() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Tiff tiff = new Tiff(out);
        for (int type : new int[] {BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_INT_ARGB}) {
            BufferedImage im = new BufferedImage(4, 4, type);
            im.setRGB(1, 1, 0xFFFF0000);
            tiff.addImage(new TiffImage(im));
        }
        tiff.close();
        Tiff read = new Tiff(out.toByteArray());
        assertEquals(0xFFFF0000, read.getImage(0).getImage(false).getRGB(1, 1));
        assertEquals(0xFFFF0000, read.getImage(1).getImage(false).getRGB(1, 1));   // alpha left out
        assertEquals(2, read.getImage(1).getTagInt(Tag.ExtraSamples));             // unassociated alpha
    }

    @Test
    void readsYCbCrSamplesAsRgb() throws IOException {
        // 1x1 uncompressed YCbCr pixel Y=76 Cb=85 Cr=255, about pure red
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(125).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {'I', 'I', 42, 0}).putInt(8).putShort((short)9);
        int[][] tags = {{256,3,1,1}, {257,3,1,1}, {258,3,1,8}, {259,3,1,1}, {262,3,1,6}, {273,4,1,122}, {277,3,1,3}, {278,3,1,1}, {279,4,1,3}};
        for (int[] t : tags) b.putShort((short)t[0]).putShort((short)t[1]).putInt(t[2]).putInt(t[3]);
        b.putInt(0).put(new byte[] {76, 85, (byte)255});
        assertEquals(0xFFFE0000, new Tiff(b.array()).getImage(0).getImage(false).getRGB(0, 0));
    }

    @Test
    void rejectsDataThatIsNotTiff() {
        assertThrows(IOException.class, () -> new Tiff("not a tiff file".getBytes("ISO-8859-1")));
    }

    @Test
    void refusesUnsupportedCompression() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Tiff tiff = new Tiff(out);
        TiffImage ti = new TiffImage(rgbImage());
        ti.setTagInt(Tag.Compression, 99);
        tiff.addImage(ti);
        IOException e = assertThrows(IOException.class, tiff::close);
        assertTrue(e.getMessage().contains("Unsupported compression"));
    }
}
