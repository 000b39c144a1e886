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
}
