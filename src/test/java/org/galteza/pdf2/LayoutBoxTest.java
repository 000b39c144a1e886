package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Issue 4 jobs 1 and 4: text in a standard font, and flowed text in a LayoutBox. */
class LayoutBoxTest {

    @Test
    void flowedTextWrapsAndSplits() throws Exception {
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage("A4");
        PDFStyle style = new PDFStyle();
        style.setFont(new StandardFont(StandardFont.HELVETICA), 12);
        style.setFillColor(java.awt.Color.black);
        page.setStyle(style);
        page.drawText("Heading line", 50, 800);

        LayoutBox box = new LayoutBox(200, Locale.ENGLISH);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            sb.append("word").append(i).append(' ');
        }
        box.addText(sb.toString(), style, Locale.ENGLISH);
        box.flush();
        float full = box.getHeight();
        assertTrue(full > 3 * style.getFontLeading(), "text should wrap onto several lines");
        LayoutBox rest = box.splitAt(full / 2);
        assertNotNull(rest);
        assertTrue(box.getHeight() < full);
        page.drawLayoutBox(box, 50, 700);
        page.drawLayoutBox(rest, 300, 700);
        File f = PopplerCheck.save(pdf, "layout");

        String text = PopplerCheck.text(f);
        assertTrue(text.contains("Heading line"), text);
        assertTrue(text.contains("word0") && text.contains("word39"), text);
    }
}
