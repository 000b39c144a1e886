package org.galteza.graph;

import java.awt.Color;
import java.awt.Paint;

import org.galteza.graph.output.Output;

/**
 * A flat polygon in the graph, filled with the colour of its style, shaded by the light
 * of the graph and outlined along the edges its style names. The face is seen from the
 * side on which its points run clockwise; from the other side it is a back face.
 * A polygon of two points is a line.
 */
public class AreaPolygon extends GraphShape {

    private Point[] p;
    private final Style style;

    public AreaPolygon(String name, Point a, Point b, Point c, Point d, Style style) {
        this(name, new Point[] { a, b, c, d }, style);
    }

    public AreaPolygon(String name, Point[] points, Style style) {
        super(name);
        this.p = points.clone();
        this.style = style;
    }

    /**
     * A polygon through the points, turned so that it is seen from the side where
     * <code>viewer</code> lies.
     */
    static AreaPolygon facing(String name, Point[] points, Point viewer, Style style) {
        double[] n = normal(points);
        Point c = centre(points);
        double d = n[0]*(viewer.x()-c.x()) + n[1]*(viewer.y()-c.y()) + n[2]*(viewer.z()-c.z());
        if (d > 0) {
            Point[] r = new Point[points.length];
            for (int i = 0; i < r.length; i++)
                r[i] = points[points.length-1-i];
            points = r;
        }
        return new AreaPolygon(name, points, style);
    }

    // Newell's normal. It points away from the side the face is seen from.
    private static double[] normal(Point[] p) {
        double nx = 0, ny = 0, nz = 0;
        for (int i = 0; i < p.length; i++) {
            Point a = p[i], b = p[(i+1) % p.length];
            nx += (a.y() - b.y()) * (a.z() + b.z());
            ny += (a.z() - b.z()) * (a.x() + b.x());
            nz += (a.x() - b.x()) * (a.y() + b.y());
        }
        return new double[] { nx, ny, nz };
    }

    private static Point centre(Point[] p) {
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < p.length; i++) {
            x += p[i].x();
            y += p[i].y();
            z += p[i].z();
        }
        return new Point(x/p.length, y/p.length, z/p.length);
    }

    void transform(Transform t) {
        for (int i = 0; i < p.length; i++)
            p[i] = t.apply(p[i]);
    }

    public BoundingBox getBoundingBox() { return new BoundingBox(p); }
    BoundingBox getShapeBox() { return new BoundingBox(p); }
    double depth() { return centre(p).z(); }

    void paint(Output out, boolean removeBackface) {
        Graph g = style.getGraph();
        if (p.length > 2) {
            double[] n = normal(p);
            // Seen from the front when the normal points away from the viewer
            boolean front = n[2] < 0;
            if (n[2] == 0 && removeBackface)
                return;
            if (!front && removeBackface)
                return;
            double[] xs = new double[p.length], ys = new double[p.length];
            for (int i = 0; i < p.length; i++) {
                xs[i] = p[i].x();
                ys[i] = p[i].y();
            }
            out.setColor(shade(style.getColor(), n, front, g));
            out.poly("area", xs, ys, p.length);
        }
        out.setColor(g == null ? Style.defaultBorderColor : g.getDefaultBorderColor());
        out.setLineThickness(!Double.isNaN(style.lineThickness) ? style.lineThickness : g == null ? Style.defaultLineThickness : g.getDefaultLineThickness());
        out.setLineDash(0, 0, 0);
        if (p.length == 2) {
            out.setColor(style.getColor());
            out.line(p[0].x(), p[0].y(), p[1].x(), p[1].y());
            return;
        }
        for (int i = 0; i < p.length; i++) {
            if (style.edges().isSet(i)) {
                Point a = p[i], b = p[(i+1) % p.length];
                out.line(a.x(), a.y(), b.x(), b.y());
            }
        }
    }

    /**
     * The colour of a face lit by the light of the graph. With light level L (0 to 100) a
     * face turned away from the light keeps 1-L/100 of its colour.
     */
    private static Paint shade(Paint paint, double[] n, boolean front, Graph g) {
        if (g == null || !(paint instanceof Color))
            return paint;
        double l = Math.sqrt(n[0]*n[0] + n[1]*n[1] + n[2]*n[2]);
        if (l == 0)
            return paint;
        // the outward normal of the side the viewer sees
        double s = front ? -1/l : 1/l;
        double level = g.getLightLevel() / 100.0;
        double f = (1 - level) + level * g.getLightVector().intensity(n[0]*s, n[1]*s, n[2]*s);
        Color c = (Color) paint;
        return new Color((int) Math.round(c.getRed()*f), (int) Math.round(c.getGreen()*f), (int) Math.round(c.getBlue()*f), c.getAlpha());
    }
}
