package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * This class represents one of the text markup annotation types - Highlight,
 * Underline, Squiggly, or StrikeOut. It provides additional useful methods
 * for working with and creating these annotations
 */
public class AnnotationMarkup extends PDFAnnotation {

    AnnotationMarkup(TypedDictionary dict) {
        super(dict);
    }

    /**
     * Create a new AnnotationMarkup.
     * @param type the annotation type, ie "Highlight", "Underline", "Squiggly" or "StrikeOut".
     * Use {@link #getType} to retreive it afterwards.
     * @throws IllegalArgumentException if an unknown type is passed in
     */
    public AnnotationMarkup(final String type) {
        super(type);
        if ("Highlight".equals(type) || "Underline".equals(type) || "StrikeOut".equals(type) || "Squiggly".equals(type)) {
            // Every accepted type starts out yellow. Any other type throws, but only after
            // super(type) has already run.
            setColor(Color.yellow);
        } else {
            throw new IllegalArgumentException("Type must be Highlight, Underline, Squiggly or StrikeOut");
        }
    }

    /**
     * Return one of the types passed into the constructor
     * @see #AnnotationMarkup(String)
     */
    @Override
    public String getType() {
        return getName("Subtype").getName();
    }

    /*
     * Set the corners of the AnnotationMarkup. This will also
     * set the bounding rectangle to be that of the corners.
     */
    public void setCorners(final float ulx, final float uly, final float llx, final float lly, final float lrx, final float lry, final float urx, final float ury) {
        setCorners(new float[] { ulx, uly, llx, lly, lrx, lry, urx, ury });
    }
                  
    /**
     * Set the coordinates that this annotation marks out. The coordinates are in groups of 8, that one
     * after the other describe quadrilaterals to highlight (or underline etc).<p>
     * The coordinates are relative to the PDFPage they are on. The bounding rectangle for the whole
     * annotation will also be set to be the smallest rectangle covering the points.
     * @throws IllegalArgumentException if the array length is not a multiple of 8
     */
    public synchronized void setCorners(final float[] corners) {
        if ((corners.length%8) != 0) {
            throw new IllegalArgumentException("Corners array must be a multiple of 8 long");
        }
        AnnotationLink.uncrossCorners(corners);
        // The bounds are taken before the page transform below. The rectangle therefore stays
        // page-relative, while QuadPoints holds transformed values.
        float minx = Float.MAX_VALUE, maxx = -Float.MAX_VALUE;
        float miny = Float.MAX_VALUE, maxy = -Float.MAX_VALUE;
        for (int i=0;i<corners.length;i+=2) {
            minx = Math.min(minx, corners[i]);
            maxx = Math.max(maxx, corners[i]);
            miny = Math.min(miny, corners[i+1]);
            maxy = Math.max(maxy, corners[i+1]);
        }
        // The transform writes back into the caller's array. After this call that array holds
        // transformed values, and the "corners" event reports them.
        final PDFPage page = getPage();
        if (page != null) {
            AffineTransform at = page.getTransform();
            at.transform(corners, 0, corners, 0, corners.length/2);
        }
        final PDFArray array = new PDFArray(corners.length);
        for (int i=0;i<corners.length;i+=8) {
            for (int j=0;j<8;j+=2) {
                // Each group of four points is stored in the order 2, 3, 0, 1. From setRectangle,
                // (llx,lly) (urx,lly) (llx,ury) (urx,ury) is stored as (llx,ury) (urx,ury)
                // (llx,lly) (urx,lly), top pair first.
                final int k = (j+4)%8;
                array.add(PDFNumber.valueOf(corners[i+k]));
                array.add(PDFNumber.valueOf(corners[i+k+1]));
            }
        }
        final PDFObject old = put("QuadPoints",array);
        changeSupport.firePropertyChange("corners", (old instanceof PDFArray) ? ((PDFArray)old).toFloats((float[])null) : null, corners);
        super.setRectangle(minx, miny, maxx, maxy);
    }

