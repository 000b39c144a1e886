package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.apache.lucene.document.Document;
import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs of the rendering issue, run on a document the test makes: a 200x200 page with a blue
 * square from (10,10) to (60,60), the text "Hello renderer" at (20,150) and a green stamp
 * annotation from (120,100) to (180,130). No licence is
 * set, so the code's unlicensed path applies: a stamp across the middle of rendered
 * pages and scrambled extracted text ('e' becomes 'a').
 */
class RenderJobsTest {

    private static byte[] pdfBytes;

    @BeforeAll
    static void makeDocument() throws IOException {
        PDF pdf = new PDF();
        PDFPage page = new PDFPage(200, 200);
        PDFStyle box = new PDFStyle();
        box.setFillColor(Color.blue);
        box.setLineColor(Color.blue);
        page.setStyle(box);
        page.drawRectangle(10, 10, 60, 60);
        PDFStyle text = new PDFStyle();
        text.setFillColor(Color.black);
        text.setFont(new StandardFont(StandardFont.HELVETICA), 12);
        page.setStyle(text);
        page.drawText("Hello renderer", 20, 150);
        PDFCanvas green = new PDFCanvas(60, 30);
        PDFStyle g = new PDFStyle();
        g.setFillColor(Color.green);
        green.setStyle(g);
        green.drawRectangle(0, 0, 60, 30);
        AnnotationStamp stamp = new AnnotationStamp("Green", green);
        stamp.setRectangle(120, 100, 180, 130);
        page.getAnnotations().add(stamp);
        pdf.getPages().add(page);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.render(out);
        pdfBytes = out.toByteArray();
    }

    private static PDFParser parser() throws IOException {
        return new PDFParser(new PDF(new PDFReader(new ByteArrayInputStream(pdfBytes))));
    }

    private static boolean isBlue(int rgb) {
        return (rgb & 0xFF) > 180 && ((rgb >> 16) & 0xFF) < 80 && ((rgb >> 8) & 0xFF) < 80;
    }

    @Test
    void rendersPageToImage() throws IOException {
        BufferedImage im = parser().getPagePainter(0).getImage(72);
        assertEquals(200, im.getWidth());
        assertEquals(200, im.getHeight());
        assertTrue(isBlue(im.getRGB(35, 200 - 35)), Integer.toHexString(im.getRGB(35, 165)));
        assertEquals(0xFFFFFFFF, im.getRGB(150, 190));         // untouched background
        assertEquals(0xFF00FF00, im.getRGB(170, 200 - 115));   // the stamp annotation's appearance
        int pink = 0;                                          // the unlicensed stamp, drawn last
        for (int x = 0; x < 200; x++)
            for (int y = 70; y < 130; y++)
                if (((im.getRGB(x, y) >> 16) & 0xFF) > 200 && ((im.getRGB(x, y) >> 8) & 0xFF) < 230 && ((im.getRGB(x, y) >> 8) & 0xFF) > 150)
                    pink++;
        assertTrue(pink > 50, "stamp pixels: " + pink);
        boolean dark = false;                                  // some text pixels on the text line
        for (int x = 20; x < 100 && !dark; x++)
            for (int y = 200 - 158; y < 200 - 148 && !dark; y++)
                dark = (im.getRGB(x, y) & 0xFF) < 100;
        assertTrue(dark);
    }

    @Test
    void rendersWithAnEightColourPalette() throws IOException {
        byte[] r = { 0, -1, 0, 0, -1, 0, -1, -1 }, g = { 0, 0, -1, 0, -1, -1, 0, -1 }, b = { 0, 0, 0, -1, 0, -1, -1, -1 };
        BufferedImage im = parser().getPagePainter(0).getImage(72, new java.awt.image.IndexColorModel(3, 8, r, g, b));
        assertEquals(0xFF0000FF, im.getRGB(35, 165));
    }

