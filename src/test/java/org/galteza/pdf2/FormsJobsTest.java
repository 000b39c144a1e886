/*
 * Tests build form fields, annotations, actions, bookmarks, embedded files and scripts on a
 * one-page document. Most then pass the document through reopen and check what the reloaded copy
 * gives back. Other tests cover XFDF and XFA parsing, SOM paths, and the JSEngine and Rhino script
 * runners with a JSCoreMethods subclass that records reported errors. The outline tests follow the
 * Outlines Count through added, moved, removed, closed and cleared bookmarks.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.galteza.pdf2.xfa.DataBinder;
import org.galteza.pdf2.xfa.SomParser;
import org.galteza.pdf2.xfa.XfaDocumentParser;
import org.galteza.pdf2.xfa.XfaNode;
import org.junit.jupiter.api.Test;

/**
 * One test a job, each saving the document, reading it back and checking it.
 */
class FormsJobsTest {

    /**
     * The round trip runs entirely in memory: render to bytes, then parse them as a new PDF, so
     * the copy that comes back is separate from the one passed in.
     */
    private static PDF reopen(PDF pdf) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.render(out);
        return new PDF(new PDFReader(new ByteArrayInputStream(out.toByteArray())));
    }

    /**
     * The A4 page is added through the page list, so each test starts with page 0 present.
     */
    private static PDF newPDF() {
        PDF pdf = new PDF();
        pdf.getPages().add(new PDFPage("A4"));
        return pdf;
    }

    /**
     * Fields are added, given values, one is removed and one is renamed before saving; the
     * reloaded form must reflect each of these changes.
     */
    @Test
    void formFieldsSurviveSaveAndReopen() throws IOException {
        PDF pdf = newPDF();
        PDFPage page = (PDFPage)pdf.getPages().get(0);
        Form form = pdf.getForm();
        FormText name = new FormText(page, 100, 700, 300, 720);
        form.addElement("person.name", name);
        // The value is set after addElement, once the field belongs to the form.
        name.setValue("Ada");
        name.setRequired(true);
        FormCheckbox box = new FormCheckbox(page, 100, 650, 115, 665);
        form.addElement("agree", box);
        box.setValue("Yes");
        FormRadioButton radio = new FormRadioButton();
        radio.addAnnotation("A", page, 100, 600, 115, 615);
        radio.addAnnotation("B", page, 130, 600, 145, 615);
        form.addElement("choice", radio);
        radio.setValue("B");
        form.addElement("gone", new FormText(page, 100, 500, 200, 520));
        form.removeElement("gone");
        // The field is renamed before saving, so only the full name person.fullname is looked up
        // after reopening.
        form.renameElement("person.name", "person.fullname");

        Form back = reopen(pdf).getForm();
        FormText t = (FormText)back.getElement("person.fullname");
        assertEquals("Ada", t.getValue());
        assertTrue(t.isRequired());
        assertEquals("Yes", back.getElement("agree").getValue());
        assertEquals("B", back.getElement("choice").getValue());
        // The field removed before saving must not come back.
        assertNull(back.getElement("gone"));
        assertNotNull(t.getAnnotation(0).getDictionary("AP"), "appearance stream written");
        // After flatten, no elements are left in the form.
        back.flatten();
        assertTrue(back.getElements().isEmpty());
    }

    // A widget whose highlight changes from push (bevelled) to invert reads back as invert
    @Test
    void widgetHighlightChangedToInvertReadsBack() throws IOException {
        PDF pdf = newPDF();
        pdf.getForm().addElement("t", new FormText((PDFPage)pdf.getPages().get(0), 100, 700, 300, 720));
        PDFStyle style = new PDFStyle();
        style.setLineColor(java.awt.Color.black);
        style.setFillColor(java.awt.Color.white);
        // The bevelled style is set on the first widget of field t as its background style.
        style.setFormStyle(PDFStyle.FORMSTYLE_BEVEL);
        ((FormText)pdf.getForm().getElement("t")).getAnnotation(0).setBackgroundStyle(style);
        PDF back = reopen(pdf);
        WidgetAnnotation w = ((FormText)back.getForm().getElement("t")).getAnnotation(0);
        assertEquals(PDFStyle.FORMSTYLE_BEVEL, w.getBackgroundStyle().getFormStyle());
        // A copy of the loaded style is changed to invert and set back on the widget, and a second
        // round trip must read it as invert.
        style = new PDFStyle(w.getBackgroundStyle());
        style.setFormStyle(PDFStyle.FORMSTYLE_INVERT);
        w.setBackgroundStyle(style);
        w = ((FormText)reopen(back).getForm().getElement("t")).getAnnotation(0);
        assertEquals(PDFStyle.FORMSTYLE_INVERT, w.getBackgroundStyle().getFormStyle());
    }

    // A widget put in place of another through set belongs to the field, so the document saves
    @Test
    void widgetReplacedThroughSetBelongsToTheField() throws IOException {
        PDF pdf = newPDF();
        PDFPage page = (PDFPage)pdf.getPages().get(0);
        FormText f = new FormText(page, 10, 10, 100, 30);
        pdf.getForm().addElement("f", f);
        // A second widget is added, so the set at index 1 below replaces a widget that already
        // belongs to the field.
        f.addAnnotation(page, 10, 50, 100, 70);
        WidgetAnnotation w = new WidgetAnnotation();
        w.setRectangle(10, 100, 100, 120);
        w.setPage(page);
        f.getAnnotations().set(1, w);
        // Both widgets, the first one and the replacement, must be counted after reopening.
        assertEquals(2, reopen(pdf).getForm().getElement("f").getAnnotations().size());
    }

    @Test
    void badFieldNamesAreRefused() {
        Form form = newPDF().getForm();
        // Once a is a text field, a.b would hang a child under it and is refused; x..y has an
        // empty name part and is also refused.
        form.addElement("a", new FormText());
        assertThrows(IllegalArgumentException.class, () -> form.addElement("a.b", new FormText()));
        assertThrows(IllegalArgumentException.class, () -> form.addElement("x..y", new FormText()));
        FormRadioButton radio = new FormRadioButton();
        // A radio button with no annotations has no state named nothing, so setting that value is
        // refused.
        assertThrows(IllegalArgumentException.class, () -> radio.setValue("nothing"));
    }

    @Test
    void fdfExportAndImport() throws IOException {
        PDF pdf = newPDF();
        FormText name = new FormText((PDFPage)pdf.getPages().get(0), 100, 700, 300, 720);
        pdf.getForm().addElement("name", name);
        name.setValue("Grace");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FDF fdf = new FDF(pdf);
        // The FDF holds every field of the form, which here is only name.
        fdf.setFields(pdf.getForm().getElements().values());
        fdf.render(out);

        PDF other = newPDF();
        other.getForm().addElement("name", new FormText((PDFPage)other.getPages().get(0), 100, 700, 300, 720));
        // The target document has its own field named name, which takes the imported value.
        other.importFDF(new FDF(new ByteArrayInputStream(out.toByteArray())));
        assertEquals("Grace", reopen(other).getForm().getElement("name").getValue());

        String xfdf = "<?xml version='1.0'?><xfdf xmlns='http://ns.adobe.com/xfdf/'><fields>"
            + "<field name='name'><value>Hopper</value></field></fields></xfdf>";
        // The same FDF stream constructor is given XFDF as XML, and the value is checked without a
        // round trip.
        other.importFDF(new FDF(new ByteArrayInputStream(xfdf.getBytes("UTF-8"))));
        assertEquals("Hopper", other.getForm().getElement("name").getValue());
    }

    // XFDF with a bare ampersand in a value, and an annotation whose rich text is nested XHTML: RC
    // keeps the markup and Contents gets its text
    @Test
    void xfdfAmpersandAndNestedRichText() throws Exception {
        String xfdf = "<?xml version='1.0'?><xfdf xmlns='http://ns.adobe.com/xfdf/'><annots><text page='0' rect='10,10,50,50'>"
            + "<contents-richtext><body xmlns='http://www.w3.org/1999/xhtml'><p>Tom &amp; <b>Jerry</b></p></body></contents-richtext>"
            + "</text></annots><fields><field name='name'><value>Tom &amp; Jerry</value></field></fields></xfdf>";
        // The preemptive timeout makes the test fail after 10 seconds rather than hang if parsing
        // does not end.
        PDFDictionary d = assertTimeoutPreemptively(java.time.Duration.ofSeconds(10),
            () -> new XfdfParser().parse(new ByteArrayInputStream(xfdf.getBytes("UTF-8"))));
        // The escaped ampersand in the field value comes back as a plain "&".
        assertEquals("Tom & Jerry", ((PDFString)d.getArray("Fields").getDictionary(0).get("V")).decode(TextEncoding.UCS));
        PDFDictionary annot = d.getArray("Annots").getDictionary(0);
        // RC keeps the XHTML body as markup, with the ampersand still escaped, while Contents
        // below gets only the text.
        assertEquals("<body xmlns=\"http://www.w3.org/1999/xhtml\"><p>Tom &amp; <b>Jerry</b></p></body>",
            ((PDFString)annot.get("RC")).decode(TextEncoding.UCS));
        assertEquals("Tom & Jerry", ((PDFString)annot.get("Contents")).decode(TextEncoding.UCS));
    }

    // The XFA tree of an XDP packet holding this template content and this data
    static XfaNode xfaRoot(String template, String data) throws Exception {
        // An XDP packet wraps the template and the datasets data, each in its own namespace, so
        // one parse gives both trees under a single root.
        String xml = "<xdp:xdp xmlns:xdp='http://ns.adobe.com/xdp/'>"
            + "<template xmlns='http://www.xfa.org/schema/xfa-template/2.8/'>" + template + "</template>"
            + "<xfa:datasets xmlns:xfa='http://www.xfa.org/schema/xfa-data/1.0/'><xfa:data>"
            + data + "</xfa:data></xfa:datasets></xdp:xdp>";
        XfaDocumentParser parser = new XfaDocumentParser();
        parser.parse(xml.getBytes("UTF-8"), javax.xml.parsers.SAXParserFactory.newInstance());
        return parser.root;
    }

    @Test
    void xfaIsParsedAndBound() throws Exception {
        // Two fields named A in the template meet two A elements in the data, so both the binding
        // map and the SOM lookups have two matches to choose between.
        XfaNode root = xfaRoot("<subform name='form1'><field name='A'/><field name='A'/></subform>",
            "<form1><A>one</A><A>two</A></form1>");
        assertFalse(DataBinder.buildBindingMap(root).isEmpty());
        List<XfaNode> out = new ArrayList<XfaNode>();
        // SOM indexes count from zero, so A[1] picks the second A, whose text is "two".
        new SomParser("xfa.datasets.data.form1.A[1]").parse(root).evaluate(root, out);
        assertEquals(1, out.size());
        assertEquals("two", out.get(0).getText());
        out.clear();
        // [*] selects every A, which is 2 here.
        new SomParser("xfa.datasets.data.form1.A[*]").parse(root).evaluate(root, out);
        assertEquals(2, out.size());
        // A % in a SOM path is refused with ParseException.
        assertThrows(java.text.ParseException.class, () -> new SomParser("a.%").parse(root));
    }

    @Test
    void xfaSecondTemplateSubformAndDescendantIndex() throws Exception {
        XfaNode root = xfaRoot("<subform name='form1'/><subform name='form2'><field name='B'/></subform>",
            "<form1><g><A>one</A></g><A>two</A><A>three</A></form1>");
        List<XfaNode> out = new ArrayList<XfaNode>();
        // The path reaches field B inside the second template subform, not the first.
        new SomParser("xfa.template.form2.B").parse(root).evaluate(root, out);
        assertEquals(1, out.size());
        out.clear();
        // the second A in document order
        new SomParser("xfa.datasets.data..A[1]").parse(root).evaluate(root, out);
        // The A nested inside g comes first in document order, so index 1 is the first direct A,
        // which holds "two".
        assertEquals(1, out.size());
        assertEquals("two", out.get(0).getText());
    }

    @Test
    void annotationsRoundTrip() throws IOException {
        PDF pdf = newPDF();
        PDFPage page = (PDFPage)pdf.getPages().get(0);
        AnnotationNote note = new AnnotationNote();
        note.setRectangle(50, 50, 70, 70);
        note.setContents("hello");
        note.setAuthor("me");
        note.setColor(java.awt.Color.red);
        // The opacity is given as 50 and must read back as 50.
        note.setOpacity(50);
        page.getAnnotations().add(note);
        note.addReview("you", "Accepted");
        AnnotationLink link = new AnnotationLink();
        link.setRectangle(100, 100, 200, 120);
        link.setAction(PDFAction.goToURL(new URL("http://127.0.0.1/")));
        page.getAnnotations().add(link);

        List annots = ((PDFPage)reopen(pdf).getPages().get(0)).getAnnotations();
        AnnotationNote n = null;
        // The note is found by its contents rather than by its position in the list.
        for (Object o : annots) if (o instanceof AnnotationNote && "hello".equals(((AnnotationNote)o).getContents())) n = (AnnotationNote)o;
        assertNotNull(n);
        assertEquals("me", n.getAuthor());
        assertEquals(50, n.getOpacity());
        assertEquals(1, n.getReviews().size());
        assertTrue(annots.stream().anyMatch(o -> o instanceof AnnotationLink));
    }

    @Test
    void actionsAndBookmarks() throws IOException {
        PDF pdf = newPDF();
        PDFPage page = (PDFPage)pdf.getPages().get(0);
        PDFBookmark top = new PDFBookmark("Top", PDFAction.goTo(page));
        top.getBookmarks().add(new PDFBookmark("Child", PDFAction.named("NextPage")));
        pdf.getBookmarks().add(top);
        pdf.setAction(Event.OPEN, PDFAction.formJavaScript("app.alert('hi')"));
        FormText f = new FormText(page, 10, 10, 100, 30);
        pdf.getForm().addElement("f", f);
        f.setAction(Event.KEYPRESS, PDFAction.formJavaScript("AFNumber_Keystroke(2,0,0,0,'',true)"));
        // PRE_SAVE is refused as an action on a field.
        assertThrows(IllegalArgumentException.class, () -> f.setAction(Event.PRE_SAVE, PDFAction.formReset()));

        PDF back = reopen(pdf);
        PDFBookmark b = (PDFBookmark)back.getBookmarks().get(0);
        assertEquals("Top", b.getName());
        // The child bookmark must still sit under Top after reopening.
        assertEquals(1, b.getBookmarks().size());
        assertNotNull(back.getAction(Event.OPEN));
        assertNotNull(back.getForm().getElement("f").getAction(Event.KEYPRESS));
    }

    // Actions give back what they were made with: the position of a goTo on a turned page, the
    // XML method of a submit, and the image-map flag of a link made from a URI
    @Test
    void actionsReadBackWhatTheyWereGiven() throws Exception {
        PDF pdf = newPDF();
        PDFPage page = (PDFPage)pdf.getPages().get(0);
        // The page is turned 90 degrees, yet getGoToCoordinates must still return the 100, 200 and
        // 2 the action was made with.
        page.setPageOrientation(90);
        assertArrayEquals(new float[] { 100, 200, 2 }, PDFAction.goTo(page, 100, 200, 2).getGoToCoordinates(), 0.01f);
        assertEquals(PDFAction.METHOD_XML, PDFAction.formSubmit("http://127.0.0.1/", PDFAction.METHOD_XML).getFormSubmitMethod());
        // The true passed with the URI appears as IsMap true in the action.
        assertEquals(PDFBoolean.TRUE, PDFAction.goToURL(new java.net.URI("http://127.0.0.1/map"), true).get("IsMap"));
    }

    // Sound and rich-media annotations, links within the document, outline counts

    @Test
    void soundIconIsDrawnInItsColour() throws Exception {
        PDF pdf = newPDF();
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        // The audio is 8000 Hz, 8-bit, mono, signed and little-endian; its 800 zero bytes give 800
        // frames, a tenth of a second.
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(8000, 8, 1, true, false);
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new ByteArrayInputStream(new byte[800]), format, 800),
            javax.sound.sampled.AudioFileFormat.Type.WAVE, wav);
        AnnotationSound sound = new AnnotationSound();
        sound.setRectangle(50, 700, 70, 720);
        sound.setSound(new PDFSound(new ByteArrayInputStream(wav.toByteArray())));
        sound.setType("Mic", java.awt.Color.red);
        ((PDFPage)pdf.getPages().get(0)).getAnnotations().add(sound);
        // The microphone's body is the rectangle 57,708 to 63,718; the A4 page is 842 high.
        assertEquals(0xFF0000, PopplerCheck.pixel(PopplerCheck.save(pdf, "sound"), 60, 842 - 713));
    }

    @Test
    void richMediaEmbedsItsFile() throws IOException {
        PDF pdf = newPDF();
        AnnotationRichMedia media = new AnnotationRichMedia();
        media.setRectangle(50, 500, 250, 700);
        // The file is embedded as Video, with PO and PC as the activation and deactivation
        // conditions; PO is read back below as the Condition.
        media.setEmbeddedFile(new EmbeddedFile(new ByteArrayInputStream(new byte[] {1, 2, 3}), "clip.mp4"), "Video", "PO", "PC");
        ((PDFPage)pdf.getPages().get(0)).getAnnotations().add(media);

        PDFAnnotation back = (PDFAnnotation)((PDFPage)reopen(pdf).getPages().get(0)).getAnnotations().get(0);
        // The Names array pairs each name with its file specification, so index 0 is the name and
        // index 1 is the dictionary.
        PDFArray assets = back.getDictionary("RichMediaContent").getDictionary("Assets").getArray("Names");
        assertEquals("clip.mp4", assets.getString(0).decode(TextEncoding.UCS));
        // The three bytes given to the file must read back as its size.
        assertEquals(3, new EmbeddedFile(assets.getDictionary(1)).getSize());
        assertEquals("PO", back.getDictionary("RichMediaSettings").getDictionary("Activation").getName("Condition").getName());
    }

    @Test
    void linksKeepPagesOfTheirDocumentOnly() throws IOException {
        PDF pdf = newPDF();
        // The second page is page number 2, and foreign belongs to another PDF.
        PDFPage page = (PDFPage)pdf.getPages().get(0), second = pdf.newPage("A4");
        PDFPage foreign = newPDF().newPage("A4");
        AnnotationLink before = new AnnotationLink(), after = new AnnotationLink(), other = new AnnotationLink();
        before.setAction(PDFAction.goTo(second));
        page.getAnnotations().add(before);
        page.getAnnotations().add(after);
        after.setAction(PDFAction.goToFitRectangle(second, 0, 0, 100, 100));
        other.setAction(PDFAction.goToFit(foreign));
        page.getAnnotations().add(other);
        for (AnnotationLink link : new AnnotationLink[] { before, after, other })
            link.setRectangle(100, 100, 200, 120);

        List annots = ((PDFPage)reopen(pdf).getPages().get(0)).getAnnotations();
        // Both links, one added before its action was set and one after, must point to page 2
        // after reopening.
        assertEquals(2, ((AnnotationLink)annots.get(0)).getAction().getPage().getPageNumber());
        assertEquals(2, ((AnnotationLink)annots.get(1)).getAction().getPage().getPageNumber());
        // The link whose target page belongs to another PDF comes back with no page.
        assertNull(((AnnotationLink)annots.get(2)).getAction().getPage(), "page of another PDF dropped");
    }

    @Test
    void linkAreaFromAShapeKeepsItsCorners() throws IOException {
        PDF pdf = newPDF();
        AnnotationLink link = new AnnotationLink();
        ((PDFPage)pdf.getPages().get(0)).getAnnotations().add(link);
        // The 100 by 20 rectangle at 100,100 runs from 100,100 to 200,120.
        link.setCorners(new java.awt.geom.Rectangle2D.Float(100, 100, 100, 20));
        AnnotationLink back = (AnnotationLink)((PDFPage)reopen(pdf).getPages().get(0)).getAnnotations().get(0);
        // The corners read back in the order bottom-left, bottom-right, top-left, top-right.
        assertArrayEquals(new float[] { 100, 100, 200, 100, 100, 120, 200, 120 }, back.getCorners(), 0.02f);
    }

    @Test
    void linkStylesReadBack() throws IOException {
        int[] styles = { PDFStyle.FORMSTYLE_UNDERLINE, PDFStyle.FORMSTYLE_BEVEL, PDFStyle.FORMSTYLE_SOLID, PDFStyle.FORMSTYLE_INVERT, PDFStyle.FORMSTYLE_OUTLINE };
        // Each style gets a fresh document and is checked both on the link itself and after a
        // round trip.
        for (int style : styles) {
            PDF pdf = newPDF();
            AnnotationLink link = new AnnotationLink();
            PDFStyle s = new PDFStyle();
            s.setLineColor(java.awt.Color.blue);
            s.setFormStyle(style);
            link.setStyle(s);
            assertEquals(style, link.getStyle().getFormStyle());
            ((PDFPage)pdf.getPages().get(0)).getAnnotations().add(link);
            AnnotationLink back = (AnnotationLink)((PDFPage)reopen(pdf).getPages().get(0)).getAnnotations().get(0);
            assertEquals(style, back.getStyle().getFormStyle(), "after saving");
        }
    }

    @Test
    void markupCornersOnATurnedPageStayInItsRectangle() throws IOException {
        PDF pdf = newPDF();
        PDFPage page = (PDFPage)pdf.getPages().get(0);
        // The page is turned 90 degrees before the highlight is added and its rectangle set.
        page.setPageOrientation(90);
        AnnotationMarkup mark = new AnnotationMarkup("Highlight");
        page.getAnnotations().add(mark);
        mark.setRectangle(100, 100, 200, 120);
        // The corners are read back in the page's own coordinates, matching the rectangle as
        // given.
        assertArrayEquals(new float[] { 100, 100, 200, 100, 100, 120, 200, 120 }, mark.getCorners(), 0.02f);
        PDFAnnotation back = (PDFAnnotation)((PDFPage)reopen(pdf).getPages().get(0)).getAnnotations().get(0);
        float[] q = back.getArray("QuadPoints").toFloats(null), r = back.getArray("Rect").toFloats(null);
        // Each stored QuadPoints point must lie inside the stored Rect, allowing 0.1 either way.
        for (int i = 0; i < q.length; i += 2)
            assertTrue(q[i] > r[0] - 0.1 && q[i] < r[2] + 0.1 && q[i + 1] > r[1] - 0.1 && q[i + 1] < r[3] + 0.1, "stored corners inside Rect");
    }

    @Test
    void outlineCountsOpenDescendants() throws IOException {
        PDF pdf = newPDF();
        PDFPage page = (PDFPage)pdf.getPages().get(0);
        // Parent and Child are made open, while Grandchild and Second stay closed.
        PDFBookmark parent = new PDFBookmark("Parent", PDFAction.goTo(page), true);
        PDFBookmark child = new PDFBookmark("Child", PDFAction.goTo(page), true);
        child.getBookmarks().add(new PDFBookmark("Grandchild", PDFAction.goTo(page)));
        parent.getBookmarks().add(child);
        parent.getBookmarks().add(new PDFBookmark("Second", PDFAction.goTo(page)));
        pdf.getBookmarks().add(parent);

        PDFBookmark back = (PDFBookmark)reopen(pdf).getBookmarks().get(0);
        // Parent counts its open descendants: Child, plus Grandchild shown through the open Child,
        // plus Second, which gives 3.
        assertEquals(3, back.getNumber("Count").getInt());
        // Child's own Count is 1, for Grandchild.
        assertEquals(1, ((PDFBookmark)back.getBookmarks().get(0)).getNumber("Count").getInt());
    }

    // Bookmarks added, moved and removed below the top change the Counts up the open chain, so the
    // Outlines Count stays the number of items shown
    @Test
    void outlineCountsCarryUpTheTree() throws IOException {
        PDF pdf = newPDF();
        // Only Chapter 1 is open, so the top level shows Chapter 1, Section 1.1, Section 1.2 and
        // Chapter 2, four items in all; the closed children of Section 1.1 and Chapter 2 are
        // hidden.
        PDFBookmark chapter1 = new PDFBookmark("Chapter 1", PDFAction.named("NextPage"), true);
        PDFBookmark section11 = new PDFBookmark("Section 1.1", PDFAction.named("NextPage"));
        section11.getBookmarks().add(new PDFBookmark("Section 1.1.1", PDFAction.named("NextPage")));
        chapter1.getBookmarks().add(section11);
        chapter1.getBookmarks().add(new PDFBookmark("Section 1.2", PDFAction.named("NextPage")));
        PDFBookmark chapter2 = new PDFBookmark("Chapter 2", PDFAction.named("NextPage"));
        chapter2.getBookmarks().add(new PDFBookmark("Section 2.1", PDFAction.named("NextPage")));
        chapter2.getBookmarks().add(new PDFBookmark("Section 2.2", PDFAction.named("NextPage")));
        pdf.getBookmarks().add(chapter1);
        pdf.getBookmarks().add(chapter2);

        PDF back = reopen(pdf);
        List top = back.getBookmarks();
        List chapter = ((PDFBookmark)top.get(0)).getBookmarks();
        // Removing Section 1.2 hides one item, dropping the count from 4 to 3.
        chapter.remove(chapter.get(1));
        // Section 2.1 moves from the closed Chapter 2 to the top level, where it shows, bringing
        // the count back to 4.
        top.add(((PDFBookmark)top.get(1)).getBookmarks().get(0));
        assertEquals(4, back.getDictionary("Root").getDictionary("Outlines").getNumber("Count").getInt());
        // Section 1.3 under the open Chapter 1 brings the count to 5.
        chapter.add(new PDFBookmark("Section 1.3", PDFAction.named("NextPage")));
        assertEquals(5, back.getDictionary("Root").getDictionary("Outlines").getNumber("Count").getInt());
        // Appendix raises the count to 6, and closing Chapter 1, now at index 1, hides Section 1.1
        // and Section 1.3, giving 4.
        top.add(0, new PDFBookmark("Appendix", PDFAction.named("NextPage")));
        ((PDFBookmark)top.get(1)).setOpen(false);
        assertEquals(4, reopen(back).getDictionary("Root").getDictionary("Outlines").getNumber("Count").getInt());
    }

    // Child bookmarks replaced, inserted and removed through the list iterator, then cleared: the
    // Outlines Count drops by the entries the cleared list showed
    @Test
    void outlineIteratorEditsAndClear() throws IOException {
        PDF pdf = newPDF();
        PDFBookmark top = new PDFBookmark("Top", PDFAction.named("NextPage"), true);
        pdf.getBookmarks().add(top);
        List kids = top.getBookmarks();
        // Top is open with A, B and C under it, so the Outlines Count starts at 1 + 3 = 4.
        for (String name : new String[] { "A", "B", "C" })
            kids.add(new PDFBookmark(name, PDFAction.named("NextPage")));
        java.util.ListIterator it = kids.listIterator();
        // The iterator edits give A2, X, B, C; then B is returned again by previous and removed,
        // leaving A2, X, C, which with Top is still 4.
        it.next();
        it.set(new PDFBookmark("A2", PDFAction.named("NextPage")));
        it.add(new PDFBookmark("X", PDFAction.named("NextPage")));
        assertEquals("B", ((PDFBookmark)it.next()).getName());
        it.previous();
        it.remove();
        assertEquals("C", ((PDFBookmark)it.next()).getName());
        assertFalse(it.hasNext());
        assertEquals("A2", ((PDFBookmark)kids.get(0)).getName());
        assertEquals(4, pdf.getDictionary("Root").getDictionary("Outlines").getNumber("Count").getInt());
        kids.clear();
        // Clearing the three children leaves only Top, so the Count drops to 1.
        assertEquals(1, reopen(pdf).getDictionary("Root").getDictionary("Outlines").getNumber("Count").getInt());
    }

    @Test
    void embeddedFilesRoundTrip() throws IOException {
        PDF pdf = newPDF();
        // "data" is 4 bytes in UTF-8, which is the size read back below.
        EmbeddedFile file = new EmbeddedFile(new ByteArrayInputStream("data".getBytes("UTF-8")), "a.txt");
        file.setDescription("text");
        // The embedded files map is fetched with true here when writing, and with false when
        // reading the saved copy.
        pdf.getEmbeddedFiles(true).put("a.txt", file);
        AnnotationFile annot = new AnnotationFile();
        annot.setRectangle(10, 10, 30, 30);
        annot.setFile(new EmbeddedFile(new ByteArrayInputStream(new byte[] {1, 2}), "b.bin"));
        ((PDFPage)pdf.getPages().get(0)).getAnnotations().add(annot);

        EmbeddedFile back = (EmbeddedFile)reopen(pdf).getEmbeddedFiles(false).get("a.txt");
        assertEquals("text", back.getDescription());
        assertEquals(4, back.getSize());
    }

    // A file specification naming an outside file has no EF stream, so no checksum to fail
    @Test
    void fileSpecWithoutEmbeddedStreamIsValid() throws IOException {
        PDF pdf = newPDF();
        AnnotationRichMedia media = new AnnotationRichMedia();
        media.setRectangle(50, 500, 250, 700);
        EmbeddedFile file = new EmbeddedFile(new ByteArrayInputStream(new byte[] {1}), "clip.mp4");
        // Removing EF leaves a file specification that only names clip.mp4.
        file.remove("EF");
        media.setEmbeddedFile(file, "Video", "PO", "PC");
        ((PDFPage)pdf.getPages().get(0)).getAnnotations().add(media);

        PDFAnnotation back = (PDFAnnotation)((PDFPage)reopen(pdf).getPages().get(0)).getAnnotations().get(0);
        PDFArray assets = back.getDictionary("RichMediaContent").getDictionary("Assets").getArray("Names");
        // A file specification with no EF stream must report itself as valid.
        assertTrue(new EmbeddedFile(assets.getDictionary(1)).isValid());
    }

    // A loaded file attachment without the optional Name entry is recoloured and saved again
    @Test
    void fileAttachmentWithoutNameIsRecoloured() throws IOException {
        PDF pdf = newPDF();
        AnnotationFile annot = new AnnotationFile();
        annot.setRectangle(10, 10, 30, 30);
        annot.setFile(new EmbeddedFile(new ByteArrayInputStream(new byte[] {1}), "b.bin"));
        // The Name entry is removed before saving, so the reloaded annotation has none when it is
        // recoloured.
        annot.remove("Name");
        ((PDFPage)pdf.getPages().get(0)).getAnnotations().add(annot);
        PDF back = reopen(pdf);
        ((PDFAnnotation)back.getPage(0).getAnnotations().get(0)).setColor(java.awt.Color.blue);
        // The colour set on the loaded copy must survive another round trip.
        assertEquals(java.awt.Color.blue, ((PDFAnnotation)reopen(back).getPage(0).getAnnotations().get(0)).getColor());
    }

    @Test
    void javaScriptRunsFieldEventsAndReportsErrors() throws IOException {
        PDF pdf = newPDF();
        FormText f = new FormText((PDFPage)pdf.getPages().get(0), 10, 10, 100, 30);
        pdf.getForm().addElement("n", f);
        f.setValue("1234.5");
        f.setAction(Event.FORMAT, PDFAction.formJavaScript("AFNumber_Format(2,0,0,0,'',true)"));
        // The format action has not run at save time, so the raw value is what gets stored.
        assertEquals("1234.5", reopen(pdf).getForm().getElement("n").getValue(), "saved before any event ran");
        final List<Throwable> reported = new ArrayList<Throwable>();
        // Overriding reportThrowable collects each error the engine reports, so the test can count
        // them.
        JSCoreMethods core = new JSCoreMethods() {
            public void reportThrowable(Throwable t) { reported.add(t); }
        };
        JSEngine engine = new JSEngine(core);
        JSEvent format = JSEvent.createFieldFormat(f.getAnnotation(0), 0, true);
        engine.runEvent(format);
        // AFNumber_Format with 2 decimals turns 1234.5 into "1,234.50", with a comma grouping the
        // thousands.
        assertEquals("1,234.50", format.getValue());
        assertTrue(reported.isEmpty());

        // Script that cannot be parsed is reported to the handler rather than thrown.
        engine.runEvent(JSEvent.createBatchExec(pdf, "this is not javascript ("));
        assertFalse(reported.isEmpty(), "script error goes to the handler");
        reported.clear();
        engine.runEvent(JSEvent.createBatchExec(pdf, "new java.lang.StringBuilder('a');"));
        engine.runEvent(JSEvent.createBatchExec(pdf, "__pdf.getClass().getName();"));
        // Both scripts that reach for Java classes are refused, so exactly two reports are
        // expected.
        assertEquals(2, reported.size(), "document scripts reach no Java class");
    }

    @Test
    void fieldTypeInheritedFromParentField() throws IOException {
        // A hand-built file in which widget 5 has no FT of its own but Parent 4 gives Tx and the
        // name person, so the field is found as person.name with the text type.
        String[] objs = { "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] >> >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Annots [5 0 R] >>",
            "<< /FT /Tx /T (person) /Kids [5 0 R] >>",
            "<< /Type /Annot /Subtype /Widget /T (name) /Parent 4 0 R /P 3 0 R /Rect [10 10 150 30] /V (Ada) >>" };
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        // The xref starts with six entries from object 0, and entry 0 is the free head of the
        // list.
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            // Each offset is taken before its object is appended, as 10 zero-padded digits so that
            // every xref line has the same fixed width.
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        // start is the byte offset of the xref keyword, and startxref points to it.
        int start = b.length();
        b.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        PDF pdf = new PDF(new PDFReader(new ByteArrayInputStream(b.toString().getBytes("ISO-8859-1"))));
        FormText name = (FormText)pdf.getForm().getElement("person.name");
        assertEquals("Ada", name.getValue());
        name.setValue("Grace");
        assertEquals("Grace", reopen(pdf).getForm().getElement("person.name").getValue());
    }

    @Test
    void refusedChoiceIndicesLeaveTheSelection() throws IOException {
        PDF pdf = newPDF();
        FormChoice list = new FormChoice(FormChoice.TYPE_SCROLLABLE, (PDFPage)pdf.getPages().get(0), 10, 10, 100, 60);
        pdf.getForm().addElement("list", list);
        list.getOptions().put("a", "a");
        list.getOptions().put("b", "b");
        // Index 1 selects b; index 2 lies past the two options and -1 is negative, so both are
        // refused.
        list.setSelectedIndices(new int[] {1});
        assertThrows(IllegalArgumentException.class, () -> list.setSelectedIndices(new int[] {2}));
        assertThrows(IllegalArgumentException.class, () -> list.setSelectedIndices(new int[] {-1}));
        // The refused calls leave the selection at index 1, and it survives a round trip.
        assertArrayEquals(new int[] {1}, ((FormChoice)reopen(pdf).getForm().getElement("list")).getSelectedIndices());
    }

    @Test
    void keystrokeScriptSeesTheTypedChange() {
        PDF pdf = newPDF();
        FormText f = new FormText((PDFPage)pdf.getPages().get(0), 10, 10, 100, 30);
        pdf.getForm().addElement("n", f);
        f.setAction(Event.KEYPRESS, PDFAction.formJavaScript("AFNumber_Keystroke(2,0,0,0,'',true)"));
        JSEngine engine = new JSEngine(new JSCoreMethods());
        WidgetAnnotation w = f.getAnnotation(0);
        // runEvent returns the script's verdict: the number keystroke script refuses the letter x
        // and accepts the digit 3.
        assertFalse(engine.runEvent(JSEvent.createFieldKeystroke(w, 0, "x", "", false, true, false, 2, 2, false, "12", false)));
        assertTrue(engine.runEvent(JSEvent.createFieldKeystroke(w, 0, "3", "", false, true, false, 2, 2, false, "12", false)));
    }

    // Form fields and scripts on plain input

    @Test
    void choiceWithEmptyValueArray() {
        PDF pdf = newPDF();
        FormChoice list = new FormChoice(FormChoice.TYPE_MULTISCROLLABLE, (PDFPage)pdf.getPages().get(0), 10, 10, 100, 60);
        pdf.getForm().addElement("list", list);
        // V is replaced by an empty array, and the field value then reads as an empty string.
        list.put("V", new PDFArray(0));
        assertEquals("", list.getValue());
    }

    @Test
    void combsCanBeTurnedOff() {
        PDF pdf = newPDF();
        FormText f = new FormText((PDFPage)pdf.getPages().get(0), 10, 10, 100, 30);
        pdf.getForm().addElement("f", f);
        // The field is set to 5 combs and then to 0, and must read back 0.
        f.setMaxLength(5);
        f.setNumberOfCombs(5);
        f.setNumberOfCombs(0);
        assertEquals(0, f.getNumberOfCombs());
    }

    @Test
    void optionRemovedByKeyIsThatOption() {
        PDF pdf = newPDF();
        FormChoice list = new FormChoice(FormChoice.TYPE_SCROLLABLE, (PDFPage)pdf.getPages().get(0), 10, 10, 100, 60);
        pdf.getForm().addElement("list", list);
        list.getOptions().put("a", "a");
        list.getOptions().put("b", "b");
        // Removing by key a must leave only b, in order.
        list.getOptions().remove("a");
        assertEquals("[b]", list.getOptions().keySet().toString());
    }

    @Test
    void zipPlusFourAndSocialSecurityFormats() {
        PDF pdf = newPDF();
        FormText f = new FormText((PDFPage)pdf.getPages().get(0), 10, 10, 100, 30);
        pdf.getForm().addElement("f", f);
        // The nine digits are formatted with AFSpecial_Format: style 1 gives ZIP+4 as 12345-6789,
        // and style 3 gives a social security number as 123-45-6789.
        f.setValue("123456789");
        JSEvent zip = JSEvent.createFieldFormat(f.getAnnotation(0), 0, true);
        new JSCoreMethods().AFSpecial_Format(zip, 1);
        assertEquals("12345-6789", zip.getValue());
        JSEvent ssn = JSEvent.createFieldFormat(f.getAnnotation(0), 0, true);
        new JSCoreMethods().AFSpecial_Format(ssn, 3);
        assertEquals("123-45-6789", ssn.getValue());
    }

    @Test
    void rhinoDocumentScriptsUseTheFormButNoJavaClasses() {
        PDF pdf = newPDF();
        FormText f = new FormText((PDFPage)pdf.getPages().get(0), 10, 10, 100, 30);
        pdf.getForm().addElement("n", f);
        final List<Throwable> reported = new ArrayList<Throwable>();
        RhinoScriptEngine rhino = new RhinoScriptEngine();
        rhino.setMethods(new JSCoreMethods() {
            public void reportThrowable(Throwable t) { reported.add(t); }
        });
        // The object from getTarget stands for the document in execute, so getField in the script
        // finds field n.
        Object doc = rhino.getTarget(pdf);
        JSEvent key = JSEvent.createFieldKeystroke(f.getAnnotation(0), 0, "3", "", false, true, false, 2, 2, false, "12", false);
        // The keystroke check passes, and the event's value plus its change "3" gives the field
        // value 123.
        rhino.execute(doc, key, "AFNumber_Keystroke(2,0,0,0,'',true); getField('n').value = event.value + event.change;");
        assertTrue(key.getRc());
        assertEquals("123", f.getValue());
        assertTrue(reported.isEmpty(), reported.toString());

        // A batch event with a null script is still used to run each piece of script below.
        JSEvent batch = JSEvent.createBatchExec(pdf, null);
        rhino.execute(doc, batch, "event.value = String(new java.lang.StringBuilder('a').append('b'));");
        // Reaching a java package is reported once, and calling getClass reports a second time.
        assertEquals(1, reported.size(), "java package refused");
        rhino.execute(doc, batch, "event.value = String(__pdf.getClass().getName());");
        assertEquals(2, reported.size(), "java.lang.Class refused");
        // The class name must not reach the event value.
        assertNotEquals("org.galteza.pdf2.PDF", batch.getValue());
    }

    @Test
    void externalScriptRunsWithoutDocument() {
        // An external script event with no document still runs and returns true.
        assertTrue(new JSEngine(new JSCoreMethods()).runEvent(JSEvent.createExternalExec("var x = 1;")));
    }
}