    /**
     * Set the outline for the AnnotationMarkup, by setting the corners to match
     * the given {@link Shape}.
     */
    public void setCorners(final Shape shape) {
        setCorners(cornersOf(shape));
    }

    /**
     * Set the bounding rectangle for the AnnotationMarkup.
     * This also sets the corners to the corners of the rectangle.
     */
    @Override
    public void setRectangle(final float llx, final float lly, final float urx, final float ury) {
        // The points go lower-left, lower-right, upper-left, upper-right. Points 0 and 1 form one
        // edge and points 2 and 3 the opposite edge, which rebuild depends on.
        setCorners(llx, lly, urx, lly, llx, ury, urx, ury);
    }

    /**
     * Retrieve the coordinates that define the areas to highlight, underline etc.
     * See {@link #setCorners(float[])} for a description about how the coordinates
     * are stored.
     * @return the marked out coordinates
     */
    public synchronized float[] getCorners() {
        final PDFArray array = getArray("QuadPoints");
        if (array != null) {
            final float[] corners = new float[array.size()];
            for (int i=0;i<corners.length;i+=8) {
                for (int j=0;j<8;j+=2) {
                    // Swapping the two halves of a group is its own inverse, so this restores the
                    // order given to setCorners. The inverse page transform then undoes the one
                    // applied there.
                    final int k = (j+4)%8;
                    corners[i+k] = array.get(i+j).floatValue();
                    corners[i+k+1] = array.get(i+j+1).floatValue();
                }
            }
            final PDFPage page = getPage();
            if (page != null) {
                AffineTransform at = page.getInverseTransform();
                at.transform(corners, 0, corners, 0, corners.length/2);
            }
            return corners;
        } else if (containsKey("Rect")) {
            final float[] rect = getRectangle();
            return new float[] { rect[0],rect[1], rect[2],rect[1], rect[0],rect[3], rect[2],rect[3] };
        }
        return null;
    }

    /**
     * Adjusts the transform from the superclass to account for the QuadPoints, if set.
     */
    @Override
    AffineTransform getTransform(final PDFPage page) {
        final AffineTransform at = super.getTransform(page);
        if (hasEntry("QuadPoints")) {
            transformQuadPoints(getArray("QuadPoints"), at);
        }
        return at;
    }

    /**
     * Highlight annotations are rendered with the "Multiply" BlendMode, the other
     * types with none.
     */
    @Override
    synchronized PDFName getBlendMode() {
        return (getType().equals("Highlight")) ? new PDFName("Multiply") : null;
    }

