package org.galteza.pdf2;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Redact a PDF.
 * <p>Areas to redact are added page by page with {@link #addArea}. All pages must belong
 * to the same {@link PDF}. Once all areas have been added, call {@link #redact()} to
 * complete the process. Areas can be added in any order and any number can be added.
 * They will be removed from this object when the redaction is completed.
 * <p>Annotations are not redacted; use {@link #findAnnotations} to list the ones that
 * intersect the redacted areas.
 * <p>Redacting may throw an {@link IllegalStateException} if:
 * <ol>
 * <li>&nbsp;The PDF is signed with any digital signature
 * <li>&nbsp;The PDF has a Form with use of XFA
 * <li>&nbsp;The PDF's output profile requires multiple revisions to be stored
 * </ol>
 */
public class Redactor {
    
    /**
     * Insertion order is kept, so pages are redacted and annotations listed in the order their
     * first area was added. Every key belongs to the same PDF.
     */
    private Map<PDFPage,Area> areas;
    private Paint redactionColor;
    private List<PDFAnnotation> annotationCache;

    /**
     * Create a new Redactor
     */
    public Redactor() {
        areas = new LinkedHashMap<PDFPage,Area>();
    }

    /**
     * Add an area to the Redactor.
     * 
     * @param page
     *   the PDFPage involved
     * @param area
     *   an {@link java.awt.geom.Area} to redact. If the page has a non-identity
     *   transform, the area will be transformed accordingly.
     * @throws IllegalArgumentException
     *   if the page belongs to a different PDF than the pages already added, or
     *   the area lies outside the page
     */
    public synchronized void addArea(PDFPage page, Area area) {
        // Only the first page needs checking. Every earlier add enforced the same rule, so all
        // keys already share one PDF.
        if (!areas.isEmpty()) {
            PDFPage page1 = areas.keySet().iterator().next();
            if (page1.getPDF()!=page.getPDF())
                throw new IllegalArgumentException("Page belongs to a different PDF");
        }
        // Areas are stored in the page's raw coordinate space. This is why redact() can parse each
        // page with an identity transform.
        float[] m = new float[6];
        page.getInverseTransform().getMatrix(m);
        AffineTransform at = new AffineTransform(m);
        if (!at.isIdentity())
            area = new Area(at.createTransformedShape(area));
        float[] box = page.getBox("MediaBox");
        if (box != null && !area.intersects(Math.min(box[0], box[2]), Math.min(box[1], box[3]), Math.abs(box[2]-box[0]), Math.abs(box[3]-box[1])))
            throw new IllegalArgumentException("Area is outside the page");
        // A copy of the first area is stored, so later adds for the same page modify only that
        // copy and never the caller's object.
        Area area1 = areas.get(page);
        if (area1==null)
            areas.put(page, new Area(area));
        else
            area1.add(area);
        annotationCache = null;
    }

    /**
     * Set the color used to fill the redacted areas.
     */
    public void setRedactionColor(Paint paint) {
        redactionColor = paint;
    }

    private void prepareDocument(PDF pdf) {
        for (Map.Entry<String,FormElement> e : ((Map<String,FormElement>)pdf.getForm().getElements()).entrySet()) {
            FormElement fe = e.getValue();
            if (fe instanceof FormSignature && ((FormSignature)fe).getState()==0)
                throw new IllegalStateException("Can't redact a digitally signed document");
        }
        if (pdf.getForm().hasXFA())
            throw new IllegalStateException("Can't redact a PDF with an XFA Form");
        OutputProfile profile = pdf.getBasicOutputProfile();
        if (profile.isRequired(OutputProfile.Feature.MultipleRevisions))
            throw new IllegalStateException("Can't redact a PDF set to store multiple revisions");
        // Usage rights would be invalidated by the redaction, so remove them
        PDFDictionary perms = pdf.getDictionary("Root").getDictionary("Perms");
        if (perms!=null) {
            perms.remove("UR");
            perms.remove("UR3");
        }
        profile.clear(OutputProfile.Feature.ReaderExtensions);
        // The annotation list is built and cached here, before the loop in redact() empties the
        // map. A call after redact() still returns the pages that were processed.
        findAnnotations();
    }
    
    /**
     * Redact all the areas added to this Redactor. Each page is flushed before and
     * after it is processed, and the areas are removed once redacted.
     * 
     * @throws IOException
     *   if an error occurs accessing the PDF
     */
    public synchronized void redact() throws IOException {
        // With no areas there is no PDF to lock or check. The lock falls back to this object and
        // the loop below does nothing.
        Object o = this;
        if (!areas.isEmpty()) {
            o = areas.keySet().iterator().next().getPDF();
        }
        synchronized(o) {
            if (o instanceof PDF)
                prepareDocument((PDF)o);
            for (Iterator<Map.Entry<PDFPage,Area>> i = areas.entrySet().iterator();i.hasNext();) {
                Map.Entry<PDFPage,Area> e = i.next();
                PDFPage page = e.getKey();
                Area area = e.getValue();
                // The page is locked and flushed on both sides of the rewrite. Each page is
                // handled by its own processor.
                synchronized(page) {
                    page.flush();
                    if (page.getAnnotations().size()>0) {
                        PDF.logger.warning("RN1", "Page has annotations that will not be redacted. Ensure that all annotations are flattened if you want to redact them.");
                    }
                    RedactionProcessor cp = new RedactionProcessor(page);
                    cp.setColor(redactionColor);
                    cp.setArea(area);
                    cp.process();
                    page.flush();
                }
                // Each entry is removed only after its page is done. If an IOException stops the
                // loop, the remaining pages stay queued and a later call continues with them.
                i.remove();
            }
        }
    }

    /**
     * Utility function to expand or contract a redaction area based on the given baseline of the
     * text it's attempting to redact. Each corner is moved along the direction from the first
     * to the fourth corner, scaled relative to the length of the baseline.
     * @param area
     *    a set of coordinates in the form {x1,y1,x2,y2,x3,y3,x4,y4}. The shape is assumed
     *    to specify 4 corners of a rectangle, with the first two points on the baseline. Any
     *    number of groups of 4 coordinates can be specified.
     * @param contractBy
     *    positive to contract the area by this distance, negative to expand it.
     */
    public static void contractAreaAlongBaseline(float[] area, float contractBy) {
        // The array length must be a multiple of 8, or the last partial group throws
        // ArrayIndexOutOfBoundsException.
        for (int i=0;i<area.length;i+=8) {
            // Work out length of baseline segment
            double a = area[i+2] - area[i+0];
            double b = area[i+3] - area[i+1];
            double l1 = Math.sqrt(a*a + b*b);

            // Work out ratio of height to baseline length
            a = area[i+6] - area[i+0];
            b = area[i+7] - area[i+1];
            double l2 = Math.sqrt(a*a + b*b);
            // The offset below is the corner1-to-corner4 vector times contractBy*l1/l2, so every
            // corner moves contractBy*l1. With baseline (0,0)-(10,0), height 5 and contractBy 0.1,
            // the bottom moves up 1 and the top moves down 1, leaving height 3. A zero-length
            // baseline with non-zero height leaves the corners unmoved.
            double r = l2/l1;

            a *= contractBy/r;
            b *= contractBy/r;
            area[i+0] += a;
            area[i+1] += b;
            area[i+2] += a;
            area[i+3] += b;
            // Corners 3 and 4 move the opposite way, so both long edges close in towards the
            // middle.
            area[i+4] -= a;
            area[i+5] -= b;
            area[i+6] -= a;
            area[i+7] -= b;
        }
    }
    
    /**
     * Find all the {@link PDFAnnotation}s on all the pages that will be redacted. These
     * annotations will <b>not</b> be redacted by this Redactor.
     * <p>This will check which annotation Rectangles intersect with the specified area, not
     * whether any of the annotation's graphics actually will be redacted by the areas.
     * The result is cached until another area is added.
     *
     * @return a List of annotations which may have parts redacted by this redactor
     */
    public List<PDFAnnotation> findAnnotations() {
        if (annotationCache==null) {
            List<PDFAnnotation> list = new ArrayList<PDFAnnotation>();
            for (Map.Entry<PDFPage,Area> e : areas.entrySet()) {
                PDFPage page = e.getKey();
                Area area = e.getValue();
                List<PDFAnnotation> a = page.getAnnotations();
                for (int i=0;i<a.size();i++) {
                    PDFAnnotation ann = a.get(i);
                    float[] rect = ann.getRectangle();
                    // The annotation rectangle's corners may come in either order, so they are
                    // normalised first. For example, {100,50,20,10} becomes x=20, y=10, w=80,
                    // h=40.
                    if (area.intersects(Math.min(rect[0], rect[2]), Math.min(rect[1], rect[3]), Math.abs(rect[2]-rect[0]), Math.abs(rect[3]-rect[1]))) {
                        list.add(ann);
                    }
                }
            }
            annotationCache = list;
        }
        return annotationCache;
    }

}
