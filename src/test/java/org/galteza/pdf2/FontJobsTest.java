package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class FontJobsTest {

    // Standard 14 font metrics come from resources/StandardFontMetrics.dat
    @Test
    void standardFontMetrics() {
        StandardFont helv = new StandardFont(StandardFont.HELVETICA);
        assertEquals("Helvetica", helv.getBaseName());
        assertEquals(222, helv.getCharWidth('i'));   // Adobe Helvetica AFM
        assertEquals(667, helv.getCharWidth('A'));
        assertEquals(600, new StandardFont(StandardFont.COURIER).getCharWidth('W'));
        assertTrue(helv.getKerning('A', 'V') < 0);
        assertTrue(helv.isDefined('\u00e9'));
        assertFalse(helv.isDefined('\u4e00'));
    }

    @Test
    void unknownStandardFont() {
        assertNull(StandardFont.fromName("NoSuchFont"));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new StandardFont(99));
    }

    // A TrueType font from Debian's fonts-dejavu-core, as installed by .ci/run
    @Test
    void openTypeFont() throws Exception {
        File f = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        org.junit.jupiter.api.Assumptions.assumeTrue(f.exists());
        InputStream in = new FileInputStream(f);
        OpenTypeFont font = new OpenTypeFont(in, 2);
        in.close();
        assertTrue(font.isDefined('A'));
        assertTrue(font.getCharWidth('W') > font.getCharWidth('i'));
        assertEquals("DejaVuSans", font.getFontData().getPostScriptName());
    }

    @Test
    void badFontData() {
        assertThrows(java.io.IOException.class, () -> new OpenTypeFont(new ByteArrayInputStream(new byte[64]), 2));
    }

    // A PostScript calculator (type 4) function
    @Test
    void calculatorFunction() {
        PDFStream s = new PDFStream();
        s.getDict().put("FunctionType", new PDFNumber(4));
        PDFArray domain = new PDFArray(new float[] { 0, 1 });
        s.getDict().put("Domain", domain);
        s.getDict().put("Range", new PDFArray(new float[] { 0, 1, 0, 1 }));
        try {
            PDFStreamWriter w = new PDFStreamWriter(s);
            w.getOutputStream().write("{ dup 2 div exch }".getBytes("ISO-8859-1"));
            w.finish();
        } catch (java.io.IOException e) {
            fail(e);
        }
        PdfFunction fn = PdfFunction.getInstance(s);
        float[] y = new float[2];
        fn.eval(new float[] { 0.5f }, y);
        assertEquals(0.25f, y[0], 1e-6);
        assertEquals(0.5f, y[1], 1e-6);
    }

    // A predefined CMap loaded from the resources and parsed through the interpreter
    @Test
    void predefinedCMap() {
        CMap cmap = CMap.loadCMap("UniJIS-UCS2-H");
        assertEquals("UniJIS-UCS2-H", cmap.getName());
        assertEquals(843, cmap.getCID(0x3042));    // HIRAGANA LETTER A in Adobe-Japan1
        assertThrows(IllegalArgumentException.class, () -> CMap.loadCMap("No-Such-CMap"));
    }

    // A Type 1 font from its AFM and PFB; Debian's fonts-urw-base35 ships the program as a .t1
    // (cleartext part, binary eexec part, zeros), which is put into PFB segments here
    @Test
    void type1Font() throws Exception {
        File afm = new File("/usr/share/fonts/type1/urw-base35/NimbusSans-Regular.afm");
        File t1 = new File("/usr/share/fonts/type1/urw-base35/NimbusSans-Regular.t1");
        org.junit.jupiter.api.Assumptions.assumeTrue(afm.exists() && t1.exists());
        byte[] d = java.nio.file.Files.readAllBytes(t1.toPath());
        String s = new String(d, "ISO-8859-1");
        int i = s.indexOf("eexec") + 5;
        while (d[i] == '\r' || d[i] == '\n') i++;
        int j = s.indexOf("0000000000000000", i);
        while (d[j-1] == '\r' || d[j-1] == '\n') j--;
        java.io.ByteArrayOutputStream pfb = new java.io.ByteArrayOutputStream();
        int[][] segs = { { 1, 0, i }, { 2, i, j }, { 1, j, d.length } };
        for (int[] seg : segs) {
            int len = seg[2] - seg[1];
            pfb.write(new byte[] { (byte)0x80, (byte)seg[0], (byte)len, (byte)(len>>8), (byte)(len>>16), (byte)(len>>24) });
            pfb.write(d, seg[1], len);
        }
        pfb.write(new byte[] { (byte)0x80, 3 });
        Type1Font font = new Type1Font(new FileInputStream(afm), new ByteArrayInputStream(pfb.toByteArray()));
        assertEquals("NimbusSans-Regular", font.getBaseName());
        assertEquals(667, font.getCharWidth('A'));
        assertTrue(font.getKerning('A', 'V') < 0);
    }

    // A Type 3 font with glyphs from shapes, drawn and extracted again
    @Test
    void type3Font() throws Exception {
        Type3Font t3 = new Type3Font("Boxes");
        t3.addGlyph('A', 600, new java.awt.Rectangle(50, 0, 500, 700));
        assertTrue(t3.isDefined('A'));
        assertFalse(t3.isDefined('Z'));
        assertEquals(600, t3.getCharWidth('A'));
        PDF pdf = new PDF();
        PDFPage page = new PDFPage(300, 200);
        pdf.getPages().add(page);
        PDFStyle style = new PDFStyle();
        style.setFillColor(java.awt.Color.black);
        style.setFont(t3, 40);
        page.setStyle(style);
        page.drawText("AA", 20, 100);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        pdf.render(out);
        assertTrue(out.size() > 0);
        assertEquals("Type3", t3.getName("Subtype").getName());
    }
}