    @Test
    void rendersJpegImageShadingAndEmbeddedFont() throws Exception {
        PDF pdf = new PDF();
        PDFPage page = new PDFPage(200, 200);
        BufferedImage src = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = src.createGraphics();
        g.setColor(Color.orange);
        g.fillRect(0, 0, 40, 40);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(src, "jpeg", jpeg);
        page.drawImage(new PDFImage(new ByteArrayInputStream(jpeg.toByteArray())), 10, 10, 50, 50);
        PDFStyle shade = new PDFStyle();
        shade.setFillColor(new java.awt.GradientPaint(100, 0, Color.yellow, 190, 0, Color.magenta));
        page.setStyle(shade);
        page.drawRectangle(100, 10, 190, 50);
        java.io.File ttf = new java.io.File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        if (ttf.exists()) {   // embedded TrueType, simple (1) and CID (2), where the system has one to embed
            for (int mode = 1; mode <= 2; mode++) {
                PDFStyle text = new PDFStyle();
                text.setFillColor(Color.black);
                text.setFont(new OpenTypeFont(new java.io.FileInputStream(ttf), mode), 24);
                page.setStyle(text);
                page.drawText("MMMM", 20, mode == 1 ? 160 : 120);
            }
        }
        pdf.getPages().add(page);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.render(out);
        BufferedImage im = new PDFParser(new PDF(new PDFReader(new ByteArrayInputStream(out.toByteArray())))).getPagePainter(0).getImage(72);
        int orange = im.getRGB(30, 170);
        assertTrue(((orange >> 16) & 0xFF) > 200 && ((orange >> 8) & 0xFF) > 150 && (orange & 0xFF) < 80, Integer.toHexString(orange));
        int left = im.getRGB(102, 170), right = im.getRGB(188, 170);
        assertTrue(((left >> 8) & 0xFF) > 200 && (left & 0xFF) < 100, Integer.toHexString(left));     // yellow end
        assertTrue(((right >> 8) & 0xFF) < 100 && (right & 0xFF) > 180, Integer.toHexString(right));  // magenta end
        if (ttf.exists()) {
            for (int base = 160; base >= 120; base -= 40) {
                int dark = 0;
                for (int x = 20; x < 100; x++)
                    for (int y = 200 - base - 20; y < 200 - base; y++)
                        if ((im.getRGB(x, y) & 0xFF) < 100) dark++;
                assertTrue(dark > 400, "embedded glyphs painted at " + base + ": " + dark);
            }
        }
    }

    @Test
    void rendersCcittImage() throws IOException {
        BufferedImage bw = new BufferedImage(80, 80, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = bw.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 80, 80);
        g.setColor(Color.black);
        g.fillRect(0, 0, 20, 20);
        g.dispose();
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        Tiff t = new Tiff(tiff);
        t.addImage(new TiffImage(bw));   // bichrome: CCITT G4
        t.close();
        PDF pdf = new PDF();
        PDFPage page = new PDFPage(100, 100);
        pdf.getPages().add(page);
        page.drawImage(new PDFImage(new ByteArrayInputStream(tiff.toByteArray())), 10, 10, 90, 90);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.render(out);
        assertTrue(new String(out.toByteArray(), "ISO-8859-1").contains("CCITTFaxDecode"));
        BufferedImage im = new PDFParser(new PDF(new PDFReader(new ByteArrayInputStream(out.toByteArray())))).getPagePainter(0).getImage(72);
        assertEquals(0xFF000000, im.getRGB(15, 15));     // black square at the image's top left
        assertEquals(0xFFFFFFFF, im.getRGB(80, 80));
    }

