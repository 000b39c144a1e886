/*
 * Builds small images in memory, encodes them with ImageIO or with hand-written PNG chunks, and
 * checks how PDFImage and PDFImageSet read them, which filter or mask entries their dictionaries
 * get, and how they appear in saved files. picture and encode supply most inputs. PopplerCheck
 * saves documents and runs external tools such as pdfimages, and the tests match the tools'
 * listing output for widths and encodings. One test sets a system property for the JBIG2 encoder
 * and clears it in a finally block, so later tests in the same JVM never see it.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

/** Images from JPEG, PNG, GIF, TIFF and a java.awt.Image, drawn on a page. */
class ImageTest {

    /**
     * Left half red, right half blue; with an odd width such as 41 the blue rectangle starts at 20
     * and is 20 wide, so column 40 stays red. Tests that sample a pixel on the right rely on that
     * half being blue.
     */
    private static BufferedImage picture(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.blue);
        g.fillRect(w / 2, 0, w / 2, h);
        g.dispose();
        return img;
    }

    private static byte[] encode(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer for the format is installed, which would
        // otherwise leave an empty array and fail later at decoding.
        assertTrue(ImageIO.write(img, format, out), format);
        return out.toByteArray();
    }

    @Test
    void imagesOfEachFormatArePlaced() throws Exception {
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage("A4");
        String[] formats = { "jpeg", "png", "gif", "tiff" };
        // Each format gets its own width, 40 + i, so the pdfimages listing can tell them apart: 40
        // for jpeg up to 43 for tiff, each placed 100 units lower on the page.
        for (int i = 0; i < formats.length; i++) {
            PDFImage image = new PDFImage(new ByteArrayInputStream(encode(picture(40 + i, 20), formats[i])));
            assertEquals(40 + i, image.getWidth(), formats[i]);
            page.drawImage(image, 50, 700 - i * 100, 250, 780 - i * 100);
        }
        // A BufferedImage passed directly rather than encoded bytes; its 30x30 size differs from
        // every encoded one.
        page.drawImage(new PDFImage(picture(30, 30)), 300, 700, 400, 800);
        File f = PopplerCheck.save(pdf, "images");

        String list = PopplerCheck.run("pdfimages", "-list", f.getPath());
        for (int i = 0; i < formats.length; i++) {
            // The regex needs whitespace on both sides of the width and height, so that 40 can't
            // match inside a number such as 140.
            assertTrue(list.matches("(?s).*\\s" + (40 + i) + "\\s+20\\s.*"), list);
        }
        assertTrue(list.matches("(?s).*\\s30\\s+30\\s.*"), list);
    }

    @Test
    void multiPageTiffGivesOneImagePerPage() throws Exception {
        // Writing a sequence puts both pictures into one TIFF as separate pages.
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            w.setOutput(out);
            w.prepareWriteSequence(null);
            w.writeToSequence(new IIOImage(picture(10, 10), null, null), null);
            w.writeToSequence(new IIOImage(picture(20, 10), null, null), null);
            w.endWriteSequence();
        }
        PDFImageSet set = new PDFImageSet(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(2, set.getNumImages());
        // Index 1 is the second page, the 20-wide one, so the set keeps the images in file order.
        assertEquals(20, set.getImage(1).getWidth());
    }

    @Test
    void jpeg2000IsEncodedAndPlaced() throws Exception {
        java.io.ByteArrayOutputStream jp2 = new java.io.ByteArrayOutputStream();
        JpxOutputStream out = new JpxOutputStream(jp2, 128, 64, 3, 0);
        // Writes 128 * 64 pixels of three bytes each, so the byte count matches the size given to
        // the stream before close.
        for (int i = 0; i < 128 * 64; i++) {
            out.write(255); out.write(0); out.write(0);
        }
        out.close();
        PDFImage image = new PDFImage(new ByteArrayInputStream(jp2.toByteArray()));
        // The JPEG 2000 bytes keep their own encoding, so the dictionary names JPXDecode.
        assertEquals("JPXDecode", ((PDFName)image.getDict().get("Filter")).getName());
        PDF pdf = new PDF();
        pdf.newPage("A4").drawImage(image, 100, 600, 300, 700);
        File f = PopplerCheck.save(pdf, "jpx");
        assertTrue(PopplerCheck.run("pdfimages", "-list", f.getPath()).contains("jpx"));
    }

    @Test
    void cmykSamplesSavedAsJpegKeepTheirColour() throws Exception {
        // One 16x16 plane per CMYK channel: cyan full, the other three zero.
        byte[] cyan = new byte[16 * 16], zero = new byte[16 * 16];
        java.util.Arrays.fill(cyan, (byte)255);
        PDFImage image = new PDFImage(16, 16, 8, 72, 72, true, false, CMYKColorSpace.getInstance(), new java.io.InputStream[] {
            new ByteArrayInputStream(cyan), new ByteArrayInputStream(zero), new ByteArrayInputStream(zero), new ByteArrayInputStream(zero) });
        PDF pdf = new PDF();
        pdf.newPage(100, 100).drawImage(image, 0, 0, 100, 100);
        File f = PopplerCheck.save(pdf, "cmykjpeg");
        assertTrue(PopplerCheck.run("pdfimages", "-list", f.getPath()).contains("jpeg"));
        int rgb = PopplerCheck.pixel(f, 50, 50);
        // Full cyan must come out with little red and strong blue at the centre pixel.
        assertTrue((rgb >> 16) < 0x40 && (rgb & 0xFF) > 0xC0, Integer.toHexString(rgb));
    }

    @Test
    void failedJbig2EncoderLeavesTheCcittImageIntact() throws Exception {
        // TYPE_BYTE_BINARY gives a one-bit image, which is stored with CCITT fax encoding, as the
        // final assert shows.
        PDFImage image = new PDFImage(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_BINARY));
        PDF pdf = new PDF();
        pdf.newPage("A4").drawImage(image, 100, 100, 140, 130);
        OutputProfile profile = new OutputProfile(OutputProfile.Default);
        profile.setRequired(OutputProfile.Feature.FilterJBIG2);
        pdf.setOutputProfile(profile);
        // /bin/false exits with failure, so requiring JBIG2 makes the encoder fail during render;
        // the property is cleared in finally so no other test sees it.
        System.setProperty("org.galteza.pdf2.JBIG2.jbig2enc", "/bin/false");
        try {
            pdf.render(new ByteArrayOutputStream());
        } finally {
            System.clearProperty("org.galteza.pdf2.JBIG2.jbig2enc");
        }
        // After the failed conversion the image still has its CCITTFaxDecode filter.
        assertEquals("CCITTFaxDecode", ((PDFName)image.getDict().get("Filter")).getName());
    }

    /**
     * Writes one PNG chunk as length, type, data and CRC-32; the CRC covers type and data but not
     * the length, as the PNG format requires.
     */
    private static void chunk(java.io.DataOutputStream out, String type, byte[] data) throws IOException {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int)crc.getValue());
    }

    // A 2x1 indexed PNG: entry 0 red and opaque, entry 1 blue and fully transparent (tRNS 255, 0)
    @Test
    void indexedPngWithOnOffTransparencyGetsAColourKeyMask() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream(), idat = new ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(png);
        out.write(new byte[] { (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        chunk(out, "IHDR", new byte[] { 0, 0, 0, 2, 0, 0, 0, 1, 8, 3, 0, 0, 0 });
        chunk(out, "PLTE", new byte[] { (byte)255, 0, 0, 0, 0, (byte)255 });
        chunk(out, "tRNS", new byte[] { (byte)255, 0 });
        try (java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(idat)) {
            z.write(new byte[] { 0, 0, 1 });
        }
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        PDFImage image = new PDFImage(new ByteArrayInputStream(png.toByteArray()));
        // A palette whose entries are fully opaque or fully transparent can be expressed as a
        // colour-key Mask over index range 1 to 1, so no soft mask is made.
        assertEquals("[1 1]", String.valueOf(image.getDict().get("Mask")));
        assertNull(image.getDict().get("SMask"));
    }

    // The right (blue) half of a 512x512 image, decoded at the smallest zoom level
    @Test
    void croppedRegionKeepsItsCropAtHighZoom() throws Exception {
        // The result is 4 pixels wide, and its first pixel must be blue, which holds only if the
        // crop to the right half survived the reduction.
        java.awt.image.RenderedImage im = new PDFImage(picture(512, 512)).decodeImage(null, true, false, 64, 256, 0, 512, 512);
        assertEquals(4, im.getWidth());
        int rgb = ((BufferedImage)im).getRGB(0, 0);
        assertTrue((rgb & 0xFF) > 0xC0 && ((rgb >> 16) & 0xFF) < 0x40, Integer.toHexString(rgb));
    }

    @Test
    void badImageDataIsRejected() {
        // Any exception type passes; bytes that no image reader recognises must not construct an
        // image.
        assertThrows(Exception.class, () -> new PDFImage(new ByteArrayInputStream("not an image".getBytes())));
    }
}
