/*
 * Builds the four text-markup annotations (highlight, underline, squiggly, strike-out) from one or
 * more quadrilaterals of page coordinates. setCorners stores each quad as QuadPoints, mapped
 * through the page's inverse transform with its two point pairs swapped, and sets Rect to the box
 * around all the points. getCorners undoes both steps, falling back to Rect's corners when no
 * quads are stored. updateAppearanceStreams reads the corners and Rect back to draw the normal
 * appearance, with every point made relative to Rect's lower-left corner.
 */
package org.galteza.pdf2;

import java.awt.Color;

import org.galteza.util.SimpleAffineTransform;

/**
 * A Markup annotation, namely one of
 * <ul>
 * <li><blockquote>Highlight</blockquote>
 * <li><blockquote>Underline</blockquote>
 * <li><blockquote>Squiggly</blockquote>
 * <li><blockquote>StrikeOut</blockquote>
 * </ul>
 * This is an extension of {@link PDFAnnotation}.
 */
public class AnnotationMarkup extends PDFAnnotation {

    AnnotationMarkup(PDFDictionary dict) {
        super(dict);
    }
    
    /**
     * Create a new "markup" annotation of the given type
     */
    public AnnotationMarkup(String type) {
        super(type);
        // The superclass is built with the type before it is checked, so an unknown type is only
        // rejected after that constructor has run.
        if (!"Highlight".equals(type) && !"Underline".equals(type) && !"StrikeOut".equals(type) && !"Squiggly".equals(type)) {
            throw new IllegalArgumentException("Type must be Highlight, Underline, Squiggly or StrikeOut");
        }
        // Yellow is the starting colour for every type, not only Highlight.
        setColor(Color.yellow);
    }

    /**
     * Get the type of rendering for the highlight. This will be one of
     * <ul>
     * <li><blockquote>Highlight</blockquote>
     * <li><blockquote>Underline</blockquote>
     * <li><blockquote>Squiggly</blockquote>
     * <li><blockquote>StrikeOut</blockquote>
     * </ul>
     **/
    public String getType() {
        return getName("Subtype").getName();
    }

    /**
     * Set the corners of this markup annotation.
     * These should correspond exactly to the text to be highlighted
     */
    public void setCorners(float x1,float y1,float x2,float y2,float x3,float y3, float x4, float y4) {
        setCorners(new float[] { x1, y1, x2, y2, x3, y3, x4, y4 });
    }

    /**
     * Set the corners of this markup annotation
     * @see #setCorners(float,float,float,float,float,float,float,float)
     */
    public void setCorners(float[] pts) {
        // Each quad takes 8 numbers; an empty array passes this check and leaves QuadPoints empty.
        if (pts.length % 8 != 0) {
            throw new IllegalArgumentException("Corners array must be a multiple of 8 long");
        }
        PDFArray quadpoints = new PDFArray(pts.length);
        PDFPage page = getPage();
        float x1 = Float.MAX_VALUE;
        float y1 = Float.MAX_VALUE;
        float x2 = -Float.MAX_VALUE;
        float y2 = -Float.MAX_VALUE;
        // Without a page, the identity transform stores the points unchanged.
        SimpleAffineTransform pageTx = (page == null) ? new SimpleAffineTransform() : page.getInverseTransform(); 
        for (int boxoff = 0;boxoff < pts.length;boxoff += 8) {
            for (int i = 0;i < 8;i+=2) {
                // j = (i+4)%8 reads the input in the order point 3, point 4, point 1, point 2; for
                // example, the quad from setRectangle(0,0,10,5) is stored as
                // (0,5),(10,5),(0,0),(10,0).
                int j = (i+4) % 8;
                float x = pts[boxoff + j];
                float y = pts[boxoff + j + 1];
                quadpoints.add(new PDFNumber(pageTx.cx(x, y)));
                quadpoints.add(new PDFNumber(pageTx.cy(x, y)));
                // The bounding box is built from the untransformed input points, so Rect stays in
                // the caller's coordinates.
                x1 = Math.min(x1, x);
                y1 = Math.min(y1, y);
                x2 = Math.max(x2, x);
                y2 = Math.max(y2, y);
            }
        }
        put("QuadPoints", quadpoints);        
        // This calls the superclass method directly, because this class's setRectangle calls back
        // into setCorners.
        super.setRectangle(x1, y1, x2, y2);
    }

    /**
     * Set the rectangle, by setting the corners to those of the rectangle.
     */
    public void setRectangle(float x1, float y1, float x2, float y2) {
        // Points 1 and 2 lie along the bottom edge (y1) and points 3 and 4 along the top edge
        // (y2), as setCorners expects.
        setCorners(x1, y1, x2, y1, x1, y2, x2, y2);
    }

    /**
     * Get the corners  
     */
    public float[] getCorners() {
        PDFArray quadpoints = getArray("QuadPoints");
        PDFPage page = getPage();
        if (quadpoints != null) {
            float[] ret = new float[quadpoints.size()];
            SimpleAffineTransform pageTx = (page == null) ? new SimpleAffineTransform() : page.getTransform(); 
            // Applying the same (i+4)%8 swap again puts the point pairs back in the caller's
            // order, and the forward page transform reverses the one used when storing.
            for (int boxoff = 0;boxoff < ret.length;boxoff += 8) {
                for (int i=0;i<8;i+=2) {
                    int j = (i+4) % 8;
                    float x = quadpoints.getNumber(boxoff + i).getFloat();
                    float y = quadpoints.getNumber(boxoff + i + 1).getFloat();
                    ret[boxoff + j] = pageTx.cx(x,y);
                    ret[boxoff + j + 1] = pageTx.cy(x,y);
                }
            }
            return ret;
        } else if (containsKey("Rect")) {
            float[] pts = getRectangle();
            // The corners follow the layout setRectangle uses: bottom-left, bottom-right,
            // top-left, top-right.
            return new float[] { pts[0], pts[1], pts[2], pts[1], pts[0], pts[3], pts[2], pts[3] };
        } else {
            return null;
        }
    }    
    
