/*
 * One PDFCanvas, holding a line of Times text and a thin rectangle along its bottom, is drawn onto
 * two A4 pages. Before the second draw, setWatermarkOrBackground is called on the canvas. The test
 * saves the document through PopplerCheck and counts the text that comes back.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** A PDFCanvas drawn on two pages, once as a watermark. */
class CanvasTest {

    @Test
    void canvasIsReusedOnPages() throws Exception {
        PDFCanvas canvas = new PDFCanvas(200, 100);
        PDFStyle style = new PDFStyle();
        style.setFont(new StandardFont(StandardFont.TIMES), 20);
        style.setFillColor(Color.blue);
        canvas.setStyle(style);
        LayoutBox box = new LayoutBox(180, Locale.ENGLISH);
        box.addText("Stamped", style, Locale.ENGLISH);
        // The layout box is 180 wide on a 200-wide canvas and is placed at 10,90, so the text
        // starts 10 units in from the left.
        canvas.drawLayoutBox(box, 10, 90);
        canvas.drawRectangle(0, 0, 200, 10);

        PDF pdf = new PDF();
        PDFPage p1 = pdf.newPage("A4");
        p1.drawCanvas(canvas, 100, 600, 300, 700);
        PDFPage p2 = pdf.newPage("A4");
        // The flag changes between the two draws, so the same canvas object goes down once without
        // it and once with it.
        canvas.setWatermarkOrBackground(true, false);
        p2.drawCanvas(canvas, 100, 300, 300, 400);
        File f = PopplerCheck.save(pdf, "canvas");

        String text = PopplerCheck.text(f);
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one is the
        // number of matches: "a Stamped b Stamped" splits into 3 pieces, giving 2.
        assertEquals(2, text.split("Stamped", -1).length - 1, text);
    }
}
