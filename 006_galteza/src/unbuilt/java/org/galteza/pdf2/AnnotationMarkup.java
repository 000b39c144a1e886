/*
 * Models a text-markup annotation (highlight, underline, strike-out or squiggly line) as one or
 * more quadrilaterals and draws its appearance from them. setCorners takes corners in ll, lr, ul,
 * ur order, converts them to page space when a page is attached, and stores them
 * upper-points-first in QuadPoints. getCorners reverses that reordering and transform. rebuild
 * reads the corners back, maps them to page space, and paints one shape per quad onto a canvas
 * that becomes the normal appearance.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A class representing an annotation which marks up a section of the page
 * with something like a highlight or underline effect.
 */
public class AnnotationMarkup extends PDFAnnotation {

    AnnotationMarkup(PdfDictionary dict) {
        super(dict);
    }
    
    /**
     * @param type one of "Highlight", "StrikeOut", "Underline" or "Squiggly".
     */
    public AnnotationMarkup(String type) {
        super(type);
        // The subtype is passed to the superclass before validation, so an invalid type is
        // rejected only after the superclass constructor has run.
        if (!"Highlight".equals(type) && !"Underline".equals(type) && !"StrikeOut".equals(type) && !"Squiggly".equals(type))
            throw new IllegalArgumentException("Type must be Highlight, Underline, Squiggly or StrikeOut");
        setColor(Color.yellow);
    }

    /**
     * Returns the type of the annotation, which will be one of "Highlight", "StrikeOut", "Underline" or "Squiggly".
     */
    @Override
    public String getType() {
        return getPdfName("Subtype").getValue();
    }
    
    /**
     * Set the corners of a single quadrilateral to mark up.
     */
    public void setCorners(float llx, float lly, float lrx, float lry, float ulx, float uly, float urx, float ury) {
        setCorners(new float[] { llx, lly, lrx, lry, ulx, uly, urx, ury });
    }

    /**
     * Set the corners of the quadrilaterals to mark up.
     *
     * @param corners a float array in which each consecutive group of 8 elements represents the quadrilateral around a single portion of text. The first two elements in each group of 8 represent the lower-left point of the quadrilateral, 
     * the next two represent the lower-right point, the next two represent the upper-left point and the next two represent the upper-right point.
     */
    public synchronized void setCorners(float[] corners) {
        if (corners.length%8 != 0)
            throw new IllegalArgumentException("Corners array must be a multiple of 8 long");
        AnnotationLink.validateCorners(corners);
        // The bounding box is taken from the corners as passed in, before the page transform
        // below, and becomes the annotation rectangle.
        float xmin = Float.MAX_VALUE, xmax = -Float.MAX_VALUE, ymin = xmin, ymax = xmax;
        for (int i=0;i<corners.length;i+=2) {
            xmin = Math.min(xmin, corners[i]); xmax = Math.max(xmax, corners[i]);
            ymin = Math.min(ymin, corners[i+1]); ymax = Math.max(ymax, corners[i+1]);
        }
        PDFPage page = getPage();
        // The transform is done in place, so the caller's array and the new value in the "corners"
        // event both hold transformed coordinates.
        if (page != null)
            page.getTransform().transform(corners, 0, corners, 0, corners.length/2);
        PDFArray quads = new PDFArray(corners.length);
        for (int i=0;i<corners.length;i+=8) {
            for (int j=0;j<8;j+=2) {
                // Maps j=0,2,4,6 to 4,6,0,2, so each stored quad is ul, ur, ll, lr. For example,
                // corners {0,0, 10,0, 0,5, 10,5} are stored as 0,5, 10,5, 0,0, 10,0.
                int i2 = (j + 4) % 8;
                quads.add(NumberObject.fromFloat(corners[i+i2]));
                quads.add(NumberObject.fromFloat(corners[i+i2+1]));
            }
        }
        PdfObject orig = put("QuadPoints", quads);
        changes.firePropertyChange("corners", orig instanceof PDFArray ? ((PDFArray)orig).toFloatArray(null) : null, corners);
        // The rectangle is set through super so that the override below, which calls back into
        // setCorners, is not re-entered.
        super.setRectangle(xmin, ymin, xmax, ymax);
    }
    
    @Override
    public void setRectangle(float llx, float lly, float urx, float ury) {
        // Turns the rectangle into one quad, keeping the ll, lr, ul, ur order. For example,
        // (0,0,10,5) gives {0,0, 10,0, 0,5, 10,5}.
        setCorners(llx, lly, urx, lly, llx, ury, urx, ury);
    }

    public synchronized float[] getCorners() {
        PDFArray quads = getArray("QuadPoints");
        if (quads != null) {
            float[] corners = new float[quads.size()];
            for (int i=0;i<corners.length;i+=8) {
                for (int j=0;j<8;j+=2) {
                    // Uses the same index mapping as setCorners, which undoes its reordering
                    // because swapping halves twice is the identity.
                    int i2 = (j + 4) % 8;
                    corners[i+i2] = quads.getNumber(i+j).floatValue();
                    corners[i+i2+1]= quads.getNumber(i+j+1).floatValue();
                }
            }
            PDFPage page = getPage();
            if (page != null)
                page.getInverseTransform().transform(corners, 0, corners, 0, corners.length/2);
            return corners;
        } else if (containsKey("Rect")) {
            float[] rect = getRectangle();
            return new float[] { rect[0], rect[1], rect[2], rect[1], rect[0], rect[3], rect[2], rect[3] };
        }
        return null;
    }

    /**
     * Returns the transform for this annotation, adjusted for the QuadPoints if they are set.
     */
    @Override
    AffineTransform getTransform(PDFPage page) {
        AffineTransform transform = super.getTransform(page);
        // The transform is adjusted only when QuadPoints is present.
        if (containsKey("QuadPoints"))
            transformQuads(getArray("QuadPoints"), transform);
        return transform;
    }
    