    /**
     * Regenerates the normal appearance from the corners and colour. Nothing is drawn unless page,
     * rectangle, corners and colour are all present.
     */
    @Override
    public synchronized void rebuild() {

        super.rebuild();

        final float[] corners = getCorners();
        final float[] rect = getRectangle();

        final PDFPage page = getPage();
        if (page != null && rect != null && corners != null && getColor() != null) {
            final Rectangle2D rect2 = new Rectangle2D.Float(rect[0], rect[1], rect[2]-rect[0], rect[3]-rect[1]);
            final AffineTransform at = page.getTransform();
            // getCorners returned a fresh, page-relative array. Transforming it here does not
            // touch the stored QuadPoints.
            at.transform(corners, 0, corners, 0, corners.length/2);

            // The canvas spans the transformed bounding box. Every point is shifted by (x2, y2) so
            // that box's minimum corner sits at the canvas origin.
            Rectangle2D bounding = at.createTransformedShape(rect2).getBounds2D();
            float x2 = (float)bounding.getMinX();
            float y2 = (float)bounding.getMinY();

            final String type = getType();
            final PDFCanvas canvas = new PDFCanvas((float)bounding.getWidth(), (float)bounding.getHeight());
            PDFStyle style = new PDFStyle();

            PDFCanvas uline = null;
            PDFPattern pattern = null;
            if (type.equals("Highlight")) {
                style.setFillColor(getColor());
                canvas.setStyle(style);
            } else {
                style.setLineColor(getColor());
                if (type.equals("Squiggly")) {
                    // One V-shaped period, about 14.14 wide and 10 high, running between y 0.5 and
                    // 9.5. It is tiled as a pattern.
                    uline = new PDFCanvas((float)Math.sqrt(200),10);
                    uline.setStyle(style);
                    uline.pathMove(0,0.5f);
                    uline.pathLine(uline.getWidth()/2,9.5f);
                    uline.pathLine(uline.getWidth(),0.5f);
                    uline.pathPaint();
                    uline.flush();
                    pattern = new PDFPattern(uline, 0, 0, uline.getWidth(), uline.getHeight());
                }
            }


            for (int i=0;i<corners.length;i+=8) {
                if (type.equals("Highlight")) {
                    // Visiting points 0, 1, 3, 2 traces round the quadrilateral instead of
                    // crossing it.
                    canvas.pathMove(corners[i+0]-x2, corners[i+1]-y2);
                    canvas.pathLine(corners[i+2]-x2, corners[i+3]-y2);
                    canvas.pathLine(corners[i+6]-x2, corners[i+7]-y2);
                    canvas.pathLine(corners[i+4]-x2, corners[i+5]-y2);
                    canvas.pathClose();
                    canvas.pathPaint();
                } else {
                // length is the distance from point 0 to point 2, the height across the text. A
                // height of 11 gives a line weight of 1.
                float length = (float)Math.abs(Math.sqrt((corners[i+5] - corners[i+1]) * (corners[i+5] - corners[i+1]) + (corners[i+4] - corners[i+0]) * (corners[i+4] - corners[i+0])));

                    if (type.equals("Squiggly")) {
                        float flength = (float)Math.abs(Math.sqrt((corners[i+3] - corners[i+1]) * (corners[i+3] - corners[i+1]) + (corners[i+2] - corners[i+0]) * (corners[i+2] - corners[i+0])));
                        float shrink = length/4.5f;
                        // The tile is scaled by d from height 10 down to the band height. For a
                        // height of 9, shrink is 2 and d is 0.2, so a run of 100 needs a strip 500
                        // wide, about 35 tiles.
                        float d = shrink/uline.getHeight();
                                        
                        PDFCanvas tline = new PDFCanvas(flength / d, uline.getHeight());
                        PDFStyle tmpstyle = new PDFStyle();
                        tmpstyle.setFillColor(pattern);
                        tline.setStyle(tmpstyle);
                        tline.drawRectangle(0,0,tline.getWidth(), tline.getHeight());
                        tline.flush();

                        canvas.save();
                        // The band is centred 15% of the way from point 0 toward point 2 and
                        // turned to the angle of edge 0-1.
                        canvas.transform(1,0,0,1,corners[i+0]+(corners[i+4]-corners[i+0])*0.15f-x2, corners[i+1] + (corners[i+5]-corners[i+1])*0.15f-y2);
                        canvas.rotate(0,0, Math.atan2(corners[i+3] - corners[i+1], corners[i+2] - corners[i+0]) / Math.PI * -180);
                        canvas.drawCanvas(tline, 0, -shrink/2,flength,shrink/2);
                        canvas.restore();
                    } else {
                        style.setLineWeighting(length / 11f);
                        canvas.setStyle(style);
                        // StrikeOut sits 45% of the way across the height and Underline 15%. The
                        // 0-1 edge is shifted by that fraction of the 0-2 vector.
                        float x = type.equals("StrikeOut") ? 0.45f : 0.15f;
                        canvas.drawLine(corners[i+0] + (corners[i+4]-corners[i+0])*x - x2, corners[i+1] + (corners[i+5]-corners[i+1])*x - y2,
                                        corners[i+2] + (corners[i+4]-corners[i+0])*x - x2, corners[i+3] + (corners[i+5]-corners[i+1])*x - y2);
                    }
                }
            }
            canvas.flush();
            // This replaces the normal appearance, and super.rebuild then runs a second time.
            getDictionary("AP").put("N",canvas);
            super.rebuild();
        }
    }

}
