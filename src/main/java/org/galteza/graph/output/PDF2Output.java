package org.galteza.graph.output;

import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;

import org.galteza.graph.BoundingBox;
import org.galteza.graph.Graph;
import org.galteza.graph.Point;
import org.galteza.graph.Style;
import org.galteza.pdf2.PDFFont;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFStyle;
import org.galteza.pdf2.StandardCJKFont;
import org.galteza.pdf2.StandardFont;

/**
 * A subclass of {@link Output} for rendering to a {@link org.galteza.pdf2.PDFPage PDFPage}
 * object (supplied to the constructor).
 */
public class PDF2Output extends Output {

    private PDFPage page = null;
    private PDFStyle style;
    private Graph graph;
    private Paint paint;
    private float ox, oy, w, h;
    private float thickness;
    private float dashlength, dashgap, dashphase;
    /**
     * Keys are the lower-cased font name, a space, and the style number, as built by setFontMap.
     */
    private Map fontmap;

    // The pending line segment, not yet drawn; the sentinel values mean "no point"
    private double linex1 = 123809456, liney1 = -123456456, linex2 = 123809456, liney2 = -123456456;

    /**
     * Create a new PDF2Output that draws on a specified {@link org.galteza.pdf2.PDFPage PDFPage}
     */
    public PDF2Output(PDFPage p, float x1, float y1, float x2, float y2) {
        fontmap = new HashMap();
        textAlign = 12; 
        page = p;
        // Corners may come in either order: (100, 50) and (20, 10) give origin (20, 10), width 80
        // and height 40.
        ox = Math.min(x2,x1);
        oy = Math.min(y1,y2);
        w = Math.abs(x2-x1);
        h = Math.abs(y1-y2);
        style = new PDFStyle();
    }

    /**
     * This Output supports rotating elements
     */
    public final boolean canRotate() { return true; }
    /**
     * This Output supports patterns
     */
    public final boolean canPattern() { return true; }

    public void render(Graph graph) {
        this.graph = graph;
        graph.toCanvas(this);
        // Paints the last pending line, which would otherwise stay unpainted once drawing ends.
        flushPath();
        // Cleared so getGraph() returns null outside render.
        this.graph = null;
    }

    /** 
     * Return the {@link Graph} we're currently rendering, or null
     */
    public Graph getGraph() { 
        return graph; 
    } 

    /**
     * Return the area of this output's image we can currently draw on.
     */
    public BoundingBox getCanvas() {
        return new BoundingBox(new Point(ox, oy), new Point(ox + w, oy + h));
    }

