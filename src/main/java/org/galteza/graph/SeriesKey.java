package org.galteza.graph;

import java.awt.Color;
import java.awt.Paint;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The named series of a graph, numbered from 0 in the order they are first seen, with
 * their colours. It also draws the key (legend) of the series that were plotted.
 */
public class SeriesKey {

    private static final Paint[] DEFAULTCOLORS = {
        new Color(0x3366cc), new Color(0xdc3912), new Color(0xff9900), new Color(0x109618),
        new Color(0x990099), new Color(0x0099c6), new Color(0xdd4477), new Color(0x66aa00),
        new Color(0xb82e2e), new Color(0x316395)
    };

    private final List names = new ArrayList();
    private final Map index = new HashMap();
    private final Map colors = new HashMap();
    private final BitSet needed = new BitSet();
    private Paint[] defaultColors = DEFAULTCOLORS;

    /**
     * Set the colour of a series, adding it if it is new.
     */
    public void setKey(String name, Paint color) {
        colors.put(new Integer(find(name)), color);
    }

    /**
     * Return the number of a series, adding it if it is new.
     */
    public int find(String name) {
        Integer i = (Integer) index.get(name);
        if (i == null) {
            i = new Integer(names.size());
            names.add(name);
            index.put(name, i);
        }
        return i.intValue();
    }

    /** The name of series <i>i</i>, or null */
    public String getKey(int i) {
        return i >= 0 && i < names.size() ? (String) names.get(i) : null;
    }

    /** The colour of series <i>i</i>: its own, or one of the default colours */
    public Paint getColor(int i) {
        Paint p = (Paint) colors.get(new Integer(i));
        if (p == null)
            p = defaultColors[Math.abs(i) % defaultColors.length];
        return p;
    }

    /** Mark series <i>i</i> as plotted, so that it is listed in the key */
    public void needKey(int i) {
        if (i >= 0)
            needed.set(i);
    }

    public void setDefaultColors(Paint[] c) {
        if (c != null && c.length > 0)
            defaultColors = c.clone();
    }

    /**
     * A format that prints a series number as the name of the series.
     */
    public NumberFormat getFormatter() {
        return new KeyFormat();
    }

    final class KeyFormat extends NumberFormat {
        public StringBuffer format(double number, StringBuffer buf, FieldPosition pos) {
            return format((long) Math.floor(number), buf, pos);
        }
        public StringBuffer format(long number, StringBuffer buf, FieldPosition pos) {
            String s = number > Integer.MAX_VALUE ? null : getKey((int) number);
            return buf.append(s == null ? "" : s);
        }
        public Number parse(String source, ParsePosition pos) {
            Integer i = (Integer) index.get(source.substring(pos.getIndex()));
            if (i != null)
                pos.setIndex(source.length());
            return i;
        }
    }

    /**
     * The key laid out in rows no wider than <code>width</code>, or null if no series
     * was plotted or there is no style for the key.
     */
    BarShape toCanvasHoriz(Style keystyle, int keytype, Style boxstyle, double width, double height, Graph g) {
        return toCanvas(keystyle, boxstyle, width);
    }

    /**
     * The key laid out one series a row, or null if no series was plotted or there is no
     * style for the key.
     */
    BarShape toCanvasVert(Style keystyle, int keytype, Style boxstyle, double width, double height, Graph g) {
        return toCanvas(keystyle, boxstyle, 0);
    }

    private BarShape toCanvas(Style keystyle, Style boxstyle, double width) {
        if (keystyle == null || needed.isEmpty())
            return null;
        BarShape key = new BarShape();
        double size = new ValueLabel("X", new Point(0, 0), keystyle).getBoundingBox().getHeight();
        double x = 0, y = 0, maxx = 0;
        for (int i = needed.nextSetBit(0); i >= 0; i = needed.nextSetBit(i+1)) {
            String name = getKey(i);
            if (name == null)
                continue;
            ValueLabel label = new ValueLabel(name, new Point(0, 0), keystyle);
            double w = size * 1.5 + label.getBoundingBox().getWidth();
            if (x > 0 && (width <= 0 || x + w > width)) {
                x = 0;
                y -= size * 1.5;
            }
            Style s = new Style(getColor(i));
            s.edges().setAll();
            key.add(new AreaPolygon(name, new Point(x, y+size/2), new Point(x+size, y+size/2), new Point(x+size, y-size/2), new Point(x, y-size/2), s));
            key.add(new ValueLabel(name, new Point(x + size * 1.5, y), keystyle));
            x += w + size;
            maxx = Math.max(maxx, x - size);
        }
        if (boxstyle != null) {
            Style s = ((Style) boxstyle.clone()).bind(null);
            s.edges().setAll();
            double pad = size / 2;
            AreaPolygon box = new AreaPolygon("Key", new Point(-pad, size/2+pad, -1), new Point(maxx+pad, size/2+pad, -1),
                                              new Point(maxx+pad, y-size/2-pad, -1), new Point(-pad, y-size/2-pad, -1), s);
            box.layer = -1;
            key.add(box);
        }
        return key;
    }
}