    @Override
    synchronized void rebuild() {
        // The superclass rebuild runs before the corners and rectangle are read, and again after
        // the new appearance is stored.
        super.rebuild();
        float[] corners = getCorners();
        float[] rect = getRectangle();
        PDFPage page = getPage();
        // No appearance is drawn unless a page, a rectangle, corners and a colour are all
        // available.
        if (page == null || rect == null || corners == null || getColor() == null)
            return;
        Rectangle2D.Float rectFloat = new Rectangle2D.Float(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
        AffineTransform transform = page.getTransform();
        transform.transform(corners, 0, corners, 0, corners.length/2);
        Rectangle2D rectDouble = transform.createTransformedShape(rectFloat).getBounds2D();
        // The offsets shift page-space corners into the canvas, whose origin is the lower-left of
        // the transformed rectangle's bounds.
        float xof = (float)rectDouble.getMinX(), yof = (float)rectDouble.getMinY();
        String type = getType();
        PDFCanvas av = new PDFCanvas((float)rectDouble.getWidth(), (float)rectDouble.getHeight());
        PDFStyle style = new PDFStyle();
        PDFCanvas pattern = null;
        PDFPattern sqiggly = null;
        if (type.equals("Highlight")) {
            style.setFillColor(getColor());
            av.setStyle(style);
        } else {
            style.setLineColor(getColor());
            if (type.equals("Squiggly")) {
                // The pattern tile is a single V stroke, about 14.14 wide and 10 high, running
                // from near the bottom to near the top and back.
                pattern = new PDFCanvas((float)Math.sqrt(200), 10);
                pattern.setStyle(style);
                pattern.pathMove(0, 0.5f);
                pattern.pathLine(pattern.getWidth()/2, 9.5f);
                pattern.pathLine(pattern.getWidth(),0.5f);
                pattern.pathPaint();
                pattern.flush();

                sqiggly = new PDFPattern(pattern, 0,0,pattern.getWidth(),pattern.getHeight());
            }
        }
        for (int i=0;i<corners.length;i+=8) {
            if (type.equals("Highlight")) {
                av.pathMove(corners[i+0]-xof, corners[i+1]-yof);
                av.pathLine(corners[i+2]-xof, corners[i+3]-yof);
                av.pathLine(corners[i+6]-xof, corners[i+7]-yof);
                av.pathLine(corners[i+4]-xof, corners[i+5]-yof);
                av.pathClose();
                av.pathPaint();
            } else {
                // The distance from the lower-left to the upper-left corner, so the height of the
                // quad despite the variable's name.
                float width = (float)Math.abs(Math.sqrt((corners[i+5]-corners[i+1])*(corners[i+5]-corners[i+1]) + (corners[i+4]-corners[i+0])*(corners[i+4]-corners[i+0])));
                if (type.equals("Squiggly")) {
                    // w is the baseline length from the lower-left to the lower-right corner, and
                    // the squiggle band is a quarter of the quad height divided by 4.5.
                    float w = (float)Math.abs(Math.sqrt((corners[i+3]-corners[i+1])*(corners[i+3]-corners[i+1]) + (corners[i+2]-corners[i+0])*(corners[i+2]-corners[i+0])));
                    float height = width / 4.5f;
                    // The tile canvas is widened by 10/height, so that after drawing at height
                    // 'height' the pattern keeps its shape. For example, with quad height 9 the
                    // band is 2 high and the canvas is 5w wide.
                    PDFCanvas tileable = new PDFCanvas(w/(height / pattern.getHeight()), pattern.getHeight());
                    PDFStyle sty = new PDFStyle();
                    sty.setFillColor(sqiggly);
                    tileable.setStyle(sty);
                    tileable.drawRectangle(0, 0, tileable.getWidth(), tileable.getHeight());
                    tileable.flush();
                    // The save/restore pair keeps each quad's translate and rotate from affecting
                    // the next quad.
                    av.save();
                    // Moves the origin 15% of the way up the quad's left side, then rotates by the
                    // negated baseline angle so the band follows slanted text.
                    av.transform(1, 0, 0, 1, corners[i+0]+(corners[i+4]-corners[i+0])*0.15f-xof, corners[i+1]+(corners[i+5]-corners[i+1])*0.15f - yof);
                    av.rotate(0, 0, (Math.atan2(corners[i+3]-corners[i+1], corners[i+2]-corners[i+0]) / Math.PI * -180.0));
                    av.drawCanvas(tileable, 0, height/-2, w, height/2);
                    av.restore();
                } else {
                    // For example, a quad 11 units high gives a line weight of 1, and the line is
                    // drawn 4.95 up for StrikeOut or 1.65 up for Underline.
                    style.setLineWeighting(width / 11f);
                    av.setStyle(style);
                    float yfrac = type.equals("StrikeOut") ? 0.45f : 0.15f;
                    av.drawLine(corners[i+0]+(corners[i+4]-corners[i+0])*yfrac-xof, corners[i+1]+(corners[i+5]-corners[i+1])*yfrac-yof,
                                corners[i+2]+(corners[i+4]-corners[i+0])*yfrac-xof, corners[i+3]+(corners[i+5]-corners[i+1])*yfrac-yof);
                }
            }
        }
        av.flush();
        getSubDictionary("AP").put("N", av);
        super.rebuild();
    }
    
    /**
     * Override so we set the appearance blend mode to "Multiply" for "Highlight" types.
     */
    @Override
    synchronized PDFName getBlendMode() {
        String type = getType();
        // Only Highlight uses Multiply, and other types return null.
        return type.equals("Highlight") ? new PDFName("Multiply") : null;
    }
}
