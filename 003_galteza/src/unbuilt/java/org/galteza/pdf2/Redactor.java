package org.galteza.pdf2;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>A Redactor for {@link PDF} instances.</p>
 * <p>To redact content, create a <tt>Redactor</tt>, add a set of areas with
 * {@link #addArea} or structured elements with {@link #addStructuredElementByID},
 * then call {@link #redact}.</p>
 * <p>Annotations on the redacted pages are not redacted; {@link #findAnnotations}
 * returns those that intersect an area to be redacted.</p>
 */

public class Redactor {

    /**
     * Redact any text.
     * @see #setRedactionMode
     */
    public static final int REDACT_TEXT = 1;    

    /**
     * Redact any vector paths.
     * @see #setRedactionMode
     */
    public static final int REDACT_VECTOR = 2;    

    /**
     * Redact images.
     * @see #setRedactionMode
     */
    public static final int REDACT_BITMAP = 4;

    /**
     * Redact vector graphics and bitmaps. Equivalent to <tt>REDACT_VECTOR | REDACT_BITMAP</tt>
     * @see #setRedactionMode
     */
    public static final int REDACT_GRAPHICS = 6;

    /**
     * Redact vector graphics, bitmaps and text. Equivalent to <tt>REDACT_TEXT | REDACT_VECTOR | REDACT_BITMAP</tt>
     * @see #setRedactionMode
     */
    public static final int REDACT_ALL = 7;

    /**
     * Text, vector paths and bitmaps are all redacted unless setRedactionMode is called.
     */
    private int redactionMode = REDACT_ALL;
    private Map<PDFPage,Area> redactedAreas;
    private Paint redactionColor;
    private PDF pdf;
    private Map<PDFPage,Collection<String>> structuredIdsByPage;
    private NumberTree structParentTree;
    private List<PDFAnnotation> overlappingAnnotations;

    /**
     * Create a new Redactor
     */
    public Redactor() {
        // Insertion order is kept, so redact visits pages in the order they were first added.
        redactedAreas = new LinkedHashMap<PDFPage,Area>();
        structuredIdsByPage = new LinkedHashMap<PDFPage,Collection<String>>();
    }

    /**
     * Get the redaction mode
     * @see #setRedactionMode
     */
    public int getRedactionMode() {
        return redactionMode;
    }

    /**
     * Set the redaction mode, a bitwise-or combination
     * of one or more of {@link #REDACT_TEXT}, {@link #REDACT_VECTOR} 
     * and {@link #REDACT_BITMAP}. The default redaction mode is
     * {@link #REDACT_ALL}, which redacts text, vector graphics, and bitmaps.
     */
    public void setRedactionMode(final int mode) {
        // A mode is rejected only when it has none of the three bits set. For example 8 throws,
        // but 9 is accepted and stored unchanged.
        if ((mode & (REDACT_TEXT | REDACT_VECTOR | REDACT_BITMAP)) == 0)
            throw new IllegalArgumentException("Mode "+mode+" is not a valid redaction mode");
        redactionMode = mode;
    }

    /**
     * Add a specific area of the given {@link PDFPage} to be redacted.
     */
    public synchronized void addArea(PDFPage page, Area area) {
        if (page == null || area == null)
            throw new NullPointerException();
        // The first page added fixes the PDF. Later pages must be from that same instance,
        // compared by identity, not equality.
        if (pdf == null)
            pdf = page.getPDF();
        else if (pdf != page.getPDF()) {
            throw(new IllegalArgumentException("Page belongs to a different PDF"));
        }
        // Stored areas are in offset page space. A copy of the caller's Area is stored, and later
        // calls for the same page add into that copy.
        AffineTransform at = page.getOffsetTransform();
        if (!at.isIdentity())
            area = new Area(at.createTransformedShape(area));
        // Several areas on one page are merged into a single union.
        Area oarea = redactedAreas.get(page);
        if (oarea == null)
            redactedAreas.put(page, new Area(area));
        else
            oarea.add(area);
        overlappingAnnotations = null;
    }

    /**
     * Add a structured element to be redacted. All objects associated with the
     * structured element with that ID will be redacted.
     */
    public synchronized void addStructuredElementByID(PDFPage page, String id) {
        if (page == null || id == null)
            throw new NullPointerException();
        if (pdf == null)
            pdf = page.getPDF();
        else if (pdf != page.getPDF()) {
            throw(new IllegalArgumentException("Page belongs to a different PDF"));
        }
        Collection<String> ids = structuredIdsByPage.get(page);
        if (ids == null) 
            structuredIdsByPage.put(page, ids = new HashSet<String>());
        // Duplicate IDs for a page are stored once.
        ids.add(id);
    }

    /**
     * Set the color the areas will be set to when redacted.
     * The default is null.
     */
    public void setRedactionColor(Paint paint) {
        this.redactionColor = paint;
    }

    /**
     * Check the document can be redacted: it must not be signed, have an XFA form
     * or be set to store multiple revisions. Also removes any usage rights.
     */
    private void prepareForRedaction(PDF pdf) {
        Map<String,FormElement> elements = pdf.getForm().getElements();
        for (Map.Entry<String,FormElement> ee : elements.entrySet()) {
            FormElement fe = ee.getValue();
            // Any signature field whose state is 0 blocks redaction of the whole document.
            if (fe instanceof FormSignature && ((FormSignature)fe).getState() == 0)
                throw new IllegalStateException("Can't redact a digitally signed document");
        }
        if (pdf.getForm().isXFA())
            throw(new IllegalStateException("Can't redact a PDF with an XFA Form"));
        OutputProfile op = pdf.getBasicOutputProfile();
        if (op.isRequired(OutputProfile.Feature.MultipleRevisions))
            throw(new IllegalStateException("Can't redact a PDF set to store multiple revisions"));
        // Remove any UR or UR3 usage rights from the Perms dictionary in the document Catalog
        TypedDictionary perms = pdf.getDictionary("Root").getDictionary("Perms");
        if (perms != null) {
            perms.remove("UR");
            perms.remove("UR3");
        }
        op.enable(OutputProfile.Feature.ReaderExtensions);
        // The result is cached until another area is added.
        findAnnotations(); // Do this now, before the pages are rewritten
        TypedDictionary stRoot = pdf.getDictionary("Root").getDictionary("StructTreeRoot");
        // The ParentTree is read once and shared by every page's processor. It stays null when
        // there is no structure tree.
        if (stRoot != null)
            structParentTree = NumberTree.forDictionary(stRoot.getDictionary("ParentTree"));
    }

    /**
     * Perform the redaction. Each {@link PDFPage} added with {@link #addArea} is flushed
     * to bytes, then simply overwritten by a new content stream with the relevant content
     * redacted. Annotations belonging to the page are not touched, so if they overlap the
     * redacted area you should redact or flatten them first.
     */
    public synchronized void redact() throws IOException {
        // pdf is null only when nothing was added. Then both maps are empty and the loop below
        // does nothing.
        Object lock = this.pdf != null ? this.pdf : this;

        // Ensure no-one else is doing things to the PDF while we alter it
        synchronized(lock) {

            // Check the document can be redacted
            if (this.pdf != null)
                prepareForRedaction(this.pdf);

            // Rewrite each page by redacting any content underneath the rectangle.
            ContentStreamWriter csw = new ContentStreamWriter(new ByteArrayOutput());
            // One parser and writer are reused for every page.
            ContentParser csp = new ContentParser(csw);
            Set<PDFPage> pages = new LinkedHashSet<PDFPage>();
            pages.addAll(redactedAreas.keySet());
            // A page may have areas, IDs or both. The set makes sure each page is rewritten only
            // once.
            pages.addAll(structuredIdsByPage.keySet());
            for (PDFPage page : pages) {
                // Either of these may be null when the page appears in only one map.
                Area area = redactedAreas.get(page);
                Collection<String> ids = structuredIdsByPage.get(page);
                synchronized(page) {
                    // The parser must read the page's serialised bytes. The second flush then
                    // stores what the processor wrote.
                    page.flush(); // reset contents to bytes
                    if (page.getAnnotations().size() > 0)
                        PDF.LOGGER.warning("RN1", "Page has annotations that will not be redacted. Ensure that all annotations are flattened if you want to redact them.", page.getLoggingContext());
                    RedactionProcessor rp = new RedactionProcessor(page, structParentTree);
                    rp.setRedactionColor(redactionColor);
                    rp.setArea(area);
                    rp.setStructuredIds(ids);
                    rp.setMode(redactionMode);
                    csp.addProcessor(rp);
                    csp.parsePage(page, new AffineTransform()); // triggers rp, which rewrites some of the content
                    // The processor is removed before the next page so it never acts on content
                    // from another page.
                    csp.removeProcessor(rp);
                    page.flush(); // set contents
                }
            }
        }
    }

    /**
     * Contract each area, given as eight values per quadrilateral, by the given offset.
     * @param areas where to place the redaction marks, not including {@link PDFPage#getOffsetTransform() page offsets}
     * @param offset the offset to contract each area by
     */
    public static void contractAreaAlongBaseline(float[] areas, float offset) {
        // Each quad is p0(0,1) p1(2,3) p2(4,5) p3(6,7), so the array length should be a multiple
        // of 8; a trailing partial group indexes past the end. p0 and p1 move toward p3, and p2
        // and p3 move back by the same vector. For example p0=(0,0), p1=(10,0), p3=(0,2) with
        // offset 0.1: the ratio is 2/10=0.2, so dy=2*0.1/0.2=1. The bottom edge moves up by 1, the
        // top edge down by 1, and the height becomes 0.
        for (int i=0;i<areas.length;i+=8) {
            double dx = areas[i+2]-areas[i+0];
            double dy = areas[i+3]-areas[i+1];
            double xstart = Math.sqrt(dx*dx+dy*dy);
            dx = areas[i+6]-areas[i+0];
            dy = areas[i+7]-areas[i+1];
            // A zero-length p0-p1 or p0-p3 edge makes this ratio infinite or zero, and the
            // coordinates become NaN.
            xstart = Math.sqrt(dx*dx+dy*dy) / xstart;
            dx *= (offset/xstart); 
            dy *= (offset/xstart); 
            areas[i+0] += dx;
            areas[i+1] += dy;
            areas[i+2] += dx;
            areas[i+3] += dy;
            areas[i+4] -= dx;
            areas[i+5] -= dy;
            areas[i+6] -= dx;
            areas[i+7] -= dy;
        }
    }

    /**
     * Find all the annotations that intersect with an Area to be redacted.
     * @return a List of PDFAnnotations that may be redacted
     */
    public List<PDFAnnotation> findAnnotations() {
        List<PDFAnnotation> annots = overlappingAnnotations;
        if (annots == null) {
            annots = new ArrayList<PDFAnnotation>();
            for (Map.Entry<PDFPage,Area> ee : redactedAreas.entrySet()) {
                PDFPage page = ee.getKey();
                Area area = ee.getValue();
                List<PDFAnnotation> pannots = page.getAnnotations();
                for (int i=0;i<pannots.size();i++) {
                    PDFAnnotation pa  = pannots.get(i);
                    float[] rect = pa.getRectangle();
                    // Rectangle corners may come in either order, so they are normalised to x, y,
                    // width and height.
                    if (area.intersects(Math.min(rect[0],rect[2]),Math.min(rect[1],rect[3]),Math.abs(rect[2]-rect[0]),Math.abs(rect[3]-rect[1]))) {
                        annots.add(pa);
                    }
                }
            }
            overlappingAnnotations = annots;
        }
        return annots;
    }
}
