package org.galteza.graph;

import java.awt.Paint;

/**
 * A 3D Bargraph, this is a bargraph where each bar is independently presented
 * <p>With a bargraph we assume a single value,
 * and do not accumulate or stack values that are added together. For basic
 * bargraphs, simply call {@link #setColor(String,Paint)} to set the colour
 * of your values, and then {@link #set(String,double)} to add values.
 * <p>Here's a sample.
 * <blockquote><pre>
 * BarGraph bg = new BarGraph();
 * bg.setColor("2002",Color.red);
 * bg.set("2002",14);
 * OutputStream out = new FileOutputStream("sales.pdf");
 * PDF pdf = new PDF();
 * bg.toCanvas(new PDF2Output(pdf.newPage("500x300"),0,0,500,300));
 * pdf.render(out);
 * out.close();
 * </pre></blockquote>
 */
public class BarGraph extends AbstractBarGraph {

    /**
     * Construct a new, empty bargraph.
     */
    public BarGraph() {
        // The colour key series doubles as the X axis, so each named bar gets its own column and
        // colour.
        xkey = key;
        optionDisplayKey(KEY_NONE);
    }
    
    public void setColor(String name, Paint color) {
        key.setKey(name, color);
    }

    /**
     * Set the value of a bar in the graph.
     * @param name the key of the bar to set
     * @param value the value of the bar. The value can be positive or negative.
     */
    public void set(String name, double value) {
        if (Double.isInfinite(value))
            throw new IllegalArgumentException("Cannot set an infinite sized bar.");
        // Any non-integer value switches the Y axis to fractional labels, and nothing here
        // switches it back.
        if (value != Math.round(value))
            yfloat = true;
        // Every bar sits at series 0 and depth 0; only the X index varies.
        data.set(key.find(name), 0, 0, value);
    }
    protected void plotBar(int x, int v, int z, double value) {
	// Bars grow from zero, or from absoluteminy when that is above zero.
	double zero = Math.max(this.absoluteminy, 0);
	double px = x + 0.5f;
	double py = zero;
	double pz = -z - 0.5f;
        // Requested before the NaN check, so a bar with no value still gets its key entry.
        key.needKey(x);
        if (Double.isNaN(value)) {
            return;
        }
        
	// The extents cover the whole unit cell, not just the bar, whatever barwidth is.
	minx = Math.min(minx, px - 0.5);
	maxx = Math.max(maxx, px + 0.5);
        minz = Math.min(minz, pz - 0.5);
        maxz = Math.max(maxz, pz + 0.5);
        // Zero is included so the baseline always stays inside the value range.
        minv = Math.min(minv, Math.min(value, zero));
        maxv = Math.max(maxv, Math.max(value, zero));
        
        // Centred in its cell: for x=2 and barwidth 0.8 the bar spans 2.1 to 2.9. With a negative
        // value, p2 lies below p1.
        Point p1 = new Point(px - barwidth / 2, zero, pz + bardepth / 2);
        Point p2 = new Point(px + barwidth / 2, value, pz - bardepth / 2);
        Style s = new Style(key.getColor(x));
        s.bind(this);
        addElement(getBoxElement("Data"+x, p1, p2, s));
        plotBarValue(p1, p2, value);
    }

}
