/*
 * Shapes are filled in RGB, CMYK, spot, DeviceN, Lab and gradient colours, saved through
 * PopplerCheck, and checked by rendering the file and sampling pixels. Further tests drive
 * org.galteza.util.GraphicsBase through anonymous subclasses that record the image or shape handed
 * on by a call. The last test checks that a page size with no known name is refused.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;

import org.junit.jupiter.api.Test;

/** Vector graphics and colours on a page, checked in the saved file. */
class DrawingTest {

    @Test
    void shapesAndColoursAreDrawn() throws Exception {
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage(600, 800);
        PDFStyle style = new PDFStyle();
        style.setFillColor(Color.red);
        style.setLineColor(Color.black);
        page.setStyle(style);
        page.drawRectangle(100, 600, 200, 700);                 // red square, top left
        style = new PDFStyle();
        style.setFillColor(CMYKColorSpace.getColor(1, 0, 0, 0)); // cyan
        style.setLineColor(Color.black);
        page.setStyle(style);
        page.drawCircle(400, 650, 50);
        style = new PDFStyle();
        style.setFillColor(new SpotColorSpace("PANTONE Green", Color.green).getColor());
        style.setLineColor(Color.blue);
        page.setStyle(style);
        page.drawRoundedRectangle(100, 400, 200, 500, 10);
        page.drawEllipse(250, 400, 350, 450);
        page.drawPolygon(new float[] { 400, 450, 500 }, new float[] { 400, 500, 400 });
        page.drawEllipseArc(100, 200, 200, 300, 0, 180);
        // The save and restore pair limits the 45 degree rotation about 300,300 to the gradient
        // rectangle drawn between them.
        page.save();
        page.rotate(300, 300, 45);
        style = new PDFStyle();
        style.setFillColor(new GradientPaint(250, 200, Color.white, 350, 200, Color.blue));
        page.setStyle(style);
        page.drawRectangle(250, 200, 350, 300);
        page.restore();
        File f = PopplerCheck.save(pdf, "drawing");

        // qpdf --check reads the whole file structure and exits non-zero if it finds problems.
        PopplerCheck.run("qpdf", "--check", f.getPath());
        // Page height 800 at 72 dpi: PDF y 650 is 150 pixels from the top.
        assertEquals(0xFF0000, PopplerCheck.pixel(f, 150, 150));
        // The cyan circle is centred at 400,650, which is pixel 400,150; the red channel must be
        // low and the blue channel high.
        int cyan = PopplerCheck.pixel(f, 400, 150);
        assertTrue((cyan >> 16) < 0x40 && (cyan & 0xFF) > 0xC0, Integer.toHexString(cyan));
    }

    @Test
    void deviceNInksAreWrittenAndShown() throws Exception {
        DeviceNColorSpace.Builder b = new DeviceNColorSpace.Builder();
        b.setColorSpace(CMYKColorSpace.getInstance());
        b.addInk("Orange", new float[] { 0, 0.5f, 1, 0 }, 1);
        b.addInk("Violet", new float[] { 0.6f, 0.9f, 0, 0 }, 1);
        DeviceNColorSpace dn = b.create();
        // A tint of 2 for the first ink is refused, while the tint of 1 used below is accepted.
        assertThrows(IllegalArgumentException.class, () -> dn.getColor(new float[] { 2, 0 }, 1));
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage(300, 300);
        PDFStyle style = new PDFStyle();
        // Full Orange ink and no Violet; Orange's CMYK recipe of 0, 0.5, 1, 0 renders with high
        // red and low blue, as checked below.
        style.setFillColor(dn.getColor(new float[] { 1, 0 }, 1));
        page.setStyle(style);
        page.drawRectangle(0, 0, 300, 300);
        File f = PopplerCheck.save(pdf, "devicen");

        int orange = PopplerCheck.pixel(f, 150, 150);
        assertTrue((orange >> 16) > 0xE0 && (orange & 0xFF) < 0x40, Integer.toHexString(orange));
    }

    @Test
    void labColourKeepsItsComponentsAndIsWrittenAsLab() throws Exception {
        Color lab = LabColorSpace.getColor(50, 20, -30);
        // The components are stored scaled to 0 to 1: L 50 gives 50/100 = 0.5, a 20 gives
        // (20+100)/200 = 0.6, and b -30 gives (-30+100)/200 = 0.35.
        assertArrayEquals(new float[] { 0.5f, 0.6f, 0.35f }, lab.getColorComponents(null), 0.001f);
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage(300, 300);
        PDFStyle style = new PDFStyle();
        style.setFillColor(lab);
        page.setStyle(style);
        page.drawRectangle(0, 0, 300, 300);
        File f = PopplerCheck.save(pdf, "lab");

        int rgb = PopplerCheck.pixel(f, 20, 20);   // L*50 a*20 b*-30 is about 0x856CAA
        assertTrue(Math.abs((rgb >> 16) - 0x85) < 16 && Math.abs((rgb & 0xFF) - 0xAA) < 16, Integer.toHexString(rgb));
    }

    // With no clip set there are no clip bounds
    @Test
    void graphicsWithoutClipHasNoClipBounds() {
        assertNull(new org.galteza.util.GraphicsBase().getClipBounds());
    }

    // With no device colour model the filtered copy takes the image's own
    @Test
    void imageOpFallsBackToImageColourModel() {
        // A one-element array lets the anonymous subclass hand back the image it was given.
        BufferedImage[] drawn = new BufferedImage[1];
        new org.galteza.util.GraphicsBase() {
            public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) { drawn[0] = (BufferedImage)img; return true; }
        }.drawImage(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), new AffineTransformOp(new AffineTransform(), null), 0, 0);
        // The image passed on must still be TYPE_INT_RGB, the source image's own type.
        assertEquals(BufferedImage.TYPE_INT_RGB, drawn[0].getType());
    }

    // fillArc fills the pie wedge, which reaches the centre, not the chord segment
    @Test
    void fillArcFillsPieWedge() {
        java.awt.Shape[] filled = new java.awt.Shape[1];
        new org.galteza.util.GraphicsBase() {
            public void fill(java.awt.Shape s) { filled[0] = s; }
        }.fillArc(0, 0, 10, 10, 0, 90);
        // The 0 to 90 degree arc of the 10 by 10 oval spans the upper-right quarter, with its
        // chord from 10,5 to 5,0 on the line y = x - 5. The point 5.5,4 lies on the centre's side
        // of that line, so it is inside the wedge but outside the chord segment.
        assertTrue(filled[0].contains(5.5, 4));
    }

    @Test
    void unknownPageSizeIsRejected() {
        // A page size given by a name it does not know is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new PDFPage("NoSuchSize"));
    }
}
