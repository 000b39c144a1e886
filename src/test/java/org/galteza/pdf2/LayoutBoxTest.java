/*
 * Draws text in the Helvetica standard font and flows text through LayoutBox objects, checking
 * line wrapping, splitting at a height and continuing text onto a second page. Saved files are
 * read back as text with PopplerCheck or pdftotext.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Text in a standard font, and flowed text in a LayoutBox. */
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
        // Forty numbered words give distinct markers; finding word0 and word39 in the file shows
        // both halves of the split were drawn.
        for (int i = 0; i < 40; i++) {
            sb.append("word").append(i).append(' ');
        }
        box.addText(sb.toString(), style, Locale.ENGLISH);
        box.flush();
        float full = box.getHeight();
        // A height of more than three leadings shows that the 200-wide box wrapped the text over
        // several lines.
        assertTrue(full > 3 * style.getFontLeading(), "text should wrap onto several lines");
        // splitAt keeps the lines above the given height in box and returns the rest, so box gets
        // shorter.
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

    // After a split the first part counts its own lines, and text added to it still fills a line
    @Test
    void firstPartOfSplitCountsAndFillsLines() {
        PDFStyle style = new PDFStyle();
        style.setFont(new StandardFont(StandardFont.HELVETICA), 10);
        LayoutBox box = new LayoutBox(80, Locale.ENGLISH);
        box.addText("aaaa bbbb cccc dddd eeee ffff gggg", style, Locale.ENGLISH);
        box.flush();
        // Seven four-letter words at 10 points fill three lines in the 80-wide box; splitting at
        // half the height leaves one line.
        assertEquals(3, box.getNumberOfLines());
        box.splitAt(box.getHeight() / 2);
        assertEquals(1, box.getNumberOfLines());
        box.addText("xx yy zz", style, Locale.ENGLISH);
        box.flush();
        // The count after adding text starts from the single kept line, not from the three counted
        // before the split.
        assertEquals(2, box.getNumberOfLines());
    }

    // Text that doesn't fit goes on with continueText in a box of the same width on page 2
    @Test
    void textContinuedOnSameWidthShowsOnSecondPage() throws Exception {
        PDF pdf = new PDF();
        PDFStyle style = new PDFStyle();
        style.setFont(new StandardFont(StandardFont.HELVETICA), 12);
        style.setFillColor(java.awt.Color.black);
        PDFPage page1 = pdf.newPage("A4");
        page1.setStyle(style);
        page1.beginText(50, 800, 250, 700);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            sb.append("word").append(i).append(' ');
        }
        page1.drawText(sb.toString());
        PDFPage page2 = pdf.newPage("A4");
        page2.setStyle(style);
        // continueText carries the words left over from page1's box into a box of the same 250
        // width on page 2, and endText closes it.
        page2.continueText(50, 800, 250, 100, page1);
        page2.endText(false);
        File f = PopplerCheck.save(pdf, "continued");

        String text = PopplerCheck.run("pdftotext", "-f", "2", "-l", "2", f.getPath(), "-");
        // Sixty words overflow the first box, so later words such as word49 and word59 must appear
        // on page 2, the only page pdftotext reads here.
        assertTrue(text.contains("word30") && text.contains("word49") && text.contains("word59"), text);
    }
}
