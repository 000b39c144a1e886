package org.galteza.pdf2;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;

/**
 * Link information applied to an area of the page
 */

public final class AnnotationLink extends PDFAnnotation {
    /**
     * Holds the layout box whose position sets this link's rectangle. The rectangle is set the
     * first time getRectangle runs after the box's parent is flushed.
     */
    private LayoutBox.Box pendingBox;
    private float pendingOffsetX, pendingOffsetY;
    
    AnnotationLink(be root) {
        super(root);
    }
    
    /**
     * Create a new <code>AnnotationLink</code>, which is initially invisible.
     */
    public AnnotationLink() {
        super("Link");
        // With a null style the link is invisible: no color, a zero-width border, no highlight,
        // and printable.
        setStyle(null);
    }
    
    /**
     * Set the {@link PDFAction} that should be performed
     * when this link is clicked. Any destination set on the link is removed.
     * 
     * @see #getAction
     */
    public synchronized void setAction(PDFAction action) {
        bc a;
        if (action == null) {
            a = e("A");
        } else {
            action.u();
            a = b("A", action);
            if (getPage()!=null) {
                OutputProfile profile = getPage().D();
                profile.set(OutputProfile.Feature.Actions);
                action.a(profile);
            }
        }
        // Dest is removed in both branches, so a link keeps an action or a destination, never
        // both.
        e("Dest");
        l.firePropertyChange("action", a instanceof PDFAction ? a : null, action);
    }
    
    /**
     * Get the {@link PDFAction} that should be performed
     * when this link is clicked, falling back to the link's destination.
     * 
     * @return the action, or <code>null</code> if no action is set
     */
    public synchronized PDFAction getAction() {
        // An A entry takes precedence over Dest.
        PDFAction a = r("A");
        if (a == null) {
            a = r("Dest");
        }
        return a;
    }

    synchronized void setPendingBox(LayoutBox.Box box, float offsetX, float offsetY) {
        this.pendingBox = box;
        this.pendingOffsetX = offsetX;
        this.pendingOffsetY = offsetY;
    }

    @Override
    synchronized public float[] getRectangle() {
        // Clearing pendingBox first makes this run only once. For example, offset (100,700) with a
        // box of left 10, top -20, right 60 and bottom -40 gives corners 110,680 and 160,660.
        // setCorners then turns these into the bounds 110,660 to 160,680.
        if (pendingBox != null && pendingBox.getParent().isFlushed()) {
            LayoutBox.Box box = pendingBox;
            pendingBox = null;
            setRectangle(pendingOffsetX + box.getLeft(), pendingOffsetY + box.getTop(), pendingOffsetX + box.getRight(), pendingOffsetY + box.getBottom());
        }
        return super.getRectangle();
    }
    
    /**
     * Set the style of the {@link PDFStyle#getLineColor border}
     * and highlighting effect of the link. Without a usable line color
     * the link has no visible border.
     *
     * @see #getStyle
     */
    public synchronized void setStyle(PDFStyle style) {
        // A missing line color, or one rejected by PDFStyle.b, gives the invisible form.
        if (style == null || style.getLineColor() == null || !PDFStyle.b(style.getLineColor())) {
            e("C"); 
            // A zero-width border, so nothing is drawn
            b("Border", new bo(new float[] { 0, 0, 0})); 
            b("H", bq.b("N"));
            be bs;
            bs = new be("Border");
            bs.b("S", bq.b("S"));
            bs.b("W", br_2.b(0));
            b("BS", bs);
            setPrintable(true);
        } else {
            // Border holds 0, 0 and the line width, plus the dash array as a fourth entry when
            // there is one.
            bo border = new bo(4);
            border.c(br_2.b(0));
            border.c(br_2.b(0));
            border.c(br_2.a(style.getLineWeighting()));
            b("Border", border);
            if (style.getLineDashPattern() != null) {
                border.c(new bo(style.getLineDashPattern()));
            }           
            b("C", new bo((Color)style.getLineColor()));
            be bs;
            bs = new be("Border");
            b("BS", bs);
            bs.b("W", br_2.a(style.getLineWeighting()));
            // A dash pattern takes precedence over the form style, and H is left as it was.
            if (style.getLineDashPattern() != null) {
                if (!bs.g("S")) {
                    bs.b("S", bq.b("D"));
                    bs.b("D", new bo(style.getLineDashPattern()));
                }
            } else if (style.getFormStyle() == 3) {
                b("H", bq.b("O"));
                bs.b("S", bq.b("U"));
            } else if (style.getFormStyle() == 2) {
                e("H");
                bs.b("S", bq.b("B"));
            } else if (style.getFormStyle() == 5) {
                b("H", bq.b("O"));
                bs.b("S", bq.b("S"));                
            } else if (style.getFormStyle() == 4) {
                b("H", bq.b("I"));
                bs.b("S", bq.b("S")); 
            } else {
                b("H", bq.b("N"));
                bs.b("S", bq.b("S")); 
            }
            setPrintable(false);
        }
    }
    
