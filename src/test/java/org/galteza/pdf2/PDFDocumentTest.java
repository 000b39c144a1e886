/*
 * Creates, saves, reads back and edits documents through PDF and PDFReader, checking page counts
 * and widths, Info entries, page reordering, embedded-file name trees, compressed cross-reference
 * input and the unlicensed stamp. render and read give an in-memory round trip. Files in the
 * TempDir are used where an external tool such as qpdf must read them, and those steps first look
 * for /usr/bin/qpdf.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PDFDocumentTest {

    /**
     * JUnit provides a fresh temporary directory for each test and deletes it afterwards.
     */
    @TempDir
    File dir;

    private static byte[] render(PDF pdf) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.render(out);
        return out.toByteArray();
    }

    private static PDF read(byte[] data) throws IOException {
        return new PDF(new PDFReader(new ByteArrayInputStream(data)));
    }

    // Create and save; the file opens in other readers
    @Test
    void createAndSave() throws Exception {
        PDF pdf = new PDF();
        pdf.newPage("A4");
        pdf.newPage(300, 200);
        pdf.setInfo("Title", "Hello");
        File f = new File(dir, "new.pdf");
        try (OutputStream out = new FileOutputStream(f)) {
            pdf.render(out);
        }
        PDF back = new PDF(new PDFReader(f));
        assertEquals(2, back.getNumberOfPages());
        assertEquals("Hello", back.getInfo().get("Title"));
        // A4 is 595 points wide.
        assertEquals(595, back.getPage(0).getWidth());
        assertEquals(300, back.getPage(1).getWidth());
        // The qpdf check runs only where qpdf is installed; without it the test still passes on
        // the rest.
        if (new File("/usr/bin/qpdf").exists()) {
            Process p = new ProcessBuilder("qpdf", "--check", f.getPath()).redirectErrorStream(true).start();
            assertEquals(0, p.waitFor(), new String(p.getInputStream().readAllBytes()));
        }
    }

    // Jobs 1 and 3: open, change, save, reopen
    @Test
    void roundTrip() throws Exception {
        PDF pdf = new PDF();
        for (int i = 0; i < 3; i++)
            pdf.newPage(100 + i * 100, 100);
        PDF doc = read(render(pdf));
        assertEquals(3, doc.getNumberOfPages());
        // Removing page 0 and appending it moves the 100-wide page to the end; after the new
        // 50-wide page the widths are 200, 300, 100, 50.
        PDFPage first = (PDFPage)doc.getPages().remove(0);
        doc.getPages().add(first);
        doc.getPages().add(new PDFPage(50, 50));
        doc.setInfo("Author", "Tester");
        PDF back = read(render(doc));
        assertEquals(4, back.getNumberOfPages());
        assertEquals(200, back.getPage(0).getWidth());
        assertEquals(100, back.getPage(2).getWidth());
        assertEquals(50, back.getPage(3).getWidth());
        assertEquals("Tester", back.getInfo().get("Author"));
    }

    // Adding a page of this document at the end moves it there
    @Test
    void movePageToEnd() throws Exception {
        PDF pdf = new PDF();
        PDFPage first = pdf.newPage(100, 100);
        pdf.newPage(200, 100);
        // Index 2 equals the size, so this is an append of a page already in the list; it is
        // moved, and the count stays 2.
        pdf.getPages().add(2, first);
        assertEquals(2, pdf.getNumberOfPages());
        assertSame(first, pdf.getPage(1));
    }

    // A file is added to an embedded-files name tree with Kids, inside and between the kids' ranges
    @Test
    void addToNameTreeWithKids() throws Exception {
        String[] objs = { "<< /Type /Catalog /Pages 2 0 R /Names << /EmbeddedFiles 4 0 R >> >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>", "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>",
            "<< /Kids [5 0 R 6 0 R] >>", "<< /Limits [(a) (c)] /Names [(a) 7 0 R (c) 7 0 R] >>",
            "<< /Limits [(m) (p)] /Names [(m) 7 0 R (p) 7 0 R] >>", "<< /Type /Filespec /F (a.txt) >>" };
        // Each object's offset is recorded before the object is appended, and %010d pads it to the
        // ten digits an xref entry needs.
        StringBuilder sb = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder();
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", sb.length()));
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = sb.length();
        // The xref has 8 entries, the free entry 0 and objects 1 to 7, and start is the byte
        // offset of the xref keyword that startxref points to.
        sb.append("xref\n0 8\n0000000000 65535 f \n").append(xref).append("trailer\n<< /Size 8 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        PDF pdf = read(PDFObject.toBytes(sb.toString()));
        // "b" falls inside the first kid's range, a to c, while "f" falls between c and the second
        // kid's m.
        pdf.getEmbeddedFiles(false).put("b", new EmbeddedFile(new ByteArrayInputStream(new byte[] { 1 }), "b.bin"));
        pdf.getEmbeddedFiles(false).put("f", new EmbeddedFile(new ByteArrayInputStream(new byte[] { 2 }), "f.bin"));
        // After the round trip the keys come back sorted across all kids.
        assertEquals("[a, b, c, f, m, p]", read(render(pdf)).getEmbeddedFiles(false).keySet().toString());
    }

    // Object streams and cross-reference streams in the input are read (made by qpdf when installed)
    @Test
    void compressedInput() throws Exception {
        // The test is skipped, not failed, when qpdf is missing.
        org.junit.jupiter.api.Assumptions.assumeTrue(new File("/usr/bin/qpdf").exists());
        PDF pdf = new PDF();
        pdf.newPage("A4");
        pdf.setInfo("Title", "Compressed");
        File plain = new File(dir, "plain.pdf"), packed = new File(dir, "packed.pdf");
        try (OutputStream out = new FileOutputStream(plain)) {
            pdf.render(out);
        }
        // --object-streams=generate makes qpdf write object streams and a cross-reference stream.
        Process p = new ProcessBuilder("qpdf", "--object-streams=generate", plain.getPath(), packed.getPath()).start();
        assertEquals(0, p.waitFor());
        PDF back = new PDF(new PDFReader(packed));
        // CompressedXRef in the basic profile records that the input used a cross-reference
        // stream.
        assertTrue(back.getBasicOutputProfile().isSet(OutputProfile.Feature.CompressedXRef));
        assertEquals(1, back.getNumberOfPages());
        assertEquals("Compressed", back.getInfo().get("Title"));
        back.setInfo("Subject", "again");
        // Editing and saving must still work after reading compressed input.
        assertEquals("again", read(render(back)).getInfo().get("Subject"));
    }

    // Licence: no key passes, whatever string is set: rendering shows the stamp, each saved
    // page carries it once however often it is re-saved, and extraction stays scrambled
    @Test
    void unlicensedWhateverKeyIsSet() throws Exception {
        // Strings of varied shape, including the empty one; none may turn licensing on.
        for (String key : new String[] { "not-a-key", "", "0", "123456789abcdefgh", "-1" }) {
            PDF.setLicenseKey(key);
            assertFalse(PDF.isLicensed(), key);
        }
        assertFalse(PDF.isTrusted(PDF.class));
        PDF pdf = new PDF();
        pdf.newPage("A4");
        pdf.newPage("A4");
        java.awt.image.BufferedImage im = new PDFParser(pdf).getPagePainter(0).getImage(72);
        int marked = 0;
        for (int x = 0; x < im.getWidth(); x++)
            marked += im.getRGB(x, im.getHeight() / 2 - 10) != 0xFFFFFFFF ? 1 : 0;
        assertTrue(marked > 50, "stamp pixels: " + marked);
        PDFStyle style = new PDFStyle();
        style.setFont(new StandardFont(StandardFont.HELVETICA), 12);
        style.setFillColor(java.awt.Color.black);
        pdf.getPage(0).setStyle(style);
        pdf.getPage(0).drawText("Hello", 72, 700);
        // An earlier render in memory; the next save must still carry exactly one stamp per page.
        render(pdf);
        String stamp = PopplerCheck.stamp();
        File f = PopplerCheck.save(pdf, "demo");
        // Splitting on the stamp text with limit -1 and subtracting one counts it: two pages, two
        // stamps.
        assertEquals(2, PopplerCheck.text(f).split(stamp, -1).length - 1);
        PDF back = read(java.nio.file.Files.readAllBytes(f.toPath()));
        // Read back and saved again, the file still has two stamps, so an existing stamp is not
        // added a second time.
        assertEquals(2, PopplerCheck.text(PopplerCheck.save(back, "demo2")).split(stamp, -1).length - 1);
        // The drawn text was "Hello"; extraction must return it altered, here starting "Hallo".
        assertTrue(new PDFParser(back).getPageExtractor(0).getTextAsStringBuffer().toString().startsWith("Hallo"));
    }
}