    /**
     * Nothing is drawn unless the corners, the rectangle and a colour are all present.
     */
    void updateAppearanceStreams() {
        float[] pts = getCorners();
        float[] rect = getRectangle();
        if (rect == null || pts == null || getColor() == null) {
            return;
        }
        float pagex = rect[0];
        float pagey = rect[1];
        String type = getType();
 
        PDFCanvas canvas = new PDFCanvas(rect[2]-rect[0],rect[3]-rect[1]);
        PDFCanvas subcanvas = null;
        PDFPattern pattern = null;
        PDFStyle sty = new PDFStyle();
        if (type.equals("Highlight")) {
            sty.setFillColor(getColor());
            canvas.setStyle(sty);
        } else {
            sty.setLineColor(getColor());
            if (type.equals("Squiggly")) {
                // One pattern tile is a V about 14.14 wide and 10 high, drawn from y 0.5 to 9.5 so
                // the stroke stays inside the tile.
                subcanvas = new PDFCanvas((float)Math.sqrt(200), 10);
                subcanvas.setStyle(sty);
                subcanvas.pathMove(0,.5f);
                subcanvas.pathLine(subcanvas.getWidth()/2, 9.5f);
                subcanvas.pathLine(subcanvas.getWidth(),.5f);
                subcanvas.pathPaint();
                subcanvas.flush();
                pattern = new PDFPattern(subcanvas,0,0,subcanvas.getWidth(),subcanvas.getHeight());
            }

        }
        for (int i = 0;i < pts.length ;i+=8) {
            if (type.equals("Highlight")) {
                canvas.pathMove(pts[i+0]-pagex, pts[i+1]-pagey);
                canvas.pathLine(pts[i+2]-pagex, pts[i+3]-pagey);
                // Points 4 and 3 are visited in that order, so the path goes round the quad's edge
                // instead of crossing itself.
                canvas.pathLine(pts[i+6]-pagex, pts[i+7]-pagey);
                canvas.pathLine(pts[i+4]-pagex, pts[i+5]-pagey);
                canvas.pathClose();
                canvas.pathPaint();
                continue;
            }

            // len is the distance from point 1 to point 3, the height of the quad, which sets the
            // size of each decoration.
            float len = (float)Math.abs(Math.sqrt((pts[i+5]-pts[i+1])*(pts[i+5]-pts[i+1])+(pts[i+4]-pts[i+0])*(pts[i+4]-pts[i+0])));
            if (type.equals("Squiggly")) {
                float w = (float)Math.abs(Math.sqrt((pts[i+3]-pts[i+1])*(pts[i+3]-pts[i+1])+(pts[i+2]-pts[i+0])*(pts[i+2]-pts[i+0])));
                /* The height of the squiggly strip drawn for this box */
                float h = len / 4.5f;
                // The strip has the aspect ratio w:h and tiles stay at 10 units high, so each tile
                // is scaled by h/10 when drawn; for len 9, h is 2, and for w 100 the strip is 500
                // by 10, shrunk to 100 by 2.
                subcanvas = new PDFCanvas(w/(h/subcanvas.getHeight()),subcanvas.getHeight());
                sty = new PDFStyle();
                sty.setFillColor(pattern);
                subcanvas.setStyle(sty);
                subcanvas.drawRectangle(0,0,subcanvas.getWidth(),subcanvas.getHeight());
                subcanvas.flush();
                canvas.save();
                /* Fiddle the start coord of the squiggly so it looks a bit better on
                 * diagonal lines and when it wraps to a new line */
                canvas.transform(1,0,0,1, pts[i+0] + (pts[i+4]-pts[i+0])*.15f - pagex, pts[i+1] + (pts[i+5]-pts[i+1])*.15f - pagey);
                /* NB - rotate around (0,0) not (tx,ty), as we've already transformed */
                canvas.rotate(0,0,-Math.atan2(pts[i+3]-pts[i+1],pts[i+2]-pts[i+0])/Math.PI*180);
                // The strip is placed from -h/2 to h/2 about the shifted and rotated origin,
                // running along the edge from point 1 to point 2.
                canvas.drawCanvas(subcanvas, 0,-h/2, w, h/2);
                canvas.restore();
            } else {
                // For a quad 11 high the line weight is 1.
                sty.setLineWeighting(len / 11);
                canvas.setStyle(sty);
                // Underline is drawn 15% of the way from the bottom edge towards the top edge, and
                // strike-out is drawn at 45%.
                float frac = type.equals("StrikeOut") ? .45f : .15f; 
                canvas.drawLine(pts[i+0] + (pts[i+4]-pts[i+0])*frac - pagex, pts[i+1] + (pts[i+5]-pts[i+1])*frac - pagey,
                        pts[i+2] + (pts[i+4]-pts[i+0])*frac - pagex, pts[i+3] + (pts[i+5]-pts[i+1])*frac - pagey);
            }
        }
 
        canvas.flush();
        getOrCreateDictionary("AP").put("N", canvas);
        super.updateAppearanceStreams();
        
        // Use a multiply blend mode for highlights
        if (type.equals("Highlight")) {
            try {
                // Any failure along this lookup chain is printed and ignored, so the appearance is
                // kept without the Multiply blend mode.
                getDictionary("AP").getStream("N").getDict().getDictionary("Resources").getDictionary("ExtGState").getDictionary("R0").put("BM", new PDFName("Multiply"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
