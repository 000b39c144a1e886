package org.galteza.graph;

import java.awt.Paint;

/**
 * A bar graph where each X position holds a group of bars side by side, one for each
 * series, coloured by series.
 */
public class MultiBarGraph extends AbstractBarGraph {

    public MultiBarGraph() {
        optionDisplayKey(KEY_BOXED_BOTTOM);
    }

    /**
     * Set the color used for the bars of a series.
     */
    public void setColor(String series, Paint color) {
        key.setKey(series, color);
    }

    /**
     * Set the value of a bar in the graph.
     * @param name the X position of the bar
     * @param series the series of the bar
     * @param value the value of the bar. The value can be positive or negative.
     */
    public void set(String name, String series, double value) {
        if (Double.isInfinite(value))
            throw new IllegalArgumentException("Cannot set an infinite sized bar.");
        if (value != Math.round(value))
            yfloat = true;
        data.set(xkey.find(name), key.find(series), 0, value);
    }

    protected void plotBar(int x, int v, int z, double value) {
        double bottom = Math.max(this.absoluteminy, 0);
        key.needKey(v);
        if (Double.isNaN(value))
            return;
        int n = data.getYSet().size();
        double w = barwidth / n;
        double px = x + 0.5 - barwidth / 2 + w * data.getYSet().headSet(new Double(v)).size();
        double pz = -z - 0.5;
        minx = Math.min(minx, x);
        maxx = Math.max(maxx, x + 1);
        minz = Math.min(minz, pz - 0.5);
        maxz = Math.max(maxz, pz + 0.5);
        minv = Math.min(minv, Math.min(value, bottom));
        maxv = Math.max(maxv, Math.max(value, bottom));
        Point p1 = new Point(px, bottom, pz + bardepth / 2);
        Point p2 = new Point(px + w, value, pz - bardepth / 2);
        Style s = new Style(key.getColor(v));
        s.bind(this);
        addElement(getBoxElement(xkey.getKey(x) + "-" + key.getKey(v), p1, p2, s));
        plotBarValue(p1, p2, value);
    }
}
