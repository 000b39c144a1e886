package org.galteza.graph;

import java.awt.Color;
import java.awt.Paint;

/**
 * A bar where one end floats, typically used to show the range in some data.
 * <p>Each bar takes three values through {@link #set(String,double,double,double)}.
 * The part between the lowest and the middle value is drawn in the <tt>MIN</tt>
 * color, the part between the middle and the highest value in the <tt>MAX</tt> color.
 * <p>Here's a sample.
 * <blockquote><pre>
 * FloatingBarGraph fbg = new FloatingBarGraph();
 * fbg.set("2002",10,14,20);
 * OutputStream out = new FileOutputStream("sales.pdf");
 * PDF pdf = new PDF();
 * fbg.toCanvas(new PDF2Output(pdf.newPage("500x300"),0,0,500,300));
 * pdf.render(out);
 * out.close();
 * </pre></blockquote>
 */
public class FloatingBarGraph extends AbstractBarGraph {

    /**
     * To use this graph you should usually call {@link #setColor(String,Paint)}
     * with the key <tt>MIN</tt> and <tt>MAX</tt>. The bars are plotted using these
     * values thereafter.
     */
    public FloatingBarGraph() {
        // plotBar looks colours up by index v - 1. The lower segment uses key index 0 and the
        // upper segment index 1.
        setColor("MIN", Color.blue);
        setColor("MAX", Color.red);
        optionDisplayKey(KEY_NONE);
        // plotBar never updates minz or maxz, so the depth extent is fixed here.
        minz = -1;
    }
    
    /**
     * Set the values of a bar in the graph.
     * @param name the key of the bar to set
     * @param a the min value of the bar. The value can be positive or negative.
     * @param b the mid value of the bar. The value can be positive or negative.
     * @param c the max value of the bar. The value can be positive or negative.
     */
    public void set(String name, double a, double b, double c) {
        if (Double.isInfinite(a + b + c))
            throw new IllegalArgumentException("Cannot set an infinite sized bar.");
        if (b != Math.round(b) || a != Math.round(a) || c != Math.round(c))
            yfloat = true;

        // These three compare-swaps sort the values so that a <= b <= c. For example, (20,10,14)
        // becomes (10,14,20).
        if (b > c) {
            double d = c;
            c = b;
            b = d;
        }
        if (b < a) {
            double d = a;
            a = b;
            b = d;
        }
        if (b > c) {
            double d = c;
            c = b;
            b = d;
        }
        // The three values are stored as series 0, 1 and 2 at the same X index.
        data.set(xkey.find(name), 0, 0, a);
        data.set(xkey.find(name), 1, 0, b);
        data.set(xkey.find(name), 2, 0, c);
    }

    /**
     * Set the color used for bars with a given key. 
     * @param key the key to associate the color with
     * @param color the color used for drawing the bar.
     * @throws IllegalArgumentException if the key is not <tt>MIN</tt> or <tt>MAX</tt>
     */
    public void setColor(String key, Paint color) {
        if (!key.equals("MIN") && !key.equals("MAX"))
            throw new IllegalArgumentException("Set name must be MIN or MAX");
        this.key.setKey(key, color);
    }

    protected void plotBar(int x, int v, int z, double value) {
        // Series 0 draws nothing itself; it is only the base for series 1.
        if (v==0)
            return;
        
        double base = 0;
        if (v == 1) {
            base = data.get(new Double(x), new Double(0), new Double(0));
            // A zero-height lower segment is skipped before its MIN key entry is requested.
            if (base == value)
                return;
        } else if (v == 2) {
            base = data.get(new Double(x), new Double(1), new Double(0));
        }

        // Requested before the NaN check, so a missing value still lists its key.
        key.needKey(v - 1);
        if (Double.isNaN(value) || Double.isNaN(base)) {
            return;
        }

	// Left edge of a centred bar: for x=2 and barwidth 0.8, px is 2.1.
	double px = x - barwidth / 2 + 0.5f;
	double pz = -z + bardepth / 2 - 0.5;

	Point p1 = new Point(px, base, pz);
        Point p2 = new Point(px + barwidth, value, pz - bardepth);
        
	// The X extent covers the whole cell from x to x+1.
	minx = Math.min(minx, x);
	maxx = Math.max(maxx, x + 1);
        // After sorting, base <= value, so base can only lower minv and value can only raise maxv.
        minv = Math.min(minv, base);
        maxv = Math.max(maxv, value);
        Style s = new Style(key.getColor(v - 1));
        s.bind(this);
        addElement(getBoxElement(xkey.getKey(x)+"-"+key.getKey(v - 1), p1, p2, s));
        plotBarValue(p1, p2,value);
    }

}
