package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class RedactorTest {

    private static String pdftotext(File f) throws Exception {
        Process p = new ProcessBuilder("pdftotext", f.getPath(), "-").redirectErrorStream(true).start();
        String s = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
        p.waitFor();
        return s;
    }

    // Text under the area is gone from the saved file, text beside it stays, the area is filled
    @Test
    void textUnderAreaIsRemoved() throws Exception {
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage("A4");
        PDFStyle style = new PDFStyle();
        style.setFont(new StandardFont(StandardFont.HELVETICA), 12);
        style.setFillColor(Color.black);
        page.setStyle(style);
        page.drawText("Keep this line", 100, 700);
        page.drawText("Secret number 12345", 100, 600);

        Redactor r = new Redactor();
        r.setRedactionColor(Color.black);
        r.addArea(page, new Area(new Rectangle(90, 590, 300, 25)));
        r.redact();

        File f = File.createTempFile("redact", ".pdf");
        try (FileOutputStream out = new FileOutputStream(f)) {
            pdf.render(out);
        }
        String text = pdftotext(f);
        assertTrue(text.contains("Keep this line"), text);
        assertFalse(text.contains("Secret"), text);
        assertFalse(text.contains("12345"), text);
        // the area is filled with the redaction colour, also where no text was: PDF (350, 605) at 72 dpi
        assertEquals(0x000000, PopplerCheck.pixel(f, 350, 842 - 605));
        Files.delete(f.toPath());
    }

    // An image under the area is dropped from the page and from the file; one beside it stays
    @Test
    void imageUnderAreaIsRemoved() throws Exception {
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage("A4");
        page.drawImage(new PDFImage(new java.awt.image.BufferedImage(20, 20, java.awt.image.BufferedImage.TYPE_INT_RGB)), 100, 100, 200, 200);
        page.drawImage(new PDFImage(new java.awt.image.BufferedImage(10, 10, java.awt.image.BufferedImage.TYPE_INT_RGB)), 300, 300, 400, 400);
        Redactor r = new Redactor();
        r.addArea(page, new Area(new Rectangle(150, 150, 20, 20)));
        r.redact();
        File f = File.createTempFile("redact", ".pdf");
        try (FileOutputStream out = new FileOutputStream(f)) {
            pdf.render(out);
        }
        Process p = new ProcessBuilder("pdfimages", "-list", f.getPath()).redirectErrorStream(true).start();
        String list = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
        p.waitFor();
        assertEquals(3, list.trim().split("\n").length, list);    // two header lines and one image
        assertTrue(list.contains(" 10 "), list);
        Files.delete(f.toPath());
    }

    private static PDFPage page(PDF pdf) {
        PDFPage page = pdf.newPage("A4");
        PDFStyle style = new PDFStyle();
        style.setFont(new StandardFont(StandardFont.HELVETICA), 12);
        style.setFillColor(Color.black);
        page.setStyle(style);
        return page;
    }

    // On a tagged page the content after a marked-content property list stays, and an
    // area with a curved outline is filled all over
    @Test
    void taggedPageAndCurvedArea() throws Exception {
        PDF pdf = new PDF();
        PDFPage page = page(pdf);
        page.rawWrite("/P <</MCID 0>> BDC\n");
        page.drawText("Tagged line", 100, 700);
        page.rawWrite("EMC\n");
        page.drawText("Keep this line", 100, 650);
        Path2D.Float curve = new Path2D.Float();
        curve.moveTo(100, 100);
        curve.quadTo(300, 100, 300, 300);
        curve.closePath();
        Redactor r = new Redactor();
        r.setRedactionColor(Color.black);
        r.addArea(page, new Area(curve));
        r.redact();
        File f = PopplerCheck.save(pdf, "redact");
        String text = PopplerCheck.text(f);
        assertTrue(text.contains("Tagged line") && text.contains("Keep this line"), text);
        // the curve passes (270, 175)
        assertEquals(0x000000, PopplerCheck.pixel(f, 270, 842 - 183));
    }

    // One Area object given for two pages, then added to on the first, still redacts only
    // itself on the second
    @Test
    void sharedAreaObject() throws Exception {
        PDF pdf = new PDF();
        PDFPage one = page(pdf), two = page(pdf);
        one.drawText("Secret on one", 100, 600);
        two.drawText("Kept on two", 100, 600);
        Area area = new Area(new Rectangle(90, 690, 300, 25));
        Redactor r = new Redactor();
        r.addArea(one, area);
        r.addArea(two, area);
        r.addArea(one, new Area(new Rectangle(90, 590, 300, 25)));
        r.redact();
        String text = PopplerCheck.text(PopplerCheck.save(pdf, "redact"));
        assertFalse(text.contains("Secret"), text);
        assertTrue(text.contains("Kept on two"), text);
    }

    // Error path: an area that lies outside the page is refused
    @Test
    void areaOutsidePageIsRefused() {
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage("A4");
        assertThrows(IllegalArgumentException.class, () -> new Redactor().addArea(page, new Area(new Rectangle(2000, 2000, 10, 10))));
    }
}
