package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;

/**
 * A PDF link - that is, a clickable area within the document, normally
 * having some <tt>PDFAction</tt> associated with it.
 */
public final class AnnotationLink extends PDFAnnotation {

    /**
     * While this is set, the rectangle is not final and is resolved lazily in getRectangle.
     */
    private LayoutBox.Box layoutBox;
    private float offsetX, offsetY;
    AnnotationLink(PDFDictionary d) {
        super(d);
    }

    /** Create a new, empty <tt>Link</tt>. */
    public AnnotationLink() {
        super("Link");
        // A null style gives a link with no border that is printable.
        setStyle(null);
    }

    // The rectangle is taken from this box, offset by the given amounts, once its parent is flushed
    synchronized void setLayoutBox(LayoutBox.Box b,float offsetX,float offsetY) {
        this.layoutBox = b;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /** 
     * If this link was positioned from a layout box whose parent has since been flushed,
     * the annotations real size and position are set from that box before the rectangle
     * is returned.
     */
    @Override
    public synchronized float[] getRectangle() {
        if (layoutBox!=null && layoutBox.getParent().isFlushed()) {
            LayoutBox.Box b = this.layoutBox;
            // This is cleared before setRectangle so the box is applied only once. Passing top as
            // y1 is harmless because setCorners takes the min and max.
            this.layoutBox = null;
            setRectangle(offsetX+b.getLeft(), offsetY+b.getTop(), offsetX+b.getRight(), offsetY+b.getBottom());
        }
        return super.getRectangle();
    }

    public synchronized void setAction(PDFAction action) {
        // Checked against the link's PDF before the put below moves the page into it. A link in no
        // PDF yet is checked when it is added to a page.
        if (action != null) {
            action.validate(getDocument());
        }
        // The previous value is kept only to report it in the property change event.
        PDFObject orig = action == null ? remove("A") : put("A", action);
        // The output profile is updated only once the link is on a page.
        if (action != null && getPage() != null) {
            OutputProfile p = getPage().getOutputProfile();
            p.set(OutputProfile.Feature.Actions);
            action.addRequiredFeatures(p);
        }
        // An action replaces any destination, because getAction reads A first and falls back to
        // Dest.
        remove("Dest");
        fireChange("action", orig instanceof PDFAction ? (PDFAction)orig : null, action);
    }

    /**
     * Return the action associated with this link, or <tt>null</tt>
     * if there is none.
     *
     * @return the PDFAction associated with this link.
     */
    public synchronized PDFAction getAction() {
        PDFAction action = getAction("A");
        if (action == null) {
            action = getAction("Dest");
        }
        return action;
    }

    /**
     * Set the style of this link (ie, how the border is drawn). If the style is
     * <tt>null</tt> or has no suitable {@link PDFStyle#setLineColor line colour},
     * no border is drawn and the link is made printable.
     *
     * @param style the annotations style
     */
    public synchronized void setStyle(PDFStyle style) {
        TypedDictionary d;
        // A missing or non-solid line colour gives a zero-width border and no highlighting, and
        // the link is made printable.
        if (style==null || style.getLineColor() == null || !PDFStyle.isColor(style.getLineColor())) {
            remove("C");
            put("Border", new PDFArray(new float[] {0,0,0}));
            put("H", new PDFName("N"));
            d = new TypedDictionary("Border");
            d.put("S", new PDFName("S"));
            d.put("W", PDFNumber.valueOf(0));
            put("BS", d);
            setPrintable(true);
        } else {
            // Border is [0 0 width], with the dash array appended as a fourth element when there
            // is one. getStyle reads the width from index 2 and the dash from index 3.
            PDFArray a = new PDFArray(4);
            a.add(PDFNumber.valueOf(0));
            a.add(PDFNumber.valueOf(0));
            a.add(PDFNumber.valueOf(style.getLineWeighting()));
            put("Border", a);
            if (style.getLineDashPattern() != null) {
                PDFArray a2 = new PDFArray(style.getLineDashPattern());
                a.add(a2);
            }
            put("C", new PDFArray((Color)style.getLineColor()));
            d = new TypedDictionary("Border");
            put("BS", d);
            d.put("W", PDFNumber.valueOf(style.getLineWeighting()));
            if (style.getLineDashPattern() != null) {
                if (d.containsKey("S")==false) {
                    d.put("S", new PDFName("D"));
                    d.put("D", new PDFArray(style.getLineDashPattern()));
                }
            } else if (style.getFormStyle() == PDFStyle.FORMSTYLE_UNDERLINE) {
                put("H", new PDFName("O"));
                d.put("S", new PDFName("U"));
            } else if (style.getFormStyle() == PDFStyle.FORMSTYLE_BEVEL) {
                remove("H");
                d.put("S", new PDFName("B"));
            } else if (style.getFormStyle() == PDFStyle.FORMSTYLE_OUTLINE) {
                put("H", new PDFName("O"));
                d.put("S", new PDFName("S"));
            } else if (style.getFormStyle() == PDFStyle.FORMSTYLE_INVERT) {
                put("H", new PDFName("I"));
                d.put("S", new PDFName("S"));
            } else {
                put("H", new PDFName("N"));
                d.put("S", new PDFName("S"));
            }
            setPrintable(false);
        }
    }

    /**
     * Returns the annotations style, built from the border, colour and
     * highlight settings of this link.
     */
    public synchronized PDFStyle getStyle() {
        PDFStyle s = new PDFStyle();
        PDFArray a = getArray("Border");
        if (a != null) {
            s.setLineWeighting(a.getNumber(2).floatValue());
            PDFObject obj = a.size() > 3 ? a.get(3) : null;
            if (obj instanceof PDFArray) {
                PDFArray a2 = (PDFArray)obj;
                float[] f = new float[a2.size()];
                for (int i=0;i<f.length;i++)
                    f[i] = a2.getNumber(i).floatValue();
                s.setLineDash(f, 0f);
            }
        }
        if (containsKey("C"))
            s.setLineColor(getColor());
        if (containsKey("W"))
            s.setLineWeighting(getNumber("W").floatValue());
        PDFDictionary bs = getDictionary("BS");
        if (containsKey("H")) {
            String style = getName("H").getName();
            if (style.equals("N"))
                s.setFormStyle(PDFStyle.FORMSTYLE_SOLID);
            else if (style.equals("O") && bs != null && bs.containsKey("S") && bs.getName("S").equals("U"))
                s.setFormStyle(PDFStyle.FORMSTYLE_UNDERLINE);
            else if (style.equals("O"))
                s.setFormStyle(PDFStyle.FORMSTYLE_OUTLINE);
            else if (style.equals("I"))
                s.setFormStyle(PDFStyle.FORMSTYLE_INVERT);
        } else if (bs != null && bs.containsKey("S") && bs.getName("S").equals("B")) {
            s.setFormStyle(PDFStyle.FORMSTYLE_BEVEL);
        }
        return s;
    }

    /**
     * Set the rectangle corresponding to this annotation to the rotated rectangle
     * delineated by the corners given.
     *
     * @param x1 the x coordinate of the first vertex
     * @param y1 the y coordinate of the first vertex
     * @param x2 the x coordinate of the second vertex
     * @param y2 the y coordinate of the second vertex
     * @param x3 the x coordinate of the third vertex
     * @param y3 the y coordinate of the third vertex
     * @param x4 the x coordinate of the fourth vertex
     * @param y4 the y coordinate of the fourth vertex
     */
    public synchronized void setCorners(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        setCorners(new float[] {x1, y1, x2, y2, x3, y3, x4, y4});
    }

    /**
     * Set the rectangle corresponding to this annotation to the rotated rectangle
     * delineated by the corners given.
     *
     * @param corners an array of coordinates, as an (x, y) pair per corner and four corners per quadrilateral, in the order given by the getCorners method
     */
    public synchronized void setCorners(float[] corners) {
        // Each quadrilateral needs four (x,y) pairs, so the length must be a multiple of 8.
        if (corners.length % 8 != 0)
            throw new IllegalArgumentException("Corners array must be a multiple of 8 long");
        // The caller's array is modified in place here, and again by the page transform below.
        uncrossCorners(corners);
        float minx=Float.MAX_VALUE, miny=Float.MAX_VALUE, maxx=-Float.MAX_VALUE, maxy=-Float.MAX_VALUE;
        boolean rotate = false;
        for (int i=0;i<corners.length;i+=2) {
            minx = Math.min(minx, corners[i]);
            maxx = Math.max(maxx, corners[i]);
            miny = Math.min(miny, corners[i+1]);
            maxy = Math.max(maxy, corners[i+1]);
            // Because min and max accumulate, this becomes true once the points seen so far span
            // more than 0.001 in both x and y. Any rectangle with area does this, axis-aligned or
            // not.
            rotate |= Math.abs(minx-maxx) > 0.001 && Math.abs(miny-maxy) > 0.001;
        }

        PDFArray q = new PDFArray(corners.length);
        // The bounds above are taken before the page transform, while QuadPoints are stored after
        // it.
        PDFPage page = getPage();
        if (page != null)
            toAffineTransform(page.getInverseTransform()).transform(corners, 0, corners, 0, corners.length/2);
        for (int i=0;i<corners.length;i+=8) {
            for (int j=0;j<8;j+=2) {
                // This reorders each quad from getCorners order (BL, BR, TL, TR) to TL, TR, BR,
                // BL: j = 0, 2, 4, 6 reads offsets 4, 6, 2, 0. getCorners applies the same mapping
                // in reverse.
                int off = (j+4)%8;
                off = off<=2 ? 2-off : off;
                q.add(PDFNumber.valueOf(corners[i+off]));
                q.add(PDFNumber.valueOf(corners[i+off+1]));
            }
        }
        PDFObject qp;

        // Optimize common cases (where the corners form a simple axis-aligned rectangle)
        float[] af = q.toFloats((float[])null);
        // In TL, TR, BR, BL order, this matches a single quad whose left x, right x, top y and
        // bottom y each coincide. Rect alone then describes it, so QuadPoints is dropped.
        if (af.length == 8 && af[0] == af[6] && af[2] == af[4] && af[1] == af[3] && af[5] == af[7]) {
            qp = remove("QuadPoints");
        } else {
            qp = put("QuadPoints", q);
        }
        if (rotate) {
            // For example, corners spanning 0 to 10 give a rectangle from -0.01 to 10.01.
            minx -= 0.01;
            miny -= 0.01;
            maxx += 0.01;
            maxy += 0.01;
        }
        super.setRectangle(minx, miny, maxx, maxy);
        // The new value reported is the reordered, page-transformed array. The old value is null
        // when there were no QuadPoints before.
        fireChange("corners", qp instanceof PDFArray ? ((PDFArray)qp).toFloats((float[])null) : null, corners);
    }

    /**
     * Calls setCorners with the corners of the rectangle or quadrilateral
     * described by the shape
     * 
     * @param shape a quadrilateral or rectangle representing the link
     */
    public void setCorners(Shape shape) {
        setCorners(shapeToCorners(shape));
    }

    /**
     * Set the rectangle corresponding to this annotation.
     *
     * @param x1 the x coordinate of the left edge
     * @param y1 the y coordinate of the bottom edge
     * @param x2 the x coordinate of the right edge
     * @param y2 the y coordinate of the top edge
     */
    @Override
    public void setRectangle(float x1,float y1,float x2,float y2) {
        setCorners(x1,y1,x2,y1,x1,y2,x2,y2);
    }

    /**
     * Return the corners of this annotation as the four position
     * (x,y pairs) of the corners, unrotated, in the order
     * <b>bottom left</b>, <b>bottom right</b>, <b>top left</b>, <b>top right</b>.
     *
     * @return an array containing the x1, y1, x2, y2 (&#x2026;) position of the annotations vertices
     */
    public synchronized float[] getCorners() {
        PDFArray q = getArray("QuadPoints");
        if (q!=null) {
            float[] f = new float[q.size()];
            for (int i=0;i<f.length;i+=8) {
                for (int j=0;j<8;j+=2) {
                    int off = (j+4)%8;
                    off = off<=2 ? 2-off : off;
                    f[i+off] = q.getNumber(i+j).floatValue();
                    f[i+off+1] = q.getNumber(i+j+1).floatValue();
                }
            }
            PDFPage page = getPage();
            if (page != null)
                toAffineTransform(page.getTransform()).transform(f, 0, f, 0, f.length/2);
            return f;
        } else {
            // Without QuadPoints, the corners come from the rectangle, which also resolves a
            // pending layout box. For example, [0 0 10 5] gives 0,0 10,0 0,5 10,5.
            float[] f = getRectangle();
            if (f==null) {
                return null;
            } else {
                return new float[] { f[0], f[1], f[2], f[1], f[0], f[3], f[2], f[3] };
            }
        }
    }

    @Override
    AffineTransform getPageTransform(PDFPage defaultpage) {
        AffineTransform at = super.getPageTransform(defaultpage);
        if (containsKey("QuadPoints"))
            transformRectangle(getArray("QuadPoints"), at);
        return at;
    }

    // The first four points of each closed part of the shape, one quadrilateral per part;
    // setCorners puts each into getCorners() order
    static float[] shapeToCorners(Shape shape) {
        java.util.List<float[]> quads = new java.util.ArrayList<float[]>();
        float[] seg = new float[6], quad = null;
        int n = 0;
        for (java.awt.geom.PathIterator pi = shape.getPathIterator(null); !pi.isDone(); pi.next()) {
            int type = pi.currentSegment(seg);
            if (type == java.awt.geom.PathIterator.SEG_MOVETO) {
                quad = new float[8];
                n = 0;
            }
            if (quad != null && type != java.awt.geom.PathIterator.SEG_CLOSE && n < 4) {
                quad[n*2] = seg[0];
                quad[n*2+1] = seg[1];
                if (++n == 4)
                    quads.add(quad);
            }
        }
        float[] corners = new float[quads.size()*8];
        for (int i=0;i<quads.size();i++)
            System.arraycopy(quads.get(i), 0, corners, i*8, 8);
        return corners;
    }

    // Swaps the vertices of any quadrilateral whose diagonals don't cross, so the corners are in getCorners() order
    static void uncrossCorners(float[] coords) {
	for (int i=0;i<coords.length;i+=8) {
	    // In getCorners order, vertex 0 to 2 and vertex 1 to 3 are the left and right sides, so
	    // they meet only when the points were given round the perimeter. For example,
	    // (0,0),(10,0),(10,5),(0,5) becomes (0,0),(10,0),(0,5),(10,5).
	    if (Line2D.linesIntersect(
		    coords[i+0], coords[i+1], coords[i+4], coords[i+5], 
		    coords[i+2], coords[i+3], coords[i+6], coords[i+7]
		)) {
		float t;
		t=coords[i+2]; coords[i+2]=coords[i+6]; coords[i+6]=t;
		t=coords[i+3]; coords[i+3]=coords[i+7]; coords[i+7]=t;
		t=coords[i+4]; coords[i+4]=coords[i+6]; coords[i+6]=t;
		t=coords[i+5]; coords[i+5]=coords[i+7]; coords[i+7]=t;
		t=coords[i+2]; coords[i+2]=coords[i+4]; coords[i+4]=t;
		t=coords[i+3]; coords[i+3]=coords[i+5]; coords[i+5]=t;
	    }
	}
    }
}