    /**
     * Set the current width for lines, in user units
     */        
    public void setLineThickness(double new_thickness) {
        // Flushes before the change so the pending path is painted with the width it was drawn
        // with. Colour and dash setters do the same, so one path always has a single style.
        if (new_thickness != thickness)
            flushPath();
        thickness = (float)new_thickness;
    }
    /**
     * Set the current dash pattern for lines. It will not affect already drawn lines.
     */
    public void setLineDash(double dashlength, double dashgap, double dashphase) {
        if (dashlength == 0 || dashgap == 0)
            dashphase = dashgap = dashlength = 0;    // a zero length or gap means no pattern
        // Keeps the phase within one period: length 3, gap 2, phase 12 gives phase 2.
        dashphase = dashlength == 0 ? 0 : dashphase % (dashlength + dashgap);
        if (dashlength != this.dashlength || dashgap != this.dashgap || dashphase != this.dashphase)
            flushPath();
        this.dashphase = (float)dashphase;
        this.dashlength = (float)dashlength;
        this.dashgap = (float)dashgap;
    }
    /**
     * Set the current color for drawing shapes. This won't affect any already drawn shapes.
     */
    public void setColor(Paint paint) {
        // A null paint is ignored and the previous colour kept. An equal paint leaves the current
        // path unbroken.
        if (paint != null && (this.paint == null || !this.paint.equals(paint))) {
            this.paint = paint;
            flushPath();
        }
    }
    /**
     * This implementation joins any line that shares an end point with the pending line
     * into one path. If it can't, it draws the pending path and keeps the new line as pending.
     */
    public void line(double x1, double y1, double x2, double y2) {
        // The style object is shared with poly() and text(), so each method resets every property
        // it relies on, including the fill colour text() sets.
        style.setLineColor(paint);
        style.setFillColor(null);
        style.setLineWeighting(thickness);
        style.setLineDash(dashlength, dashgap, dashphase);
        page.setStyle(style);
        // There are three states. In the first, nothing is pending and all four are sentinels. In
        // the second, a whole segment is held but not yet sent to the page. In the third, a path
        // has begun on the page: linex1/liney1 are sentinels and linex2/liney2 hold its open end.
        // A real coordinate equal to a sentinel is read as no point.
        if (linex1 == 123809456 && linex2 == 123809456 && liney1 == -123456456 && liney2 == -123456456) {
            linex1 = x1;
            liney1 = y1;
            linex2 = x2;
            liney2 = y2;
        } else if (x1 == linex2 && y1 == liney2) {
            if (linex1 != 123809456 && liney1 != -123456456) {
                page.pathMove(toPdfX(linex1), toPdfY(liney1));
                page.pathLine(toPdfX(linex2), toPdfY(liney2));
            }
            page.pathLine(toPdfX(x2), toPdfY(y2));
            linex1 = 123809456;
            liney1 = -123456456;
            linex2 = x2;
            liney2 = y2;
        } else if (x2 == linex2 && y2 == liney2) {
            if (linex1 != 123809456 && liney1 != -123456456) {
                page.pathMove(toPdfX(linex1), toPdfY(liney1));
                page.pathLine(toPdfX(linex2), toPdfY(liney2));
            }
            page.pathLine(toPdfX(x1), toPdfY(y1));
            linex1 = 123809456;
            liney1 = -123456456;
            linex2 = x1;
            liney2 = y1;
        } else if (x2 == linex1 && y2 == liney1) {
            if (linex2 != 123809456 && liney2 != -123456456) {
                page.pathMove(toPdfX(linex2), toPdfY(liney2));
                page.pathLine(toPdfX(linex1), toPdfY(liney1));
            }
            page.pathLine(toPdfX(x1), toPdfY(y1));
            linex1 = 123809456;
            liney1 = -123456456;
            linex2 = x1;
            liney2 = y1;
        } else if (x1 == linex1 && y1 == liney1) {
            if (linex2 != 123809456 && liney2 != -123456456) {
                page.pathMove(toPdfX(linex2), toPdfY(liney2));
                page.pathLine(toPdfX(linex1), toPdfY(liney1));
            }
            page.pathLine(toPdfX(x2), toPdfY(y2));
            linex1 = 123809456;
            liney1 = -123456456;
            linex2 = x2;
            liney2 = y2;
        } else {
            // No shared end point: paint whatever is pending and hold the new line instead.
            flushPath();
            linex1 = x1;
            liney1 = y1;
            linex2 = x2;
            liney2 = y2;
        }           
    }
    public void poly(String type, double[] xp, double[] yp, int pl) {
        // Pending lines are painted before the shared style switches to fill only.
        flushPath();
        style.setLineColor(null);
        style.setFillColor(paint);
        style.setLineWeighting(thickness);
        style.setLineDash(dashlength, dashgap, dashphase);
        page.setStyle(style);
        float[] x = new float[pl];
        float[] y = new float[pl];
        // Only the first pl points are converted. A pl larger than xp or yp throws
        // ArrayIndexOutOfBoundsException.
        for (int i=0; i<pl; i++) {
            x[i] = toPdfX(xp[i]);
            y[i] = toPdfY(yp[i]);
        }
        page.drawPolygon(x, y);
    }

    private float toPdfX(double x) {
        // Coordinates pass through unchanged apart from narrowing to float, so callers draw in
        // page units.
        return (float)(x);
    }

    private float toPdfY(double y) {
        return (float)(y);
    }
    private void flushPath() {
        // Nothing is pending when the open end holds the sentinel.
        if (linex2 == 123809456 && liney2 == -123456456) 
            return;
        // A held segment was never sent to the page, so it is sent now before painting.
        if (linex1 != 123809456 && liney1 != -123456456) {
            page.pathMove(toPdfX(linex1), toPdfY(liney1));
            page.pathLine(toPdfX(linex2), toPdfY(liney2));
        }
        // Strokes the whole joined path at once, using the style set by the last line() call.
        page.pathPaint();
        linex1 = 123809456; liney1 = -123456456;
        linex2 = 123809456; liney2 = -123456456;
    }

    /**
     * Map a font name (lower-cased) and font style, as given in a {@link Style}, to the
     * specified PDFFont. Mapped fonts are used before the built-in fonts when drawing text.
     */
    public void setFontMap(String fontname, int fontstyle, PDFFont font) {
        fontmap.put(fontname.toLowerCase() + " " + fontstyle, font);
    }