    /**
     * Get the style of the link. Only the width, dash pattern, color and
     * form style attributes of the {@link PDFStyle} will be set.
     * 
     * @see #setStyle
     */
    public synchronized PDFStyle getStyle() {
        PDFStyle style = new PDFStyle();
        bo n;
        if ((n = l("Border")) != null) {
            style.setLineWeighting(n.h(2).o());
            bc dash = n.d(3);
            if (dash instanceof bo) {
                bo darr = (bo)dash;
                float[] da = new float[darr.n()];
                for (int i=0;i<da.length;i++)
                    da[i] = darr.h(i).o();
                style.setLineDash(da,0);
            }
        }
        if (g("C")) {
            style.setLineColor(getColor());
        } if (g("W")) {
            style.setLineWeighting(m("W").o());
        } if (!g("H")) {
            if (g("S") && j("S").d("B")) {
                style.setFormStyle(2);
            }
        } else {
            String s = j("H").n();
            if (s.equals("N")) {
                style.setFormStyle(0);
            } else if (s.equals("O")) {
                if (g("S") && j("S").d("U")) {
                    style.setFormStyle(3);
                } else {
                    style.setFormStyle(5);
                }
            } else if (s.equals("I")) {
                style.setFormStyle(4);
            }
        }
        return style;
    }
    
    /**
     * Set the location of the link, defined using the coordinates of 
     * the four corners of the link, in the same order as returned by
     * {@link #getCorners}.
     * The coordinates are relative to the bottom left hand corner of the page
     * 
     * @param x1 the x coordinate of the first point 
     * @param y1 the y coordinate of the first point 
     * @param x2 the x coordinate of the second point 
     * @param y2 the y coordinate of the second point 
     * @param x3 the x coordinate of the third point 
     * @param y3 the y coordinate of the third point 
     * @param x4 the x coordinate of the fourth point 
     * @param y4 the y coordinate of the fourth point 
     */
    public synchronized void setCorners(float x1,float y1,float x2,float y2,float x3,float y3,float x4,float y4) {
        setCorners(new float[] {x1,y1,x2,y2,x3,y3,x4,y4});
    }
    
    /**
     * Set the location of the link, defined using multiple sets of coordinates of 
     * the four corners of the link, in the same order as returned by
     * {@link #getCorners}.
     * The coordinates are relative to the bottom left hand corner of the page
     * @param points each group of eight elements holds the x and y coordinates
     * of the four corners of one area. The array length must be a multiple of eight. 
     */
    public synchronized void setCorners(float[] points) {
        // An empty array passes this check. The bounds then stay at plus or minus Float.MAX_VALUE.
        if (points.length % 8 != 0) throw new IllegalArgumentException("Corners array must be a multiple of 8 long");
        // The caller's array is changed in place, first here and then by the page transform. The
        // "corners" event reports the changed array.
        untangleCorners(points);
        // The bounds are computed before the page transform, so the Rect uses the caller's
        // coordinates while QuadPoints hold the transformed ones.
        float minx = Float.MAX_VALUE, miny = Float.MAX_VALUE, maxx = -Float.MAX_VALUE, maxy = -Float.MAX_VALUE;
        for (int i=0;i<points.length;i+=2) {
            minx = Math.min(minx, points[i]);
            maxx = Math.max(maxx, points[i]);
            miny = Math.min(miny, points[i+1]);
            maxy = Math.max(maxy, points[i+1]);
        }
        bo a = new bo(points.length);
        PDFPage page;
        if ((page = getPage()) != null) {
            page.B().transform(points,0,points,0,points.length/2);
        }
        // For setRectangle's corners this writes (x1,y2), (x2,y2), (x2,y1), (x1,y1).
        for (int b=0;b<points.length;b+=8) {
            for (int i=0;i<8;i+=2) {
                int j = (i+4)%8; if (j <= 2) j = 2-j; // eg, 0,1,2,3,4,5,6,7 -> 4,5,6,7,2,3,0,1
                a.c(br_2.a(points[b+j]));
                a.c(br_2.a(points[b+j+1]));
            }
        }
        // A plain rectangle needs no QuadPoints
        float[] ret = a.a((float[]) null);
        bc x;
        // For example, with no page transform, setRectangle(10,20,110,50) gives
        // 10,50,110,50,110,20,10,20. This passes the test, so only the Rect is kept.
        if (ret.length == 8 && ret[0] == ret[6] && ret[2] == ret[4] && ret[1] == ret[3] && ret[5] == ret[7]) {
            x = e("QuadPoints");
        } else {
            x = b("QuadPoints", a);
        }
        // super is called directly because this class's setRectangle calls setCorners and would
        // recurse.
        super.setRectangle(minx,miny,maxx,maxy);
        l.firePropertyChange("corners", x instanceof bo ? ((bo)x).a((float[]) null) : null, points);
    }
    
