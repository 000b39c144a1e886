package org.galteza.graph;

import java.awt.Paint;

/**
 * A 3D Bargraph, this is a bargraph where each bar is independently presented
 * and bars are laid out along both the X and the depth axis. Each call to
 * {@link #set(String,String,double)} draws one bar.
 * <p>Here's a sample.
 * <blockquote><pre>
 * DepthBarGraph dbg = new DepthBarGraph();
 * dbg.setColor("Apples",Color.green);
 * dbg.setColor("Oranges",Color.orange);
 * dbg.set("2000","Apples",12);
 * dbg.set("2000","Oranges",15);
 * dbg.set("2001","Oranges",14);
 * dbg.set("2002","Oranges",18);
 * OutputStream out = new FileOutputStream("crops.pdf");
 * PDF pdf = new PDF();
 * dbg.toCanvas(new PDF2Output(pdf.newPage("500x500"),0,0,500,500));
 * pdf.render(out);
 * out.close();
 * </pre></blockquote>
 */
public class DepthBarGraph extends AbstractBarGraph {

    private boolean keyOnX;
    
    /**
     * Construct a new, empty depth bargraph
     */
    public DepthBarGraph() {
        // By default the colour key series runs along the depth axis.
        zkey = key;
        optionDisplayKey(KEY_NONE);
        optionKeyOnX(false);
    }
    
    /**
     * Set the color used for bars with a given key.
     * @param key the key to associate the color with
     * @param color the color used for drawing the bar.
     */
    public void setColor(String key, Paint color) {
        this.key.setKey(key, color);
    }

    /**
     * If set, the colored keys are placed along the X axis rather than the depth axis.
     * The default is false.
     * @param b true use keys on the X axis
     */
    public void optionKeyOnX(boolean b) {
        // set() picks the axis when a value is stored, while plotBar reads this flag at plot time.
        // Set it before adding any values.
        keyOnX = b;
        // The colour key series moves to the chosen axis and the other axis keeps its own series.
        if (b && zkey == key) {
            zkey = xkey;
            xkey = key;
        } else if (!b && xkey == key) {
            xkey = zkey;
            zkey = key;
        }
    }

    /**
     * Set the value of a bar in the graph.
     * @param key the key of the bar
     * @param zkey the zkey of the bar
     * @param value the value of the bar. The value can be positive or negative.
     */
    public void set(String key, String zkey, double value) {
        if (Double.isInfinite(value))
            throw new IllegalArgumentException("Cannot set an infinite sized bar.");
        if (value != Math.round(value))
            yfloat = true;
        // The first argument is always the X position and the second the depth. The flag only
        // decides which of them goes through the coloured key series.
        if (keyOnX) {
            data.set(this.key.find(key), 0, this.zkey.find(zkey), value);
        } else {
            data.set(xkey.find(key), 0, this.key.find(zkey), value);
        }
    }

    protected void plotBar(int x, int v, int z, double value) {
	// Bars grow from zero, or from absoluteminy when that is above zero.
	double bottom = Math.max(this.absoluteminy, 0);
	double px = x + 0.5f;
	double py = bottom;
	double pz = -z - 0.5f;
        SeriesKey k = key;
        // Colour and key entry follow whichever axis carries the key series.
        int index = keyOnX ? x : z;
        // Requested before the NaN check, so empty cells still list their key.
        k.needKey(index);
        if (Double.isNaN(value)) {
            return;
        }
        
	minx = Math.min(minx, px - 0.5);
	maxx = Math.max(maxx, px + 0.5);
        minz = Math.min(minz, pz - 0.5);
        maxz = Math.max(maxz, pz + 0.5);
        // The baseline is included so it always stays inside the value range.
        minv = Math.min(minv, Math.min(value, py));
        maxv = Math.max(maxv, Math.max(value, py));
        
        Point p1 = new Point(px - barwidth / 2 , bottom, pz + bardepth / 2);
        Point p2 = new Point(px + barwidth / 2, value, pz - bardepth / 2);
        Style s = new Style(key.getColor(keyOnX ? x : z));
        s.bind(this);
        // Naming by both indices keeps element names unique per cell.
        addElement(getBoxElement("Data"+x+","+z, p1, p2, s));
        plotBarValue(p1, p2, value);
    }
}