    @Test
    void printsThroughPrintable() throws Exception {
        PDFParser parser = parser();
        assertEquals(1, parser.getNumberOfPages());
        PageFormat format = parser.getPageFormat(0);
        assertEquals(200, format.getWidth(), 0.01);
        BufferedImage sheet = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 200, 200);
        assertEquals(Printable.PAGE_EXISTS, parser.getPrintable(0).print(g, format, 0));
        g.dispose();
        assertTrue(isBlue(sheet.getRGB(35, 165)));
    }

    @Test
    void exportsTiffInEachColorModel() throws IOException {
        PDFParser parser = parser();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        parser.writeAsTIFF(out, 72, PDFParser.RGB);
        TiffImage rgb = new Tiff(out.toByteArray()).getImage(0);
        assertEquals(200, rgb.getWidth());
        assertTrue(isBlue(rgb.getImage(false).getRGB(35, 165)));

        out.reset();
        parser.writeAsTIFF(out, 144, PDFParser.BLACKANDWHITE);
        TiffImage bw = new Tiff(out.toByteArray()).getImage(0);
        assertEquals(400, bw.getWidth());
        assertEquals(1, bw.getBitsPerComponent());
        assertEquals(0xFF000000, bw.getImage(false).getRGB(70, 330));

        out.reset();
        parser.writeAsTIFF(out, 72, PDFParser.GRAYSCALE);
        assertEquals(1, new Tiff(out.toByteArray()).getImage(0).getNumComponents());
    }

    @Test
    void exportsMultiPageTiffInPageOrder() throws IOException {
        PDF pdf = new PDF();
        Color[] colors = { Color.red, Color.green, Color.blue, Color.black };
        for (int i = 0; i < colors.length; i++) {
            PDFPage page = new PDFPage(100, 100);
            PDFStyle s = new PDFStyle();
            s.setFillColor(colors[i]);
            page.setStyle(s);
            page.drawRectangle(0, 0, 40, 40);
            pdf.getPages().add(page);
        }
        PDFParser parser = new PDFParser(pdf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        parser.writeAsTIFF(out, 72, PDFParser.RGB);
        assertEquals(1f, parser.getWriteAsTIFFProgress(), 0f);
        Tiff tiff = new Tiff(out.toByteArray());
        assertEquals(colors.length, tiff.getNumImages());
        for (int i = 0; i < colors.length; i++)
            assertEquals(colors[i].getRGB(), tiff.getImage(i).getImage(false).getRGB(10, 90), "page " + i);
    }

    @Test
    void extractsScrambledTextWithoutLicence() throws Exception {
        PageExtractor pe = parser().getPageExtractor(0);
        String all = pe.getTextAsStringBuffer().toString().trim();
        assertEquals("Hallo randarar\n\n" + PopplerCheck.stamp(), all);           // unlicensed: 'e' becomes 'a', and the saved page carries the stamp
        Collection found = pe.getMatchingText("randarar");
        assertEquals(1, found.size());
        PageExtractor.Text t = (PageExtractor.Text)found.iterator().next();
        float[] c = t.getCorners();
        assertTrue(c[0] > 40 && c[0] < 100, "x " + c[0]);        // after "Hallo "
        assertTrue(c[1] > 145 && c[1] < 155, "y " + c[1]);
        assertEquals(12f, t.getFontSize(), 0.01f);
        assertTrue(pe.getImages().isEmpty());
        assertTrue(pe.getMatchingText("missing").isEmpty());
    }

    @Test
    void extractsInDisplayOrderAndByRegion() throws IOException {
        PDF pdf = new PDF();
        PDFPage page = new PDFPage(300, 200);
        PDFStyle t = new PDFStyle();
        t.setFillColor(Color.black);
        t.setFont(new StandardFont(StandardFont.HELVETICA), 12);
        page.setStyle(t);
        page.drawText("lower", 20, 100);       // drawn first, but lower on the page
        page.drawText("upper", 20, 150);
        page.drawText("right", 200, 150);
        pdf.getPages().add(page);
        PageExtractor pe = new PDFParser(pdf).getPageExtractor(0);
        StringBuilder display = new StringBuilder(), unordered = new StringBuilder();
        for (Iterator i = pe.getTextInDisplayOrder().iterator(); i.hasNext();)
            display.append(((PageExtractor.Text)i.next()).getText()).append(' ');
        for (Iterator i = pe.getTextUnordered().iterator(); i.hasNext();)
            unordered.append(((PageExtractor.Text)i.next()).getText()).append(' ');
        assertEquals("uppar right lowar ", display.toString());     // unlicensed: 'e' becomes 'a'
        assertEquals("lowar uppar right ", unordered.toString());
        assertEquals("uppar", pe.getTextAsStringBuffer(0, 140, 150, 160).toString().trim());
    }

    // The " operator sets word and char spacing, moves to the next line and shows its string
    @Test
    void extractsTextShownByQuoteOperator() throws IOException {
        PDF pdf = new PDF();
        PDFPage page = new PDFPage(200, 200);
        pdf.getPages().add(page);
        PDFStyle style = new PDFStyle();
        style.setFont(new StandardFont(StandardFont.HELVETICA), 12);
        page.setStyle(style);                   // the font becomes resource R1
        page.getCanvas().rawWrite("BT /R1 12 Tf 20 100 Td 20 TL 0 0 (low) \" ET\n");
        PageExtractor.Text t = (PageExtractor.Text)new PDFParser(pdf).getPageExtractor(0).getTextUnordered().iterator().next();
        assertEquals("low", t.getText());
        assertEquals(77.6f, t.getCorners()[1], 0.5f);
    }

    // Two pieces shown one after the other on one baseline are one item, even where a line below
    // starts under the second piece; the text of a match inside it, up to its end (-1), is the match
    @Test
    void extractsPiecesOnOneBaselineAsOneItem() throws IOException {
        PDF pdf = new PDF();
        PDFPage page = new PDFPage(200, 200);
        pdf.getPages().add(page);
        PDFStyle style = new PDFStyle();
        style.setFont(new StandardFont(StandardFont.HELVETICA), 12);
        page.setStyle(style);
        page.getCanvas().rawWrite("BT /R1 12 Tf 20 100 Td (Hal) Tj (lo world) Tj 18 -20 Td (next) Tj ET\n");
        PageExtractor pe = new PDFParser(pdf).getPageExtractor(0);
        assertEquals(2, pe.getTextUnordered().size());
        PageExtractor.Text w = (PageExtractor.Text)pe.getMatchingText("world").iterator().next();
        assertEquals("world", pe.getText(w, 0, w, -1, false).toString());
    }

    @Test
    void buildsLuceneDocument() throws IOException {
        Document doc = parser().getLuceneDocument(true, true, true);
        assertNotNull(doc.get("all"));
        assertTrue(doc.get("all").contains("randarar"));
    }

    @Test
    void damagedContentStreamIsReported() throws IOException {
        PDF pdf = new PDF();
        PDFPage page = new PDFPage(100, 100);
        pdf.getPages().add(page);
        page.setStyle(new PDFStyle());
        // an unterminated string in the content stream
        page.getCanvas().rawWrite("0 0 1 rg 10 10 30 30 re f (broken Tj\n");
        RuntimeException e = assertThrows(RuntimeException.class, () -> new PDFParser(pdf).getPagePainter(0).getImage(72));
        assertTrue(e.getCause() instanceof PDFException);
        assertTrue(e.getCause().getMessage().contains("Unterminated String"));
    }

    // A PDF whose objects 1, 2, 3 … are objs, with its xref table and trailer
    static PDF fromObjects(String... objs) throws IOException {
        StringBuilder b = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = b.length();
        b.append(xref).append("trailer\n<< /Size " + (objs.length + 1) + " /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return new PDF(new PDFReader(new ByteArrayInputStream(b.toString().getBytes("ISO-8859-1"))));
    }

    @Test
    void unsupportedFilterIsReported() throws IOException {
        String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Contents 4 0 R >>",
            "<< /Length 10 /Filter /FooDecode >>\nstream\n0123456789\nendstream" };
        PDFParser parser = new PDFParser(fromObjects(objs));
        RuntimeException e = assertThrows(RuntimeException.class, () -> parser.getPagePainter(0).getImage(72));
        assertTrue(e.getMessage().contains("Can't decompress"), e.getMessage());
    }

    // A fill in the top entry of an Indexed palette, and an axial shading whose Domain is 0 to 2
    @Test
    void rendersTopPaletteEntryAndShadingDomain() throws IOException {
        String content = "/CS0 cs 1 sc 0 50 200 50 re f /Pattern cs /P1 scn 0 0 200 50 re f";
        String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R /Resources << /Pattern << /P1 5 0 R >>"
                + " /ColorSpace << /CS0 [/Indexed /DeviceRGB 1 <FF00000000FF>] >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /PatternType 2 /Shading << /ShadingType 2 /ColorSpace /DeviceRGB /Coords [0 0 200 0] /Domain [0 2]"
                + " /Function << /FunctionType 3 /Domain [0 2] /Bounds [1] /Encode [0 1 0 1] /Functions"
                + " [<< /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 1 0] /N 1 >> << /FunctionType 2 /Domain [0 1] /C0 [0 1 0] /C1 [0 0 1] /N 1 >>] >> >> >>" };
        BufferedImage im = new PDFParser(fromObjects(objs)).getPagePainter(0).getImage(72);
        assertTrue(isBlue(im.getRGB(10, 10)), Integer.toHexString(im.getRGB(10, 10)));   // palette entry 1, blue
        assertTrue(isBlue(im.getRGB(195, 90)), Integer.toHexString(im.getRGB(195, 90))); // shading near t = 2, blue
    }

    // An Indexed space read from a file keeps all its entries when written again: a resource, as a
    // colour of it is written, and an inline image's, which a new image with that palette then shares
    @Test
    void indexedSpaceReadBackKeepsTopEntry() throws Exception {
        String content = "q 2 0 0 1 0 0 cm BI /W 2 /H 1 /BPC 8 /CS [/I /RGB 1 <00FF00FF00FF>] ID \u0000\u0001 EI Q";
        PDF pdf = fromObjects("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Contents 4 0 R /Resources << /ColorSpace << /CS0 [/Indexed /DeviceRGB 1 <FFFF000000FF>] >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        new PDFParser(pdf).getPagePainter(0).getImage(72);
        PDFColorSpace cs = (PDFColorSpace)pdf.getPage(0).getDictionary("Resources").getDictionary("ColorSpace").get("CS0");
        assertEquals(1, ((PDFArray)PDFColorSpace.forColorSpace(cs.getColorSpace()).getValue()).getNumber(2).getInt());
        byte[] map = { 0, (byte)255, 0, (byte)255, 0, (byte)255 };
        BufferedImage im = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_BINARY, new java.awt.image.IndexColorModel(1, 2, map, 0, false));
        im.getRaster().setSample(1, 0, 0, 1);
        PDF made = new PDF();
        made.newPage(100, 100).drawImage(new PDFImage(im), 0, 0, 100, 100);
        assertEquals(0xFF00FF, PopplerCheck.pixel(PopplerCheck.save(made, "indexed"), 75, 50));   // entry 1, magenta
    }

    // A diagonal axial shading over wide bounds, and a radial shading whose end radius is the smaller
    @Test
    void rendersDiagonalAxialAndShrinkingRadialShadings() throws IOException {
        String fn = " /Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> /Extend [true true] >> >>";
        String content = "/Pattern cs /P1 scn 0 0 200 100 re f /P2 scn 200 0 100 100 re f";
        String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 100] /Contents 4 0 R /Resources << /Pattern << /P1 5 0 R /P2 6 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /PatternType 2 /Shading << /ShadingType 2 /ColorSpace /DeviceRGB /Coords [0 0 100 100]" + fn,
            "<< /PatternType 2 /Shading << /ShadingType 3 /ColorSpace /DeviceRGB /Coords [250 50 40 250 50 10]" + fn };
        BufferedImage im = new PDFParser(fromObjects(objs)).getPagePainter(0).getImage(72);
        assertTrue(isBlue(im.getRGB(195, 95)), Integer.toHexString(im.getRGB(195, 95)));   // (195,5) lies at t = 1
        int rgb = im.getRGB(225, 50);                                                      // radius 25, half way
        assertTrue(((rgb >> 16) & 0xFF) > 80 && (rgb & 0xFF) > 80, Integer.toHexString(rgb));
    }

    // A DeviceGray fill of 0.86 keeps its level (0.86^2.2*255 lies near a whole number, 183)
    @Test
    void rendersGrayLevel() throws IOException {
        String content = "0.86 g 0 0 100 100 re f";
        BufferedImage im = new PDFParser(fromObjects("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Contents 4 0 R >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream")).getPagePainter(0).getImage(72);
        assertEquals(220, im.getRGB(10, 10) & 0xFF, 3);
    }

    // A filled and an empty text field: the filled value reaches the "form" field, and the fields'
    // widgets, which have no contents, add nothing to "annotations"
    @Test
    void indexesFormWithEmptyField() throws IOException {
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage("A4");
        FormText name = new FormText(page, 100, 700, 300, 720);
        pdf.getForm().addElement("name", name);
        name.setValue("Grace");
        pdf.getForm().addElement("blank", new FormText(page, 100, 600, 300, 620));
        Document doc = new PDFParser(pdf).getLuceneDocument(true, true, true);
        assertEquals("Grace\n", doc.get("form"));
        assertNull(doc.get("annotations"));
    }

    // Bookmark titles, nested ones after their parent, reach the "outlines" field and "all"
    @Test
    void indexesBookmarkTitles() throws IOException {
        PDF pdf = new PDF(new PDFReader(new ByteArrayInputStream(pdfBytes)));
        PDFBookmark chapter = new PDFBookmark("Chapter One", null);
        pdf.getBookmarks().add(chapter);
        chapter.getBookmarks().add(new PDFBookmark("Section Two", null));
        Document doc = new PDFParser(pdf).getLuceneDocument(true, true, true);
        assertEquals("Chapter One\nSection Two\n", doc.get("outlines"));
        assertTrue(doc.get("all").contains("Section Two"));
    }
}
