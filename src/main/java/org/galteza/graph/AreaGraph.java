/*
 * Draws an area graph one segment at a time. complete() hands plotLines a fresh state map, and
 * plotLine is called for each segment between lx and rx with the previous values lv and rv. For
 * each segment inside the y range, plotLine adds a front polygon, a top strip and optionally an
 * end wall. It returns the right-hand value, stacked on rv when cumulative. The "start" entry in
 * the shared map marks the first segment after a gap.
 */
package org.galteza.graph;

import java.util.HashMap;
import java.util.Map;

import org.galteza.graph.math.Curve;

/**
 * Line graph where the area under the lines is filled with the line colour
 */
public class AreaGraph extends AbstractLineGraph
{
    /**
     * Both flags are true by default, set in the constructor.
     */
    private boolean cumulative,segments;

    /** 
     * Create a new AreaGraph
     */
    public AreaGraph()
    {
        optionCumulative(true);
        optionSegments(true);
        optionMinY(0d);
    }
    
    /**
     * Whether to use a cumulative graph. That is, where each plotted series add on top of the
     * previous series, rather than drawing a series of overlapping plots.
     */
    public void optionCumulative(boolean b)
    {
        this.cumulative = b;
    }    
    
    /**
     * Whether to draw side walls at each point
     */
    public void optionSegments(boolean b)
    {
        this.segments = b;
    }
    
    protected void complete()
    {
        // This map persists across every plotLine call of one plotting pass.
        super.plotLines(new HashMap());
    }
    
    protected double plotLine(int series,Curve data,double lv,double rv,double lx,double rx,double depth,boolean last,Map state)
    {
        // Example: if data.get(rx) is 5 and rv is 3 when cumulative, v becomes 8 and the bottom
        // edge sits at 3.
        double v=data.get(rx);
        if (cumulative && !Double.isNaN(v) && !Double.isInfinite(v) && !Double.isNaN(rv) && !Double.isInfinite(rv))
            v+=rv;
        // A NaN lx means there is no left point: only the start marker is set, and v is still
        // returned.
        if (!Double.isNaN(lx)) {
            // Missing baselines are treated as 0.
            if (Double.isNaN(lv)) lv=0;
            if (Double.isNaN(rv)) rv=0;
            double w=data.get(lx);
            if (!Double.isNaN(v) && !Double.isInfinite(v) && !Double.isNaN(w) && !Double.isInfinite(w) && !Double.isInfinite(lv) && !Double.isInfinite(rv)) {
                if (cumulative)
                    w+=lv;
                // The whole segment is skipped if either top lies outside the absolute y range.
                if (v<=absolutemaxy && v>=absoluteminy && w<=absolutemaxy && w>=absoluteminy) {
                    Point topLeft=new Point(lx,w,0d), topRight=new Point(rx,v,0d);
                    // Bottoms are raised to absoluteminy. Example: rv -5 with absoluteminy 0 gives
                    // a bottom at 0.
                    Point bottomRight=new Point(rx,Math.max(rv,absoluteminy),0d), bottomLeft=new Point(lx,Math.max(lv,absoluteminy),0d);                    
                    Point backTopLeft=new Point(lx,w,-depth), backTopRight=new Point(rx,v,-depth);
                    Point backBottomRight=new Point(rx,Math.max(rv,absoluteminy),-depth);
                    Style topstyle=new Style(key.getColor(series));
                    Style topwallstyle=new Style(key.getColor(series));
                    Style surfacestyle=new Style(key.getColor(series));
                    topstyle.bind(this);
                    surfacestyle.bind(this);
                    topwallstyle.bind(this);      
                    key.needKey(series);
                    // A wall is drawn on the last segment, or at an actual data point when
                    // segments is on.
                    boolean endwall=(last || (data.point(rx) && segments));
                    boolean startwall=(state.containsKey("start") || (data.point(lx) && segments));
                    topwallstyle.edges().set(1);
                    topwallstyle.edges().set(3);
                    topstyle.edges().set(0);
                    topstyle.edges().set(2);
                    if (endwall) {
                        topwallstyle.edges().set(2);
                        topstyle.edges().set(1);
                        surfacestyle.edges().setAll();
                        // A zero-height end wall is not drawn.
                        if (!topRight.equals(bottomRight))
                            addElement(new AreaPolygon("EndWall",topRight,backTopRight,backBottomRight,bottomRight,surfacestyle));
                    }
                    if (startwall) {
                        topwallstyle.edges().set(0);
                        topstyle.edges().set(3);
                    }
                    String key=this.key.getKey(series);
                    // The front is skipped only when both sides have zero height.
                    if (!(topLeft.equals(bottomLeft) && topRight.equals(bottomRight)))
                        addElement(new AreaPolygon(key+"front "+lx+" to "+rx,topLeft,topRight,bottomRight,bottomLeft,topstyle));
                    addElement(new AreaPolygon(key+"-top="+rx,topLeft,backTopLeft,backTopRight,topRight,topwallstyle));
                }
            }
            // The marker only affects the first segment after a gap.
            state.remove("start");
        } else {
            state.put("start",new java.lang.Boolean(true));
        }
        return v;
    }

}
