package org.galteza.graph;

import java.util.HashMap;
import java.util.Map;

import org.galteza.graph.math.Curve;
import org.galteza.graph.output.Output;

/**
 * A graph of lines, one for each curve set with {@link #setCurve(String,Curve)}.
 * The points of a curve can be marked with "square", "circle", "diamond" or
 * "triangle" by {@link #setCurveMarker}.
 */
public class LineGraph extends AbstractLineGraph {

    private double linethickness = 1;
    private final Map markers = new HashMap();

    public LineGraph() {
    }

    /** The thickness of the lines, in points */
    public void optionLineThickness(double d) {
        this.linethickness = d;
    }

    /** Mark the data points of a curve: "square", "circle", "diamond", "triangle" or null for none */
    public void setCurveMarker(String name, String marker) {
        markers.put(new Integer(key.find(name)), marker);
    }

    protected void complete() {
        plotLines(new HashMap());
    }

    protected double plotLine(int series, Curve data, double lv, double rv, double lx, double rx, double depth, boolean last, Map state) {
        double v = data.get(rx);
        if (Double.isNaN(v) || Double.isInfinite(v) || v > absolutemaxy || v < absoluteminy)
            return v;
        key.needKey(series);
        Style s = new Style(key.getColor(series)).bind(this);
        s.lineThickness = linethickness;
        if (!Double.isNaN(lx)) {
            double w = data.get(lx);
            if (!Double.isNaN(w) && !Double.isInfinite(w) && w <= absolutemaxy && w >= absoluteminy)
                addElement(new AreaPolygon(this.key.getKey(series), new Point[] { new Point(lx, w, -depth/2), new Point(rx, v, -depth/2) }, s));
        }
        String marker = (String) markers.get(new Integer(series));
        if (marker != null && data.point(rx))
            addElement(new Marker(marker, new Point(rx, v, -depth/2), s));
        return v;
    }

    /**
     * A marker on a data point. It keeps its size, like text.
     */
    private static final class Marker extends GraphShape {
        private Point p;
        private final Style style;

        Marker(String type, Point p, Style style) {
            super(type);
            this.p = p;
            this.style = style;
        }

        void transform(Transform t) { p = t.apply(p); }
        double depth() { return p.z(); }
        BoundingBox getShapeBox() { return new BoundingBox(p, p); }

        public BoundingBox getBoundingBox() {
            double r = size();
            return new BoundingBox(new Point(p.x()-r, p.y()-r, p.z()), new Point(p.x()+r, p.y()+r, p.z()));
        }

        private double size() {
            return 1.5 + 1.5 * (Double.isNaN(style.lineThickness) ? 1 : style.lineThickness);
        }

        void paint(Output out, boolean removeBackface) {
            double r = size();
            int n = name.equals("circle") ? 16 : name.equals("triangle") ? 3 : 4;
            double start = name.equals("square") ? 45 : 90;
            double[] xs = new double[n], ys = new double[n];
            for (int i = 0; i < n; i++) {
                double a = Math.toRadians(start - 360.0 * i / n);
                xs[i] = p.x() + r * Math.cos(a);
                ys[i] = p.y() + r * Math.sin(a);
            }
            out.setColor(style.getColor());
            out.poly(name, xs, ys, n);
        }
    }
}
