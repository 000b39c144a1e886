/*
 * Exercises OutputProfile: checks a document's basic profile against PDF/A, PDF/X and default
 * targets, requires or denies features so the save either removes them or refuses, and reads
 * OutputIntents and XMP metadata back. Documents come from document(), pdfa() or inline
 * construction. reread renders to memory and parses the bytes, while save writes a temporary file
 * that run hands to external tools such as qpdf, pdfinfo, pdfimages and pdffonts. run puts the
 * tool's exit code on the first line, followed by its merged output, so tests look for a leading
 * "0" to detect success. One test adds a handler to the package logger and removes it in finally,
 * so it collects only that save's warnings.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class OutputProfileTest {

    /**
     * One page with "Hello" in unembedded Helvetica, which several tests use to raise
     * FontType1Unembedded.
     */
    private static PDF document() {
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage("A4");
        PDFStyle style = new PDFStyle();
        style.setFont(new StandardFont(StandardFont.HELVETICA), 12);
        style.setFillColor(Color.black);
        page.setStyle(style);
        page.drawText("Hello", 100, 700);
        return pdf;
    }

    /**
     * Renders and parses the bytes, so assertions see what was written rather than the in-memory
     * state.
     */
    private static PDF reread(PDF pdf) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.render(out);
        return new PDF(new PDFReader(new ByteArrayInputStream(out.toByteArray())));
    }

    // A document with JavaScript and an unembedded font does not meet PDF/A-1b or PDF/X-1a
    @Test
    void checkAgainstProfiles() throws Exception {
        PDF pdf = document();
        pdf.setJavaScript("app.alert('hi');");
        // isCompatibleWith returns the features that break the target, or null when none do, as
        // the Default check below expects.
        List broken = Arrays.asList(pdf.getBasicOutputProfile().isCompatibleWith(OutputProfile.PDFA1b_2005));
        assertTrue(broken.contains(OutputProfile.Feature.JavaScript), broken.toString());
        assertTrue(broken.contains(OutputProfile.Feature.FontType1Unembedded), broken.toString());
        assertNotNull(pdf.getBasicOutputProfile().isCompatibleWith(OutputProfile.PDFX1a_2001));
        assertNull(pdf.getBasicOutputProfile().isCompatibleWith(OutputProfile.Default));
    }

    // A required profile puts its OutputIntent and XMP identification in the saved file
    @Test
    void requireProfileAndSave() throws Exception {
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage("A4");
        PDFStyle style = new PDFStyle();
        style.setFillColor(Color.red);
        page.setStyle(style);
        page.drawRectangle(100, 100, 200, 200);
        OutputProfile profile = new OutputProfile(OutputProfile.PDFA1b_2005, "sRGB", "http://www.color.org", null, null, ICC_Profile.getInstance(ColorSpace.CS_sRGB));
        pdf.setOutputProfile(profile);
        PDF in = reread(pdf);
        PDFArray intents = in.getDictionary("Root").getArray("OutputIntents");
        assertEquals(1, intents.size());
        // GTS_PDFA1 is the intent subtype that PDF/A uses.
        assertTrue(intents.getDictionary(0).getName("S").equals("GTS_PDFA1"));
        assertEquals("1", in.xmp.getPrefixedProperty("pdfaid:part"));
        assertNull(in.getBasicOutputProfile().isCompatibleWith(OutputProfile.PDFA1b_2005));
        assertEquals("sRGB", profile.getOutputConditionIdentifier("GTS_PDFA1"));
        assertNull(in.getPage(0).getDictionary("Resources").get("Font"));  // unlicensed: the stamp is an outline, no font
    }

    // A feature the profile denies and that can't be removed refuses the save
    @Test
    void profileRefusedOnSave() {
        PDF pdf = document();
        OutputProfile profile = new OutputProfile(OutputProfile.Default);
        profile.setDenied(OutputProfile.Feature.FontType1Unembedded);
        pdf.setOutputProfile(profile);
        // The exception carries the offending features, so a caller can see why the save failed.
        ProfileComplianceException e = assertThrows(ProfileComplianceException.class, () -> pdf.render(new ByteArrayOutputStream()));
        assertTrue(Arrays.asList(e.getFeatures()).contains(OutputProfile.Feature.FontType1Unembedded));
        // Predefined profiles such as PDFA1b_2005 can't be changed; setDenied on one throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> OutputProfile.PDFA1b_2005.setDenied(OutputProfile.Feature.Linearized));
    }

    // A denied feature that can be removed is fixed by the profile's own fixer
    @Test
    void fixByRemovingFeature() throws Exception {
        PDF pdf = document();
        pdf.setJavaScript("app.alert('hi');");
        OutputProfile profile = new OutputProfile(OutputProfile.Default);
        profile.setDenied(OutputProfile.Feature.JavaScript);
        pdf.setOutputProfile(profile);
        PDF in = reread(pdf);
        // The JavaScript set on the document is gone after reading back, so it was removed during
        // render.
        assertNull(in.getJavaScript());
        OutputProfile basic = new OutputProfile("test");
        // An intent with the GTS_PDFX subtype and a null last argument, where other tests pass the
        // ICC profile, sets both features below.
        OutputIntent.applyOutputIntentFeatures(basic, new PDFArray(new OutputIntent("GTS_PDFX", "FOGRA27", null, "http://www.color.org", null, null)));
        assertTrue(basic.isSet(OutputProfile.Feature.HasOutputIntentGTS_PDFX));
        assertTrue(basic.isSet(OutputProfile.Feature.HasUnembeddedOutputIntent));
    }

    @Test
    void cidToGidMapFixSkipsPagesWithoutFonts() throws Exception {
        // Page 2 has resources but no fonts, like a scanned page
        PDF pdf = RenderJobsTest.fromObjects("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Resources << >> >>",
            "<< /Type /Font /Subtype /Type0 /BaseFont /Arial /Encoding /Identity-H /DescendantFonts [6 0 R] >>",
            "<< /Type /Font /Subtype /CIDFontType2 /BaseFont /Arial /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> >>");
        // The removal must get past page 2, whose Resources have no Font entry; the rendered bytes
        // then show the Identity map on the CID font.
        assertNull(OutputProfile.Feature.CIDFontTrueTypeWithoutCIDToGIDMap.removeFeature(pdf, pdf.getBasicOutputProfile()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.render(out);
        // ISO-8859-1 maps each byte to one char, so binary stream content can't break the search.
        assertTrue(out.toString("ISO-8859-1").contains("/CIDToGIDMap/Identity"));
    }

    // Removing the Acrobat 7 PDF/A identification clears its XMP entries
    @Test
    void removeAcrobat7Identification() {
        PDF pdf = document();
        OutputProfile.Feature f = OutputProfile.Feature.InfoMeetsPDFA1b_2005_Acrobat7;
        // addFeature writes the older pdfaidold identification into the XMP, and removeFeature
        // must take it out again.
        f.addFeature(pdf, pdf.getBasicOutputProfile());
        f.removeFeature(pdf, pdf.getBasicOutputProfile());
        assertNull(pdf.xmp.getPrefixedProperty("pdfaidold:part"));
    }

    // An intent in the color.org registry replaces one in another registry, and its flag goes
    @Test
    void outputIntentRegistryFollowsTheCurrentIntent() throws Exception {
        OutputProfile basic = new OutputProfile("test");
        ICC_Profile srgb = ICC_Profile.getInstance(ColorSpace.CS_sRGB);
        // example.com is not the color.org registry, so the first intent sets
        // UnknownOutputIntentRegistry; applying a color.org intent afterwards clears it.
        OutputIntent.applyOutputIntentFeatures(basic, new PDFArray(new OutputIntent("GTS_PDFX", "Custom", null, "http://example.com", null, srgb)));
        assertTrue(basic.isSet(OutputProfile.Feature.UnknownOutputIntentRegistry));
        OutputIntent.applyOutputIntentFeatures(basic, new PDFArray(new OutputIntent("GTS_PDFX", "sRGB", null, "http://www.color.org", null, srgb)));
        assertFalse(basic.isSet(OutputProfile.Feature.UnknownOutputIntentRegistry));
    }

    // Two intents embedding the same profile data are not different intents
    @Test
    void intentsWithTheSameProfileDataAreTheSame() throws Exception {
        OutputProfile basic = new OutputProfile("test");
        byte[] data = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
        // Each intent gets its own ICC_Profile object built from the same bytes, so they can be
        // judged equal only by their data.
        PDFArray intents = new PDFArray(new OutputIntent("GTS_PDFX", "sRGB", null, "http://www.color.org", null, ICC_Profile.getInstance(data)));
        intents.add(new OutputIntent("GTS_PDFA1", "sRGB", null, "http://www.color.org", null, ICC_Profile.getInstance(data)));
        OutputIntent.applyOutputIntentFeatures(basic, intents);
        assertTrue(basic.isSet(OutputProfile.Feature.HasMultipleOutputIntents));
        assertFalse(basic.isSet(OutputProfile.Feature.HasMultipleDifferentOutputIntents));
    }

    // XMP metadata is kept in step with the Info dictionary and written to the file
    @Test
    void xmpMetadata() throws Exception {
        PDF pdf = document();
        // foo:bar belongs to no schema the checker knows, which gives the one undefined property
        // counted below.
        pdf.setMetaData("<x:xmpmeta xmlns:x='adobe:ns:meta/'><rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'><rdf:Description rdf:about='' xmlns:foo='http://example.com/foo/' foo:bar='1'/></rdf:RDF></x:xmpmeta>");
        pdf.setInfo("Title", "A title");
        // setInfo also writes the Title into the XMP as dc:title.
        assertEquals("A title", pdf.xmp.getPrefixedProperty("dc:title"));
        XMLProfileSupport xps = new XMLProfileSupport(pdf);
        assertEquals(1, xps.getUndefinedProperties(pdf.xmp).getLength());
        // addPdfaSchemas adds schema descriptions, after which no property counts as undefined.
        pdf.xmp.addPdfaSchemas();
        assertEquals(0, xps.getUndefinedProperties(pdf.xmp).getLength());
        PDF in = reread(pdf);
        StringBuilder sb = new StringBuilder();
        java.io.Reader r = in.getMetaData();
        for (int c; (c = r.read()) >= 0;) sb.append((char)c);
        assertTrue(sb.toString().contains("A title"));
        // Truncated XMP fails to parse and throws IOException.
        assertThrows(java.io.IOException.class, () -> new XMPMetadata(new StringReader("<x:xmpmeta")));
    }

    private static String run(java.io.File f, String... cmd) throws Exception {
        List<String> args = new java.util.ArrayList<String>(Arrays.asList(cmd));
        // The file path goes right after the program name, so run(f, "pdftotext", "-") runs
        // "pdftotext file -", which writes the text to standard output.
        args.add(1, f.getPath());
        Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
        String s = new String(p.getInputStream().readAllBytes(), "UTF-8");
        // All output is read before waitFor, so a full pipe can't stall the tool; the exit code
        // then goes on the first line.
        return p.waitFor() + "\n" + s;
    }

    private static java.io.File save(PDF pdf) throws Exception {
        java.io.File f = java.io.File.createTempFile("profile", ".pdf");
        // Nothing here deletes the file, so deleteOnExit removes it when the JVM ends.
        f.deleteOnExit();
        try (java.io.OutputStream out = new java.io.FileOutputStream(f)) {
            pdf.render(out);
        }
        return f;
    }

    // Linearized output carries hint tables that another reader can follow
    @Test
    void linearizedOutput() throws Exception {
        PDF pdf = new PDF();
        for (int i = 1; i <= 3; i++) {
            PDFPage page = pdf.newPage("A4");
            PDFStyle style = new PDFStyle();
            style.setFont(new StandardFont(StandardFont.HELVETICA), 12);
            style.setFillColor(Color.black);
            page.setStyle(style);
            page.drawText("Page " + i, 100, 700);
        }
        pdf.getBasicOutputProfile().setRequired(OutputProfile.Feature.Linearized);
        java.io.File f = save(pdf);
        // pdfinfo reports "Optimized: yes" for linearized files.
        assertTrue(run(f, "pdfinfo").contains("Optimized:       yes"));
        String check = run(f, "qpdf", "--check-linearization");
        // qpdf must exit 0 and find its linearization checks passing.
        assertTrue(check.startsWith("0\n") && check.contains("no linearization errors"), check);
        // The text of all three pages comes out in order, so the page order survived
        // linearization.
        assertTrue(run(f, "pdftotext", "-").matches("(?s).*Page 1.*Page 2.*Page 3.*"));
    }

    // With MergeResources required, equal fonts and images of different pages are written once
    @Test
    void mergeResources() throws Exception {
        PDF pdf = new PDF();
        for (int i = 0; i < 2; i++) {
            PDFPage page = pdf.newPage("A4");
            PDFStyle style = new PDFStyle();
            style.setFont(new StandardFont(StandardFont.HELVETICA), 12);
            page.setStyle(style);
            page.drawText("Merged", 100, 700);
            page.drawImage(new PDFImage(new java.awt.image.BufferedImage(20, 20, java.awt.image.BufferedImage.TYPE_INT_RGB)), 100, 100, 200, 200);
        }
        pdf.getBasicOutputProfile().setRequired(OutputProfile.Feature.MergeResources);
        java.io.File f = save(pdf);
        // Splitting on the name with limit -1 and subtracting one counts occurrences: one pdffonts
        // line means both pages share one font object.
        assertEquals(1, run(f, "pdffonts").split("Helvetica", -1).length - 1);
        String[] images = run(f, "pdfimages", "-list").trim().split("\n");
        assertEquals(5, images.length);    // exit code, two header lines, two uses of the image
        // Column 10, counted from 0, of a pdfimages -list row is the object number.
        assertEquals(images[3].trim().split("\\s+")[10], images[4].trim().split("\\s+")[10]);    // the same object
    }

    private static PDF pdfa() {
        PDF pdf = new PDF();
        pdf.newPage("A4");
        pdf.setOutputProfile(new OutputProfile(OutputProfile.PDFA1b_2005, "sRGB", "http://www.color.org", null, null, ICC_Profile.getInstance(ColorSpace.CS_sRGB)));
        return pdf;
    }

    // PDF/X-1a and PDF/X-3: the Info entries and the classic xref table they require are recorded, so
    // a document with a Title, Trapped, a TrimBox and CMYK colour saves and reads back with its intent
    @Test
    void pdfxSaveAndReadBack() throws Exception {
        for (OutputProfile x : new OutputProfile[] { OutputProfile.PDFX1a_2001, OutputProfile.PDFX3_2003 }) {
            PDF pdf = new PDF();
            PDFPage page = pdf.newPage("A4");
            page.setBox("TrimBox", 10, 10, 585, 832);
            PDFStyle style = new PDFStyle();
            // CMYK black keeps the page free of RGB colour, which PDF/X-1a does not allow.
            style.setFillColor(CMYKColorSpace.getColor(0, 0, 0, 1));
            page.setStyle(style);
            page.drawRectangle(100, 100, 200, 200);
            pdf.setInfo("Title", "Print");
            pdf.setInfo("Trapped", "False");
            // No ICC profile is passed, so the intent names FOGRA27 only by its identifier and
            // registry.
            pdf.setOutputProfile(new OutputProfile(x, "FOGRA27", "http://www.color.org", null, null, null));
            java.io.File f = save(pdf);
            assertTrue(run(f, "qpdf", "--check").startsWith("0"));
            PDF in = new PDF(new PDFReader(new java.io.FileInputStream(f)));
            PDFDictionary intent = in.getDictionary("Root").getArray("OutputIntents").getDictionary(0);
            // S and OutputConditionIdentifier are joined so that one assert checks both.
            assertEquals("GTS_PDFX FOGRA27", intent.getName("S").getName() + " " + intent.getString("OutputConditionIdentifier").decode(TextEncoding.PDF_2));
            assertEquals("False", in.getInfo().get("Trapped"));
            assertNull(in.getBasicOutputProfile().isCompatibleWith(x), "read back as " + x);
        }
    }

    // PDF/X-1a:2001 denies PDF 1.4, so the file is written as 1.3; read back, its Info is
    // recognised, so saving it as NotPDFX removes the PDF/X Info entries with the intent
    @Test
    void pdfx1aHeaderAndNotPDFX() throws Exception {
        PDF pdf = new PDF();
        pdf.newPage("A4").setBox("TrimBox", 10, 10, 585, 832);
        pdf.setInfo("Title", "Print");
        pdf.setInfo("Trapped", "False");
        pdf.setOutputProfile(new OutputProfile(OutputProfile.PDFX1a_2001, "FOGRA27", "http://www.color.org", null, null, null));
        java.io.File f = save(pdf);
        // head -c 8 prints the file header; run puts the exit code in front of it, hence endsWith.
        assertTrue(run(f, "head", "-c", "8").endsWith("%PDF-1.3"));
        PDF in = new PDF(new PDFReader(new java.io.FileInputStream(f)));
        in.setOutputProfile(OutputProfile.NotPDFX);
        // pdfinfo -custom lists every Info entry, so a GTS_PDFX version entry would show up here.
        String custom = run(save(in), "pdfinfo", "-custom");
        assertTrue(custom.startsWith("0") && !custom.contains("GTS_PDFX"), custom);
    }

    // A PDF/A save warns of nothing: the XMP that one feature can't add is made by another's fix
    @Test
    void pdfaSaveWarnsOfNothing() throws Exception {
        final List<String> warnings = new java.util.ArrayList<String>();
        java.util.logging.Handler h = new java.util.logging.Handler() {
            // Collects the message of each log record the package logger passes on.
            public void publish(java.util.logging.LogRecord r) { warnings.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        java.util.logging.Logger.getLogger("org.galteza.pdf2").addHandler(h);
        try {
            save(pdfa());
        } finally {
            java.util.logging.Logger.getLogger("org.galteza.pdf2").removeHandler(h);
        }
        // Comparing with "[]" puts any collected messages into the failure report.
        assertEquals("[]", warnings.toString());
    }

    // A new document has its creation and modification dates, so it embeds whole into another
    @Test
    void embedNewDocument() throws Exception {
        PDF pdf = document();
        EmbeddedFile file = new EmbeddedFile(document(), "inner.pdf");
        // The date exists right after construction for a document that was never saved.
        assertNotNull(file.getCreationDate());
        pdf.getEmbeddedFiles(true).put("inner.pdf", file);
        java.io.File f = save(pdf);
        assertTrue(run(f, "qpdf", "--check").startsWith("0"));
        // pdfdetach -list shows the attachment by name.
        assertTrue(run(f, "pdfdetach", "-list").contains("inner.pdf"));
    }

    // PDF/A-1b: Info entries set before the save reach the XMP made at the save, and match it when read
    @Test
    void pdfaInfoReachesXmp() throws Exception {
        PDF pdf = pdfa();
        pdf.setInfo("Title", "A title");
        pdf.setInfo("Author", "An author");
        java.io.File f = save(pdf);
        String meta = run(f, "pdfinfo", "-meta");
        assertTrue(meta.contains(">A title<") && meta.contains(">An author<"), meta);
        PDF in = new PDF(new PDFReader(new java.io.FileInputStream(f)));
        assertFalse(in.getBasicOutputProfile().isSet(OutputProfile.Feature.XMPMetaDataInfoMismatch));
        // Setting the XMP on the read document re-evaluates the mismatch feature at once.
        in.setMetaData("<x:xmpmeta xmlns:x='adobe:ns:meta/'/>");     // lacks the entries, so doesn't match
        assertTrue(in.getBasicOutputProfile().isSet(OutputProfile.Feature.XMPMetaDataInfoMismatch));
    }

    // PDF/A-1b denies streams with no end-of-line before endstream
    @Test
    void pdfaEolBeforeEndstream() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdfa().render(out);
        String s = out.toString("ISO-8859-1");
        assertTrue(s.contains("\nendstream"));
        // After every "\nendstream" is removed no endstream is left, so each one follows a line
        // feed.
        assertFalse(s.replace("\nendstream", "").contains("endstream"));
    }

    // Two OpenTypeFonts loaded from the same file merge into one, which holds the glyphs of both
    @Test
    void mergeFontsFromOneFile() throws Exception {
        PDF pdf = new PDF();
        for (String text : new String[] { "MMMM", "WWWW" }) {
            PDFPage page = pdf.newPage("A4");
            PDFStyle style = new PDFStyle();
            try (java.io.InputStream in = new java.io.FileInputStream("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")) {
                // Each page loads its own font object from the same file, so merging has to
                // combine two separate subsets.
                style.setFont(new OpenTypeFont(in, 2), 12);
            }
            page.setStyle(style);
            page.drawText(text, 100, 700);
        }
        pdf.getBasicOutputProfile().setRequired(OutputProfile.Feature.MergeResources);
        java.io.File f = save(pdf);
        // A single DejaVuSans line in pdffonts means a single font object.
        assertEquals(1, run(f, "pdffonts").split("DejaVuSans", -1).length - 1);
        PDFParser parser = new PDFParser(new PDF(new PDFReader(new java.io.FileInputStream(f))));
        for (int i = 0; i < 2; i++) {
            // At 72 dpi one point is one pixel: the baseline at y 700 on the 842-point A4 page is
            // 142 pixels from the top, so rows 132 to 141 lie just above it where the letters
            // start at x 100.
            java.awt.image.BufferedImage im = parser.getPagePainter(i).getImage(72);
            int dark = 0;
            for (int x = 100; x < 140; x++)
                for (int y = 132; y < 142; y++)
                    dark += (im.getRGB(x, y) & 0xFF) < 128 ? 1 : 0;
            // More than 20 dark pixels on each page shows that the merged font holds the glyphs of
            // both texts.
            assertTrue(dark > 20, "page " + i + ": " + dark + " dark pixels");
        }
    }
}
