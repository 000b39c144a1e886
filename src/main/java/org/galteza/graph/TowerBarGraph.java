package org.galteza.graph;

import java.awt.Paint;

/**
 * A bar graph where the values of all series at one X position are stacked into a
 * single tower, each part coloured by its series.
 */
public class TowerBarGraph extends AbstractBarGraph {

    public TowerBarGraph() {
        optionDisplayKey(KEY_BOXED_BOTTOM);
    }

    /**
     * Set the color used for the parts of a series.
     */
    public void setColor(String series, Paint color) {
        key.setKey(series, color);
    }

    /**
     * Set the value of a part of a tower.
     * @param series the series of the part
     * @param name the X position of the tower
     * @param value the value of the part. The value can be positive or negative.
     */
    public void set(String series, String name, double value) {
        if (Double.isInfinite(value))
            throw new IllegalArgumentException("Cannot set an infinite sized bar.");
        if (value != Math.round(value))
            yfloat = true;
        data.set(xkey.find(name), key.find(series), 0, value);
    }

    protected void plotBar(int x, int v, int z, double value) {
        key.needKey(v);
        if (Double.isNaN(value))
            return;
        // Positive parts stack up from zero, negative parts down from it
        double base = Math.max(this.absoluteminy, 0);
        for (java.util.Iterator i = data.getYSet().headSet(new Double(v)).iterator(); i.hasNext(); ) {
            Double d = data.get(new Double(x), (Double) i.next(), new Double(z));
            if (d != null && !Double.isNaN(d.doubleValue()) && (d.doubleValue() < 0) == (value < 0))
                base += d.doubleValue();
        }
        double px = x + 0.5, pz = -z - 0.5;
        minx = Math.min(minx, x);
        maxx = Math.max(maxx, x + 1);
        minz = Math.min(minz, pz - 0.5);
        maxz = Math.max(maxz, pz + 0.5);
        minv = Math.min(minv, Math.min(base + value, base));
        maxv = Math.max(maxv, Math.max(base + value, base));
        Point p1 = new Point(px - barwidth / 2, base, pz + bardepth / 2);
        Point p2 = new Point(px + barwidth / 2, base + value, pz - bardepth / 2);
        Style s = new Style(key.getColor(v));
        s.bind(this);
        addElement(getBoxElement(xkey.getKey(x) + "-" + key.getKey(v), p1, p2, s));
        plotBarValue(p1, p2, value);
    }
}
