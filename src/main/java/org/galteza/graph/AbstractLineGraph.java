package org.galteza.graph;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.galteza.graph.math.Curve;
import org.galteza.graph.math.FunctionCurve;

/**
 * A graph of curves, each a named series. The curves are walked along X together,
 * series by series, and each subclass draws the segments.
 */
public abstract class AbstractLineGraph extends AxesGraph {

    /** How many samples are taken across the X range of a curve that is a function */
    private static final int SAMPLES = 100;

    private final TreeMap curves = new TreeMap();
    private double miny = Double.POSITIVE_INFINITY, maxy = Double.NEGATIVE_INFINITY;
    private double minx, maxx;

    /**
     * Set the curve of a series, in the default colour of the series.
     */
    public void setCurve(String name, Curve c) {
        curves.put(new Integer(key.find(name)), c);
    }

    /**
     * Set the curve of a series and its colour.
     */
    public void setCurve(String name, Curve c, Color color) {
        key.setKey(name, color);
        setCurve(name, c);
    }

    /**
     * Draw one segment of one series, from <code>lx</code> to <code>rx</code>.
     * @param series the number of the series
     * @param data the curve of the series
     * @param lv the top of the series below at lx, or NaN
     * @param rv the top of the series below at rx, or NaN
     * @param lx the left end of the segment, or NaN at the start of the series
     * @param rx the right end of the segment
     * @param depth how deep the series is drawn
     * @param last whether this is the last segment of the series
     * @param state kept for the whole graph, for the subclass's own use
     * @return the top of this series at rx, which the next series stands on
     */
    protected abstract double plotLine(int series, Curve data, double lv, double rv, double lx, double rx, double depth, boolean last, Map state);

    /**
     * Walk all the curves, calling plotLine for each segment of each series.
     */
    protected void plotLines(Map state) {
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        boolean sampled = false;
        for (java.util.Iterator i = curves.values().iterator(); i.hasNext(); ) {
            Curve c = (Curve) i.next();
            if (!Double.isInfinite(c.getMin())) lo = Math.min(lo, c.getMin());
            if (!Double.isInfinite(c.getMax())) hi = Math.max(hi, c.getMax());
            sampled |= c instanceof FunctionCurve;
        }
        if (axesminx != null) lo = axesminx.doubleValue();
        if (axesmaxx != null) hi = axesmaxx.doubleValue();
        if (Double.isInfinite(lo)) lo = Double.isInfinite(hi) ? 0 : hi - 10;
        if (Double.isInfinite(hi)) hi = lo + 10;
        minx = lo;
        maxx = hi;

        SortedSet xs = new TreeSet();
        for (java.util.Iterator i = curves.values().iterator(); i.hasNext(); ) {
            double[] s = ((Curve) i.next()).steps();
            for (int j = 0; s != null && j < s.length; j++)
                if (s[j] >= lo && s[j] <= hi)
                    xs.add(new Double(s[j]));
        }
        if (sampled || xs.isEmpty())
            for (int j = 0; j <= SAMPLES; j++)
                xs.add(new Double(lo + (hi - lo) * j / SAMPLES));
        double[] x = new double[xs.size()];
        int n = 0;
        for (java.util.Iterator i = xs.iterator(); i.hasNext(); )
            x[n++] = ((Double) i.next()).doubleValue();

        double depth = (hi - lo) / 10;
        double[] base = new double[n];
        java.util.Arrays.fill(base, Double.NaN);
        for (java.util.Iterator i = curves.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            int series = ((Integer) e.getKey()).intValue();
            Curve c = (Curve) e.getValue();
            double[] top = new double[n];
            for (int j = 0; j < n; j++) {
                double v = plotLine(series, c, j == 0 ? Double.NaN : base[j-1], base[j], j == 0 ? Double.NaN : x[j-1], x[j], depth, j == n-1, state);
                top[j] = Double.isNaN(v) ? base[j] : v;
                if (!Double.isNaN(v) && !Double.isInfinite(v)) {
                    miny = Math.min(miny, v);
                    maxy = Math.max(maxy, v);
                }
            }
            base = top;
        }
    }

    protected void postcomplete() {
        if (axesminx == null) axesminx = new Double(minx);
        if (axesmaxx == null) axesmaxx = new Double(maxx);
        if (axesminz == null) axesminz = new Double(-(maxx - minx) / 10);
        if (axesmaxz == null) axesmaxz = new Double(0);
        if (axesminy == null) axesminy = new Double(!Double.isInfinite(absoluteminy) ? absoluteminy : Double.isInfinite(miny) ? 0 : miny);
        if (axesmaxy == null) axesmaxy = new Double(!Double.isInfinite(absolutemaxy) ? absolutemaxy : Double.isInfinite(maxy) ? 1 : maxy);
        super.postcomplete();
    }
}