    /**
     * Set the location of the link, defined using two opposite corners
     * of the link (the other two corners are determined from these).
     * The coordinates are relative to the bottom left hand corner of the page
     * 
     * @param x1 the x coordinate of the first corner
     * @param y1 the y coordinate of the first corner
     * @param x2 the x coordinate of the opposite corner
     * @param y2 the y coordinate of the opposite corner
     */
    @Override
    public void setRectangle(float x1, float y1, float x2, float y2) {
        // The corner order is the same one getCorners rebuilds from a plain Rect.
        setCorners(x1,y1,x2,y1,x1,y2,x2,y2);
    }

    /**
     * Return the areas of the page that will respond to a stimulus, as an 
     * array of float pairs defining the coordinates of the four corners of
     * each area.
     */
    public synchronized float[] getCorners() {
        bo a = l("QuadPoints");
        if (a != null) {
            float[] f = new float[a.n()];
            for (int b=0;b<f.length;b+=8) {
                for (int i=0;i<8;i+=2) {
                    // This index mapping is its own inverse, so it undoes the reordering done in
                    // setCorners.
                    int j = (i+4)%8; if (j <= 2) j = 2-j; 
                    f[b+j] = a.h(b+i).o();
                    f[b+j+1] = a.h(b+i+1).o();
                }
            }
            PDFPage page;
            if ((page = getPage()) != null) {
                page.C().transform(f,0,f,0,f.length/2);
            }
            return f;
        } else {
            float[] f = getRectangle();
            // Returns null when the link has neither QuadPoints nor a rectangle.
            if (f == null) return null;
            return new float[] { f[0],f[1],f[2],f[1],f[0],f[3],f[2],f[3] };
        }
    }
    
    /* Includes the QuadPoints in the annotation transform */
    @Override
    AffineTransform a(PDFPage page) {
        AffineTransform af = super.a(page);
        if (g("QuadPoints")) {
            a(l("QuadPoints"), af);
        }
        return af;
    }

    /**
     * When the first-to-third segment crosses the second-to-fourth segment, corners 3 and 4 are
     * swapped. For example, (0,0), (10,0), (10,5), (0,5) becomes (0,0), (10,0), (0,5), (10,5).
     */
    static void untangleCorners(float[] corners) {
        for (int i=0;i<corners.length;i+=8) {
            if (Line2D.linesIntersect(corners[i+0],corners[i+1],corners[i+4],corners[i+5],corners[i+2],corners[i+3],corners[i+6],corners[i+7])){
                float t = corners[i+2]; corners[i+2] = corners[i+6]; corners[i+6] = t;
                    t = corners[i+3]; corners[i+3] = corners[i+7]; corners[i+7] = t;

                t = corners[i+4]; corners[i+4] = corners[i+6]; corners[i+6] = t;
                    t = corners[i+5]; corners[i+5] = corners[i+7]; corners[i+7] = t;

                t = corners[i+2]; corners[i+2] = corners[i+4]; corners[i+4] = t;
                    t = corners[i+3]; corners[i+3] = corners[i+5]; corners[i+5] = t;
            }
        }
    }
}