    /**
     * Get a PDFFont object with the specified family and font style. A font set with
     * {@link #setFontMap setFontMap} is used first; otherwise the family is one of
     * courier/monospaced, times/serif, helvetica/sansserif/sans-serif, symbol, zapfdingbats
     * or one of the CJK fonts, and anything else falls back to Helvetica.
     */
    private PDFFont findFont(String fontname, int fontstyle) {
        // Styles outside 0 to 3 fall back to 0.
        if (fontstyle < 0 || fontstyle > 3)
            fontstyle = 0;
        // Mapped fonts match only when fontname is already lower case, since setFontMap
        // lower-cases its key.
        if (fontmap.containsKey(fontname + " " + fontstyle)) 
            return (PDFFont)fontmap.get((fontname + " " + fontstyle));
        // Interning lets == match the string literals below, which the language interns.
        fontname = fontname.intern();
        int font = -1;
        // Standard font numbers come in blocks of four styles: times 0-3, helvetica 4-7, courier
        // 8-11. Symbol and zapfdingbats ignore the style.
        if (fontname == "courier" || fontname == "monospaced")  font = 8 + fontstyle;
        if (fontname == "times" || fontname == "serif")         font = 0 + fontstyle;
        if (fontname == "helvetica" || fontname == "sansserif" || fontname == "sans-serif")  font = 4 + fontstyle;
        if (fontname == "symbol")                               font = 12;
        if (fontname == "zapfdingbats")                         font = 13;
        if (font >= 0)
            return new StandardFont(font);
        // The array position is the CJK font number, so the order must not change.
        String[] cjk = {"stsong", "msung", "mhei", "heiseimin", "heiseikakugo", "hygothic", "hysmyeongjo"};
        for (int i=0; i<cjk.length; i++)
            if (cjk[i] == fontname)
                return new StandardCJKFont(i, fontstyle);
        return new StandardFont(4 + fontstyle);
    }

    public BoundingBox getTextBox(final String text, Style style) {
        // Measures with the shared drawing style, whose font stays changed after this call.
        this.style.setFont(findFont(style.getFontName(), style.getFontStyle()), style.getFontSize());
 
        double leftx = this.style.getTextLeft(text);
        double bottomy = this.style.getTextBottom(text);
        double width = this.style.getTextRight(text) - leftx;
        double height = this.style.getTextTop(text) - bottomy;
        Point origin = new Point(0.0, 0.0); 
        Point point = getTextAnchor(leftx, bottomy, width, height + bottomy, style.getAlign());
        Point pointRight = new Point(point.x() + width, point.y());
        Point pointTop = new Point(point.x(), point.y() + height);
        Point pointTopRight = new Point(pointTop.x() + width, pointTop.y());
        // Corners are rotated about the origin. The union of the top and bottom edges covers all
        // four rotated corners.
        pointTop = rotate(origin, pointTop, style.getRotate());
        pointTopRight = rotate(origin, pointTopRight, style.getRotate());
        pointRight = rotate(origin, pointRight, style.getRotate());
        point = rotate(origin, point, style.getRotate());
        return new BoundingBox(pointTop, pointTopRight).superset(
               new BoundingBox(point, pointRight));
    }
    public void text(final String text, final double x, final double y, Style style) {
        // Pending lines are painted first, since the style below replaces the line and fill
        // colours.
        flushPath();
        this.style.setFont(findFont(style.getFontName(), style.getFontStyle()), style.getFontSize());
        this.style.setFillColor(style.getColor());
        this.style.setLineColor(null);
        page.setStyle(this.style); 

        double leftx = this.style.getTextLeft(text);
        double bottomy = this.style.getTextBottom(text);
        double width = this.style.getTextRight(text) - leftx;
        double height = this.style.getTextTop(text) - bottomy;
        int align = style.getAlign();
        double rotate = style.getRotate();
        if (rotate != 0.0) {
            // Rotation about the anchor is wrapped in save/restore so it does not carry over to
            // later drawing.
            page.save();
            page.rotate(toPdfX(x), toPdfY(y), rotate);
        }
        // The anchor is computed unrotated, since the page is already rotated about x, y.
        Point point = getTextAnchor(x, y, width, height + bottomy, align);
        page.drawText(text, toPdfX(point.x()), toPdfY(point.y()));
        if (rotate != 0.0)
            page.restore();
    }
}
