package org.galteza.graph;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A graph drawn inside a set of axes: a floor, a back wall and a left wall with grid
 * lines, labelled along X (across), Y (the values) and Z (the depth, running back from 0).
 * Subclasses plot into the box and record its extents in the <code>axes*</code> fields;
 * a field left null is filled from the others.
 */
public abstract class AxesGraph extends Graph {

    /** The values plotted, by X, Y (series) and Z position */
    protected final Table data = new Table();
    /** Values outside these limits are not plotted; infinite for no limit */
    protected double absoluteminy = Double.NEGATIVE_INFINITY, absolutemaxy = Double.POSITIVE_INFINITY;
    protected Double axesminx, axesmaxx, axesminy, axesmaxy, axesminz, axesmaxz;
    protected NumberFormat xformatter, yformatter, zformatter;
    protected Style yaxestextstyle;
    /** Whether the values need a fractional part in their labels */
    protected boolean yfloat;
    private boolean xstretch, ystretch;
    private Color wallcolor = new Color(240, 240, 240);

    protected AxesGraph() {
        yaxestextstyle = new Style(Color.black, "Helvetica", 0, 8f).bind(this);
    }

    /** The lowest value plotted */
    public void optionMinY(double d) { this.absoluteminy = d; }
    /** The highest value plotted */
    public void optionMaxY(double d) { this.absolutemaxy = d; }
    /** Whether the X axis is stretched to include zero */
    public void optionXStretchToZero(boolean b) { this.xstretch = b; }
    /** Whether the Y axis is stretched to include zero */
    public void optionYStretchToZero(boolean b) { this.ystretch = b; }
    public void optionAxesTextStyle(Style s) { if (s != null) this.yaxestextstyle = s.bind(this); }
    public void optionXFormatter(NumberFormat f) { this.xformatter = f; }
    public void optionYFormatter(NumberFormat f) { this.yformatter = f; }
    public void optionWallColor(Color c) { this.wallcolor = c; }

    /**
     * Called once the axes are drawn and before the graph is transformed, for labels
     * placed in the units of the data.
     */
    protected void prescalecomplete() {}

