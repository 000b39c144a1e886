package org.galteza.pdf2;

import java.awt.Color;

import org.galteza.util.SimpleAffineTransform;

/**
 * A Link to a URI or another area of the document.
 * This is an extension of {@link PDFAnnotation}
 *
 * <p>The link's border, if not switched off, is determined by the line style.
 * The weighting will be the line weighting and the colour will be the line
 * colour, while the border and highlight type depend on the form style.
 * The <i>dash pattern</i> is taken from <tt>PDFStyle.getLineDashPattern()</tt></p>
 */
public final class AnnotationLink extends PDFAnnotation {

    private float offsetX;
    private float offsetY;
    private LayoutBox.Box layoutBox;

    AnnotationLink(PDFDictionary dict) {
        super(dict);
    }

    /**
     * Create a new Link annotation
     */
    public AnnotationLink() {
        super("Link");
        // A new link has no border, which is an all-zero Border array.
        setStyle(null);
        setPrintable(false);
    }

    /**
     * Set the action associated with clicking this link.
     * @param action the action, or null
     */
    public void setAction(PDFAction action) {
        // Setting or clearing the action always drops Dest, so getAction never returns an older
        // destination in place of a newer action.
        if (action == null) {
            remove2("A");
        } else {
            put2("A", action);
            // Output profile features are only recorded when the link is already on a page.
            if (getPage() != null) {
                OutputProfile op = getPage().getOutputProfile();
                op.markSet(OutputProfile.Feature.Actions);
                action.addRequiredFeatures(op);
            }
        }
        remove2("Dest");
    }

    /**
     * Get the action associated with the link, or <code>null</code> if
     * none has been set.
     * @return the action, or <code>null</code>
     */
    public PDFAction getAction() {
        PDFAction ret = getAction2("A");
        if (ret == null) {
            ret = getAction2("Dest");
        }
        return ret;
    }
    
    /**
     * Only the box and offset are stored here. The rectangle is worked out on the first
     * getRectangle call.
     */
    void setLayoutBox(LayoutBox.Box box, float offsetx, float offsety) {
        layoutBox = box;
        offsetX = offsetx;
        offsetY = offsety;
    }

    /**
     * Get the rectangle associated with this link. If the link was placed
     * from a layout box, the rectangle is computed from that box first.
     * @return an array of four floats indicating the click region, in the
     *  format [x1,y1,x2,y2]
     */
    public float[] getRectangle() {
        if (layoutBox != null) {
            LayoutBox.Box box = layoutBox;
            // The box is cleared first, so the rectangle is computed only once. A later
            // setRectangle is not overwritten by the box.
            layoutBox = null;
            setRectangle(offsetX + box.getLeft(), offsetY + box.getTop(), offsetX + box.getRight(), offsetY + box.getBottom());
        }
        return super.getRectangle();
    }

    /**
     * Set the style of link (or <code>null</code> to indicate that there
     * should be no border)
     */
    public void setStyle(PDFStyle sty) {
        // A null style, a missing line colour or an invisible line colour all mean no border.
        if (sty == null || sty.getLineColor() == null || !PDFStyle.isVisible(sty.getLineColor())) {
            put2("Border", new PDFArray(0f, 0f, 0f, 0f));
            remove2("BS");
        } else {
            // Border is [0 0 weight], with the dash array appended as a fourth element when there
            // is one.
            PDFArray a = new PDFArray(4);
            a.add(new PdfNumber(0));
            a.add(new PdfNumber(0));
            a.add(new PdfNumber(sty.getLineWeighting()));
            put2("Border", a);
            if (sty.getLineDashPattern() != null) {
                a.add(new PDFArray(sty.getLineDashPattern()));
            }

            put2("C", new PDFArray((Color)sty.getLineColor()));
            PDFDictionary bs = new PDFDictionary("Border");
            put2("BS", bs);
            bs.put2("W", new PdfNumber(sty.getLineWeighting()));

            // The form styles map as follows: 0 gives no highlight, 3 gives outline with an
            // underline border, 2 gives a beveled border, 5 gives outline and 4 gives invert. Any
            // other value sets neither H nor S.
            if (sty.getFormStyle() == 0) {
                put2("H", new PdfName("N")); // None
            } else if (sty.getFormStyle() == 3) {
                put2("H", new PdfName("O")); // Outline
                bs.put2("S", new PdfName("U")); // Underline
            } else if (sty.getFormStyle() == 2) {
                bs.put2("S", new PdfName("B")); // Beveled
            } else if (sty.getFormStyle() == 5) {
                put2("H", new PdfName("O")); // Outline
            } else if (sty.getFormStyle() == 4) {
                put2("H", new PdfName("I")); // Invert
            }
            // A dash pattern only gives a dashed border style when the form style has not already
            // chosen one. Styles 2 and 3 keep B or U.
            if (sty.getLineDashPattern() != null && !bs.containsKey2("S")) {
                bs.put2("S", new PdfName("D")); // Dashed
                bs.put2("D", new PDFArray(sty.getLineDashPattern()));
            }
        }
    }
    
    /**
     * Set the (approximate) shape of the link as a quadrilateral. The
     * QuadPoints outline can fit the link more closely than the rectangle.
     */
    public void setCorners(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        PDFArray a = new PDFArray(8);
        PDFPage page = getPage(); 
        // The corners are given in page coordinates, and the inverse page transform maps them into
        // PDF space. getCorners maps them back with the forward transform.
        SimpleAffineTransform pageTx = (page == null) ? new SimpleAffineTransform() : page.getInverseTransform(); 
        // The points are stored in the order 4, 3, 1, 2. getCorners returns them in that stored
        // order.
        a.add(new PdfNumber(pageTx.transformX(x4, y4)));
        a.add(new PdfNumber(pageTx.transformY(x4, y4)));
        a.add(new PdfNumber(pageTx.transformX(x3, y3)));
        a.add(new PdfNumber(pageTx.transformY(x3, y3)));
        a.add(new PdfNumber(pageTx.transformX(x1, y1)));
        a.add(new PdfNumber(pageTx.transformY(x1, y1)));
        a.add(new PdfNumber(pageTx.transformX(x2, y2)));
        a.add(new PdfNumber(pageTx.transformY(x2, y2)));
        put2("QuadPoints", a);
    }

    /**
     * Returns the QuadPoints of this link converted to page coordinates,
     * as an array of 8 floats, or <code>null</code> if none are set.
     */
    public float[] getCorners() {
        PDFArray a = getArray("QuadPoints");
        PDFPage page = getPage();
        if (a != null) {
            float[] ret = new float[8];
            SimpleAffineTransform pageTx = (page == null) ? new SimpleAffineTransform() : page.getTransform(); 
            for (int i=0;i<ret.length;i+=2) {
                float x = a.getNumber(i).getFloat();
                float y = a.getNumber(i + 1).getFloat();
                ret[i] = pageTx.transformX(x,y);
                ret[i + 1] = pageTx.transformY(x,y);
            }
            return ret;
        } else {
            return null;
        }
    }

}
