package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FontJobsTest {

    @TempDir
    File dir;

    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String s = new String(p.getInputStream().readAllBytes(), "UTF-8");
        p.waitFor();
        return s;
    }

    /** Draw the text in the font on a new page, save it and return the file */
    private File drawAndSave(PDFFont font, String text) throws Exception {
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage("A4");
        PDFStyle style = new PDFStyle();
        style.setFillColor(java.awt.Color.black);
        style.setFont(font, 24);
        page.setStyle(style);
        page.drawText(text, 50, 700);
        File f = new File(dir, "font.pdf");
        try (OutputStream out = new FileOutputStream(f)) {
            pdf.render(out);
        }
        return f;
    }

    // Standard 14 font metrics come from resources/StandardFontMetrics.dat
    @Test
    void standardFontMetrics() {
        StandardFont helv = new StandardFont(StandardFont.HELVETICA);
        assertEquals(222, helv.getCharWidth('i'));   // Adobe Helvetica AFM
        assertEquals(667, helv.getCharWidth('A'));
        assertTrue(helv.getKerning('A', 'V') < 0);
        assertFalse(helv.isDefined('\u4e00'));
    }

    // A TrueType font from Debian's fonts-dejavu-core (installed by .ci/run), subset and embedded
    @Test
    void openTypeFontIsEmbedded() throws Exception {
        File ttf = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        org.junit.jupiter.api.Assumptions.assumeTrue(ttf.exists());
        OpenTypeFont font;
        try (FileInputStream in = new FileInputStream(ttf)) {
            font = new OpenTypeFont(in, 2);
        }
        File f = drawAndSave(font, "Grüße DejaVu");
        String fonts = run("pdffonts", f.getPath());
        assertTrue(fonts.matches("(?s).*DejaVuSans\\s+CID TrueType\\s.*yes\\s.*"), fonts);   // embedded
        assertTrue(f.length() < ttf.length() / 10, f.length() + " bytes");    // only the glyphs used
        assertTrue(run("pdftotext", f.getPath(), "-").contains("Grüße DejaVu"));
    }

    // A Type 1 font from its AFM and PFB, embedded. Debian's fonts-urw-base35 ships the program as a .t1
    // (cleartext part, binary eexec part, zeros), which is put into PFB segments here
    @Test
    void type1FontIsEmbedded() throws Exception {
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
        assertTrue(font.getKerning('A', 'V') < 0);
        File f = drawAndSave(font, "AVATAR");
        String fonts = run("pdffonts", f.getPath());
        assertTrue(fonts.matches("(?s).*NimbusSans-Regular\\s+Type 1\\s.*yes\\s.*"), fonts);
        assertTrue(run("pdftotext", f.getPath(), "-").contains("AVATAR"));
    }

    // A Type 1 font from its AFM alone: its combining accent takes no width
    @Test
    void type1CombiningAccentHasNoWidth() throws Exception {
        String afm = "StartFontMetrics 4.1\nFontName TestSans\nStartCharMetrics 2\nC 101 ; WX 500 ; N e ; B 0 0 500 500 ;\n"
            + "C -1 ; WX 300 ; N acutecomb ; B 0 500 200 700 ;\nEndCharMetrics\nEndFontMetrics\n";
        Type1Font font = new Type1Font(new ByteArrayInputStream(afm.getBytes("ISO-8859-1")), null);
        assertEquals(500, font.getCharWidth('e'));
        assertEquals(0, font.getCharWidth('\u0301'));
    }

    // A Type 1 font from its AFM alone: its descriptor is flagged Italic only when the ItalicAngle isn't 0,
    // and ForceBold when the Weight is bold
    @Test
    void type1FontStyleFlags() throws Exception {
        String afm = "StartFontMetrics 4.1\nFontName TestSans\nStartCharMetrics 1\nC 101 ; WX 500 ; N e ; B 0 0 500 500 ;\n"
            + "EndCharMetrics\nEndFontMetrics\n";
        Type1Font upright = new Type1Font(new ByteArrayInputStream(afm.getBytes("ISO-8859-1")), null);
        assertFalse(upright.isItalic());
        assertFalse(upright.isBold());
        Type1Font boldItalic = new Type1Font(new ByteArrayInputStream(("Weight Bold\nItalicAngle -12\n" + afm).getBytes("ISO-8859-1")), null);
        assertTrue(boldItalic.isItalic());
        assertTrue(boldItalic.isBold());
    }

    // Whether a font is CID-keyed follows its Subtype, and whether it has an embedded program its FontFile,
    // not the Italic and Serif flags
    @Test
    void fontKindFromDictionary() throws Exception {
        PDFDictionary fd = new PDFDictionary("FontDescriptor");
        fd.put("Flags", new PDFNumber(2 + 32 + 64));
        PDFDictionary simple = new PDFDictionary("Font");
        simple.put("Subtype", new PDFName("TrueType"));
        simple.put("FontDescriptor", fd);
        LoadedFont font = new LoadedFont(simple);
        assertFalse(font.isCIDKeyed());
        assertFalse(font.isEmbeddedProgram());
        PDFDictionary type0 = new PDFDictionary("Font");
        type0.put("Subtype", new PDFName("Type0"));
        type0.put("DescendantFonts", new PDFArray(1));
        type0.getArray("DescendantFonts").add(new PDFDictionary("Font"));
        assertTrue(new LoadedFont(type0).isCIDKeyed());
        String afm = "StartFontMetrics 4.1\nFontName TestSans\nWeight Bold\nItalicAngle -12\nStartCharMetrics 1\n"
            + "C 101 ; WX 500 ; N e ; B 0 0 500 500 ;\nEndCharMetrics\nEndFontMetrics\n";
        Type1Font t1 = new Type1Font(new ByteArrayInputStream(afm.getBytes("ISO-8859-1")), null);
        assertFalse(t1.isCIDKeyed());
        assertFalse(t1.isVertical());
        assertFalse(t1.isEmbeddedProgram());
    }

    // A Type 3 font with glyphs from shapes: the glyph is painted where the text is drawn
    @Test
    void type3FontIsDrawn() throws Exception {
        Type3Font t3 = new Type3Font("Boxes");
        t3.addGlyph('A', 600, new java.awt.Rectangle(50, 0, 500, 700));
        File f = drawAndSave(t3, "AA");
        assertTrue(run("pdffonts", f.getPath()).contains("Type 3"));
        run("pdftoppm", "-r", "72", "-gray", "-x", "50", "-y", "120", "-W", "40", "-H", "40", f.getPath(), new File(dir, "t3").getPath());
        byte[] pgm = java.nio.file.Files.readAllBytes(new File(dir, "t3-1.pgm").toPath());
        int px = pgm.length - 40 * 40;                       // the pixels follow the header
        assertEquals(0, pgm[px + 14 * 40 + 7] & 0xFF);       // inside the first box: black
        assertEquals(255, pgm[px + 35 * 40 + 30] & 0xFF);    // below the boxes: white
    }

    // A standard CJK font: metrics from resources/fontmetrics, no font program embedded, no ToUnicode
    // (pdftotext needs Debian's poppler-data for the predefined CMaps)
    @Test
    void standardCJKFont() throws Exception {
        StandardCJKFont font = new StandardCJKFont(StandardCJKFont.STSONG, StandardCJKFont.REGULAR);
        assertEquals(1000, font.getCharWidth('\u4e2d'));
        assertTrue(font.getCharWidth('i') < 500);           // proportional Latin
        File f = drawAndSave(font, "\u4e2d\u6587 CJK");
        String fonts = run("pdffonts", f.getPath());
        assertTrue(fonts.matches("(?s).*STSong-Light\\s+CID TrueType\\s+UniGB-UCS2-H\\s+no\\s.*"), fonts);
        assertTrue(run("pdftotext", f.getPath(), "-").contains("\u4e2d\u6587 CJK"));
        assertThrows(IllegalArgumentException.class, () -> new StandardCJKFont(8, StandardCJKFont.REGULAR));
    }

    // The CSS of a style gives italic and bold from the font's own style
    @Test
    void styleCssFontStyle() {
        PDFStyle style = new PDFStyle();
        style.setFont(new StandardCJKFont(StandardCJKFont.STSONG, StandardCJKFont.REGULAR), 12);
        assertFalse(style.toCssString().contains("italic"), style.toCssString());
        style.setFont(new StandardFont(StandardFont.HELVETICABOLDOBLIQUE), 12);
        assertTrue(style.toCssString().contains("font-style:italic; font-weight:bold;"), style.toCssString());
    }

    // The error paths: an unknown standard font name, font data that isn't a font
    @Test
    void fontErrorPaths() {
        assertNull(StandardFont.fromName("NoSuchFont"));
        assertThrows(java.io.IOException.class, () -> new OpenTypeFont(new ByteArrayInputStream(new byte[64]), 2));
    }

    // A PostScript calculator (type 4) function
    @Test
    void calculatorFunction() {
        PDFStream s = new PDFStream();
        s.getDict().put("FunctionType", new PDFNumber(4));
        s.getDict().put("Domain", new PDFArray(new float[] { 0, 1 }));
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
        assertEquals(843, cmap.getCID(0x3042));    // HIRAGANA LETTER A in Adobe-Japan1
        assertThrows(IllegalArgumentException.class, () -> CMap.loadCMap("No-Such-CMap"));
    }

    // A single-byte OpenType font flags ForceBold in its descriptor from the font's own weight, and Italic
    // only from its own style
    @Test
    void openTypeFontStyleFlags() throws Exception {
        for (String name : new String[] { "DejaVuSans.ttf", "DejaVuSans-Bold.ttf" }) {
            try (FileInputStream in = new FileInputStream(new File("/usr/share/fonts/truetype/dejavu", name))) {
                OpenTypeFont font = new OpenTypeFont(in, 1);
                assertEquals(name.contains("Bold"), font.isBold(), name);
                assertFalse(font.isItalic(), name);
            }
        }
    }

    // Character spacing around a character outside the BMP: its surrogate pair stays in one string, and the
    // text is drawn
    @Test
    void trackedSupplementaryCharacter() throws Exception {
        File ttf = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        org.junit.jupiter.api.Assumptions.assumeTrue(ttf.exists());
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage("A4");
        PDFStyle style = new PDFStyle();
        try (FileInputStream in = new FileInputStream(ttf)) {
            style.setFont(new OpenTypeFont(in, 2), 24);
        }
        style.setTrackKerning(5);
        page.setStyle(style);
        page.drawText("x\uD835\uDDA0y", 50, 700);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        pdf.render(out);
        String text = new PDFParser(new PDF(new PDFReader(new ByteArrayInputStream(out.toByteArray())))).getPageExtractor(0).getTextAsStringBuffer().toString();
        assertTrue(text.matches("(?s).*x.y.*"), text);     // the character between is read back as one
    }

    // An embedded CMap that uses Identity-H and maps one code itself: other codes go through Identity-H
    @Test
    void cmapUsingIdentity() throws Exception {
        CMap cmap = new CMap();
        cmap.parse(new ByteArrayInputStream(("/CIDInit /ProcSet findresource begin 12 dict begin begincmap /CMapName /T def /Identity-H usecmap "
            + "1 begincidchar <0041> 5 endcidchar endcmap CMapName currentdict /CMap defineresource pop end end").getBytes("ISO-8859-1")));
        assertEquals(5, cmap.getCID(0x41));
        assertEquals(0x42, cmap.getCID(0x42));
    }

    // Helvetica in WinAnsiEncoding: code 0xB2 is superscript two
    @Test
    void winAnsiSuperscriptIsRead() throws Exception {
        PDF pdf = RenderJobsTest.fromObjects("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R /Resources << /Font << /F1 << /Type /Font "
            + "/Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >> >> >> >>",
            "<< /Length 32 >>\nstream\nBT /F1 24 Tf 10 50 Td (x\u00b2) Tj ET\nendstream");
        String text = new PDFParser(pdf).getPageExtractor(0).getTextAsStringBuffer().toString();
        assertTrue(text.contains("x\u00b2"), text);
    }

    // An embedded TrueType simple font with no Encoding: a Symbolic one (flag 4) reads codes through its
    // cmap, so 0xE9 is eacute; a Nonsymbolic one (flag 32) uses StandardEncoding, so 0x60 is quoteleft
    @Test
    void embeddedTrueTypeSymbolicFlagIsRead() throws Exception {
        File ttf = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        org.junit.jupiter.api.Assumptions.assumeTrue(ttf.exists());
        String program = new String(java.nio.file.Files.readAllBytes(ttf.toPath()), "ISO-8859-1");
        for (String[] c : new String[][] { { "4", "\\351", "\u00e9" }, { "32", "\\140", "\u2018" } }) {
            String content = "BT /F1 24 Tf 10 50 Td (x" + c[1] + "x) Tj ET";
            PDF pdf = RenderJobsTest.fromObjects("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R /Resources << /Font << /F1 << /Type /Font "
                + "/Subtype /TrueType /BaseFont /DejaVuSans /FontDescriptor << /Type /FontDescriptor /FontName /DejaVuSans /Flags " + c[0]
                + " /FontFile2 5 0 R >> >> >> >> >>", "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Length " + program.length() + " >>\nstream\n" + program + "\nendstream");
            String text = new PDFParser(pdf).getPageExtractor(0).getTextAsStringBuffer().toString();
            assertTrue(text.contains("x" + c[2] + "x"), c[0] + ": " + text);
        }
    }

    // A Type0 font whose CIDFont has neither DW nor W: each glyph takes the default width 1000, so two
    // glyphs at 20 points span 40 points
    @Test
    void type0FontWithoutDWHasDefaultWidth() throws Exception {
        String content = "BT /F1 20 Tf 10 50 Td <00410042> Tj ET";
        PDF pdf = RenderJobsTest.fromObjects("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R /Resources << /Font << /F1 << /Type /Font "
            + "/Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H /DescendantFonts [<< /Type /Font /Subtype /CIDFontType0 "
            + "/BaseFont /STSong-Light /CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >> >>] >> >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        float[] c = ((PageExtractor.Text)new PDFParser(pdf).getPageExtractor(0).getTextUnordered().iterator().next()).getCorners();
        assertEquals(40f, Math.max(Math.max(c[0], c[2]), Math.max(c[4], c[6])) - Math.min(Math.min(c[0], c[2]), Math.min(c[4], c[6])), 0.5f);
    }

    // A standard CJK font read back from the file made here: its CIDs go to Unicode through the
    // shipped Adobe-Japan1-UCS2 map; once the font has a ToUnicode map (here capitals to small
    // letters), the codes in it go through that map by character code
    @Test
    void standardCJKFontReadBack() throws Exception {
        byte[] made = java.nio.file.Files.readAllBytes(drawAndSave(new StandardCJKFont(StandardCJKFont.HEISEIMIN, StandardCJKFont.REGULAR), "\u65e5\u672c\u8a9e Japan").toPath());
        String toUnicode = "/CIDInit /ProcSet findresource begin 12 dict begin begincmap /CMapName /T def 1 begincodespacerange "
            + "<0000> <FFFF> endcodespacerange 1 beginbfrange <0041> <005A> <0061> endbfrange endcmap CMapName currentdict /CMap defineresource pop end end";
        for (int pass = 0; pass < 2; pass++) {
            PDF pdf = new PDF(new PDFReader(new ByteArrayInputStream(made)));
            if (pass == 1) {
                PDFStream map = new PDFStream();
                PDFStreamWriter w = new PDFStreamWriter(map);
                w.getOutputStream().write(toUnicode.getBytes("ISO-8859-1"));
                w.finish();
                pdf.getPage(0).getDictionary("Resources").getDictionary("Font").getDictionary("R1").put("ToUnicode", map);
            }
            new PDFParser(pdf).getPagePainter(0).getImage(36);
            String text = new PDFParser(pdf).getPageExtractor(0).getTextAsStringBuffer().toString();
            assertTrue(text.contains(pass == 0 ? "\u65e5\u672c\u8a9e Japan" : "\u65e5\u672c\u8a9e japan"), text);
        }
    }

    // A font file with no eexec, here the AFM given twice, is refused with the reader's own message
    @Test
    void type1FontWithoutEexecIsRefused() {
        File afm = new File("/usr/share/fonts/type1/urw-base35/NimbusSans-Regular.afm");
        org.junit.jupiter.api.Assumptions.assumeTrue(afm.exists());
        Exception e = assertThrows(java.io.IOException.class, () -> new Type1Font(new FileInputStream(afm), new FileInputStream(afm)));
        assertEquals("Not a valid PFB/PFA file", e.getMessage());
    }

    // A CFF font made here, one glyph: a width operand (the nominal width is 0), then hflex, hflex1
    // and flex1. Each charstring interpreter gives that width and ends each flex at its start height
    // (flex1 travels further up than across, so its last operand goes up and x returns)
    @Test
    void type2FlexAndWidth() throws Exception {
        java.util.Map<String,int[]> ops = java.util.Map.of("rmoveto", new int[] { 21 }, "endchar", new int[] { 14 },
            "hflex", new int[] { 12, 34 }, "hflex1", new int[] { 12, 36 }, "flex1", new int[] { 12, 37 });
        java.io.ByteArrayOutputStream cs = new java.io.ByteArrayOutputStream();
        for (String t : ("500 100 0 rmoveto 50 50 20 50 50 50 50 hflex 50 10 50 10 50 50 50 -10 50 hflex1 "
                + "0 300 50 0 50 -50 25 -25 25 -25 -200 flex1 endchar").split(" ")) {
            if (ops.containsKey(t)) {
                for (int b : ops.get(t)) cs.write(b);
            } else {
                int v = Integer.parseInt(t);
                cs.write(new byte[] { 28, (byte)(v >> 8), (byte)v });
            }
        }
        byte[] head = { 1, 0, 4, 1,  0, 1, 1, 1, 2, 'A',  0, 1, 1, 1, 5, 28, 0, 23, 17,  0, 0,  0, 0,  0, 1, 1, 1, (byte)(cs.size() + 1) };
        CFFFont cff = new CFFFont(new java.io.SequenceInputStream(new ByteArrayInputStream(head), new ByteArrayInputStream(cs.toByteArray())));
        float[] want = { 150, 0, 200, 20, 250, 20,  300, 20, 350, 0, 400, 0,
                         450, 10, 500, 20, 550, 20,  600, 20, 650, 10, 700, 0,
                         700, 300, 750, 300, 800, 250,  825, 225, 850, 200, 700, 0 };
        Object[][] glyphs = { { new Type2Glyph(cff, 0).getPath(), new Type2Glyph(cff, 0).getWidth() },
            { new CharStringInterpreter(cff, 0).getPath(), new CharStringInterpreter(cff, 0).getWidth() },
            { new GlyphOutline(cff, 0).getPath(), new GlyphOutline(cff, 0).getWidth() } };
        for (Object[] g : glyphs) {
            float[] got = new float[want.length], seg = new float[6];
            int n = 0;
            for (java.awt.geom.PathIterator i = ((java.awt.Shape)g[0]).getPathIterator(null); !i.isDone() && n < got.length; i.next()) {
                if (i.currentSegment(seg) == java.awt.geom.PathIterator.SEG_CUBICTO) {
                    System.arraycopy(seg, 0, got, n, 6);
                    n += 6;
                }
            }
            assertArrayEquals(want, got, java.util.Arrays.toString(got));
            assertEquals(500f, (Float)g[1]);
        }
    }
}
