package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Area;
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

    // Job 6: text under the area is gone from the saved file, text beside it stays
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
        Files.delete(f.toPath());
    }

    // Error path: an area that lies outside the page is refused
    @Test
    void areaOutsidePageIsRefused() {
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage("A4");
        assertThrows(IllegalArgumentException.class, () -> new Redactor().addArea(page, new Area(new Rectangle(2000, 2000, 10, 10))));
    }
}
