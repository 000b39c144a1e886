package org.galteza.graph.output;

import java.awt.Paint;

import org.galteza.graph.BoundingBox;
import org.galteza.graph.Point;
import org.galteza.graph.Style;

/**
 * Where a graph is drawn. Coordinates run right and up, in the units of the output.
 * Text alignment is the bit mask described in {@link Style}.
 */
public abstract class Output {

    /** The alignment used for a direction the style of a text leaves open */
    protected int textAlign = 12;

    /** The area of the output the graph is drawn in */
    public abstract BoundingBox getCanvas();

    public abstract void setLineThickness(double thickness);
    public abstract void setLineDash(double dashlength, double dashgap, double dashphase);
    public abstract void setColor(Paint paint);
    public abstract void line(double x1, double y1, double x2, double y2);
    /** Fill the polygon of the first <code>pl</code> points */
    public abstract void poly(String type, double[] xp, double[] yp, int pl);
    /** The box the text covers when drawn at the origin */
    public abstract BoundingBox getTextBox(String text, Style style);
    public abstract void text(String text, double x, double y, Style style);

    public boolean canRotate() { return false; }
    public boolean canPattern() { return false; }

    /**
     * Where to start text, given its anchor, its width and the height of its top above the
     * baseline, so that it stands as <code>align</code> says.
     */
    protected Point getTextAnchor(double x, double y, double width, double height, int align) {
        if ((align & 42) == 0)
            align |= textAlign & 42;
        if ((align & 21) == 0)
            align |= textAlign & 21;
        if ((align & 2) != 0)
            x -= width;
        else if ((align & 32) != 0)
            x -= width / 2;
        if ((align & 1) != 0)
            y -= height;
        else if ((align & 16) != 0)
            y -= height / 2;
        return new Point(x, y);
    }

    /**
     * Rotate a point about an origin, anticlockwise by the angle in degrees.
     */
    protected Point rotate(Point origin, Point p, double degrees) {
        if (degrees == 0)
            return p;
        double a = Math.toRadians(degrees), dx = p.x() - origin.x(), dy = p.y() - origin.y();
        return new Point(origin.x() + dx * Math.cos(a) - dy * Math.sin(a), origin.y() + dx * Math.sin(a) + dy * Math.cos(a));
    }
}