    protected void postcomplete() {
        double minx = value(axesminx, 0), maxx = value(axesmaxx, minx + 1);
        double minz = value(axesminz, -1), maxz = value(axesmaxz, 0);
        double miny = value(axesminy, 0), maxy = value(axesmaxy, miny + 1);
        if (xstretch) { minx = Math.min(minx, 0); maxx = Math.max(maxx, 0); }
        if (ystretch) { miny = Math.min(miny, 0); maxy = Math.max(maxy, 0); }
        if (maxx <= minx) maxx = minx + 1;
        if (maxz <= minz) minz = maxz - 1;
        if (maxy <= miny) maxy = miny + 1;
        double step = step(maxy - miny);
        miny = Math.floor(miny / step + 1e-9) * step;
        maxy = Math.ceil(maxy / step - 1e-9) * step;
        if (yformatter == null) {
            yformatter = NumberFormat.getInstance();
            int digits = Math.max(0, (int) -Math.floor(Math.log10(step) + 1e-9));
            yformatter.setMaximumFractionDigits(yfloat ? Math.max(digits, 2) : digits);
        }

        Style wall = new Style(wallcolor).bind(this);
        wall.edges().setAll();
        Style grid = new Style(Color.gray).bind(this);
        BarShape back = wallShape("BackWall", new Point[] { new Point(minx,miny,minz), new Point(minx,maxy,minz), new Point(maxx,maxy,minz), new Point(maxx,miny,minz) }, new Point(minx, miny, maxz), wall);
        BarShape left = wallShape("LeftWall", new Point[] { new Point(minx,miny,minz), new Point(minx,maxy,minz), new Point(minx,maxy,maxz), new Point(minx,miny,maxz) }, new Point(maxx, miny, minz), wall);
        BarShape floor = wallShape("Floor", new Point[] { new Point(minx,miny,minz), new Point(maxx,miny,minz), new Point(maxx,miny,maxz), new Point(minx,miny,maxz) }, new Point(minx, maxy, minz), wall);
        Style ystyle = (Style) yaxestextstyle.clone();
        ystyle.setAlign(2 | 16);
        for (int i = 0; miny + i * step <= maxy + step * 1e-9; i++) {
            double y = miny + i * step;
            if (i > 0) {
                back.add(new AreaPolygon("Grid", new Point[] { new Point(minx,y,minz), new Point(maxx,y,minz) }, grid));
                left.add(new AreaPolygon("Grid", new Point[] { new Point(minx,y,minz), new Point(minx,y,maxz) }, grid));
            }
            addElement(new ValueLabel(yformatter.format(y), new Point(minx, y, maxz), ystyle));
        }
        addElement(back);
        addElement(left);
        addElement(floor);

        Style xstyle = (Style) yaxestextstyle.clone();
        xstyle.setAlign(1 | 32);
        if (xformatter instanceof SeriesKey.KeyFormat) {
            for (int x = (int) Math.ceil(minx); x + 1 <= maxx; x++)
                label(xformatter.format(x), new Point(x + 0.5, miny, maxz), xstyle);
        } else {
            NumberFormat f = xformatter;
            double xstep = step(maxx - minx);
            if (f == null) {
                f = NumberFormat.getInstance();
                f.setMaximumFractionDigits(Math.max(0, (int) -Math.floor(Math.log10(xstep) + 1e-9)));
            }
            for (double x = Math.ceil(minx / xstep - 1e-9) * xstep; x <= maxx + xstep * 1e-9; x += xstep)
                label(f.format(x), new Point(x, miny, maxz), xstyle);
        }
        if (zformatter instanceof SeriesKey.KeyFormat) {
            Style zstyle = (Style) yaxestextstyle.clone();
            zstyle.setAlign(8 | 16);
            for (int z = (int) Math.ceil(-maxz); z + 1 <= -minz; z++)
                label(zformatter.format(z), new Point(maxx, miny, -z - 0.5), zstyle);
        }
        prescalecomplete();

        // Scale to a box one unit high and wide, as deep as the Z range is in X units,
        // so that rotation treats the axes alike
        double sx = 1 / (maxx - minx);
        canvas.transform(new Transform(0, 0, 0, sx, 1 / (maxy - miny), sx, -minx * sx, -miny / (maxy - miny), -maxz * sx));
    }

    private void label(String text, Point p, Style s) {
        if (text != null && text.length() > 0)
            addElement(new ValueLabel(text, p, s));
    }

    private BarShape wallShape(String name, Point[] p, Point viewer, Style style) {
        BarShape b = new BarShape(name);
        b.ordered = true;
        b.layer = -1;
        b.add(AreaPolygon.facing(name, p, viewer, style));
        return b;
    }

    private static double value(Double d, double def) {
        return d == null || d.isNaN() || d.isInfinite() ? def : d.doubleValue();
    }

    /** A round step that splits the range into 4 to 10 parts */
    private static double step(double range) {
        double s = Math.pow(10, Math.floor(Math.log10(range)));
        if (range / s < 4) s /= 2;
        if (range / s < 4) s /= 2.5;
        return s;
    }

    /**
     * The values of a graph, by X, Y and Z position.
     */
    protected static final class Table {
        private final Map values = new HashMap();
        private final SortedSet xs = new TreeSet(), ys = new TreeSet(), zs = new TreeSet();

        public void set(int x, int y, int z, double v) {
            Double dx = new Double(x), dy = new Double(y), dz = new Double(z);
            xs.add(dx);
            ys.add(dy);
            zs.add(dz);
            values.put(java.util.Arrays.asList(new Double[] { dx, dy, dz }), new Double(v));
        }

        /** The value at a position, or null */
        public Double get(Double x, Double y, Double z) {
            return (Double) values.get(java.util.Arrays.asList(new Double[] { x, y, z }));
        }

        public SortedSet getXSet() { return xs; }
        public SortedSet getYSet() { return ys; }
        public SortedSet getZSet() { return zs; }
    }
}
