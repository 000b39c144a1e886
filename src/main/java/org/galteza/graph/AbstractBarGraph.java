/*
 * Base for bar graphs. complete() takes the value range from the absolute y bounds, then walks
 * every stored (z, y, x) data point and passes each non-null value to the subclass's plotBar with
 * its coordinates truncated to ints. Subclasses record each drawn bar through plotBarValue, which
 * also tracks the tallest bar span. postcomplete() copies the x, z and value ranges into the axes
 * bounds and fills in default formatters. prescalecomplete() then turns each recorded bar into a
 * value label, so bars only get labels if they were recorded.
 */
package org.galteza.graph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

abstract public class AbstractBarGraph extends AxesGraph 
{
    /**
     * Placement codes stored by optionDisplayValue and compared in prescalecomplete.
     */
    public final static int DISPLAYVALUE_NONE = 0;
    public final static int DISPLAYVALUE_MIDDLE = 1;
    public final static int DISPLAYVALUE_TOP = 2;
    public final static int DISPLAYVALUE_INSIDETOP = 3;

    /**
     * ykey starts as the same object as the inherited key; xkey and zkey only supply default
     * formatters in postcomplete.
     */
    protected SeriesKey xkey=new SeriesKey(),ykey=key,zkey=new SeriesKey();
    /**
     * Zeroed in the constructor and copied into the axes bounds in postcomplete.
     */
    protected double minx,maxx,minz,maxz;
    /**
     * Value range; each stays 0 when its matching absolute bound is infinite.
     */
    protected double maxv=0d, minv=0d;
    protected double barwidth, bardepth;
    protected int displayvalue;
    protected boolean roundbars;
    /**
     * BarValue records, appended by plotBarValue and read back by prescalecomplete.
     */
    private List bars;
    /**
     * Largest absolute difference between start and end y among recorded bars, starting at 0; it
     * scales the label offset.
     */
    private double maxBarSpan;

    protected AbstractBarGraph() {
        this.minz = this.maxz = this.minx = this.maxx = 0;
        optionBarDepth(1d);
        optionBarWidth(1d);
        optionDisplayKey(KEY_NONE);
        optionMinY(0d);
        // The list must exist before complete runs, because plotBarValue appends to it.
        bars = new ArrayList();
        setPieEdgeDegrees(10);
    }
    
    /**
     * Set the relative width of the bars in the graph. By default it's 1.0.
     */
    public void optionBarWidth(double w)
    {
        this.barwidth = w;
    }
    
    /**
     * Set the depth of the bars in the graph. By default it's 1.0.
     */
    public void optionBarDepth(double d)
    {
        this.bardepth = d;
    }
    
    /**
     * Whether and where to display the value of the bar in the graph.
     * @param where one of <code>DISPLAYVALUE_NONE</code>, <code>DISPLAYVALUE_TOP</code>, 
     * <code>DISPLAYVALUE_INSIDETOP</code>, or <code>DISPLAYVALUE_MIDDLE</code>.
     * The last value positions the label in the middle of the bar.
     */
    public void optionDisplayValue(int where)
    {
        this.displayvalue = where;
    }
    
    /**
     * Whether the bars are drawn rounded
     */
    public void optionRoundBars(boolean rb)
    {
        this.roundbars = rb;
    }
    
    /**
     * Makes calls to this method fail
     */
    public void optionXStretchToZero(boolean tzflag)
    {
        throw new IllegalStateException("AbstractBarGraph would prefer to control XStretchToZero itself");
    }
    
    /**
     * Calls to this method fail.
     */
    public void optionYStretchToZero(boolean tzflag)
    {
        throw new UnsupportedOperationException("AbstractBarGraph would prefer to control YStretchToZero itself");
    }
    
    /**
     * Example: with absoluteminy -10 and absolutemaxy 50, maxv becomes 50 and minv becomes -10. If
     * absolutemaxy is infinite, maxv keeps its previous value.
     */
    protected void complete()
    {
        super.complete();
        try {
            if (!Double.isInfinite(absolutemaxy))
                maxv=Math.max(absoluteminy,absolutemaxy);
        } catch (IllegalStateException e) {
            throw e;
        }
        try {
            if (!Double.isInfinite(absoluteminy))
                minv=Math.min(absolutemaxy,absoluteminy);
        } catch (IllegalStateException e) {
            throw e;
        }
        SortedSet xset=data.getXSet();
        SortedSet yset=data.getYSet();
        SortedSet zset=data.getZSet();
        // z is the outer loop, then y, then x. Each coordinate is truncated with intValue, so 2.7
        // reaches plotBar as 2.
        for(Iterator z=zset.iterator(); z.hasNext(); ) {
            Double zz=(Double)z.next();
            for(Iterator y=yset.iterator(); y.hasNext(); ) {
                Double yy=(Double)y.next();
                for(Iterator x=xset.iterator(); x.hasNext(); ){
                    Double xx=(Double)x.next();
                    Double v=data.get(xx,yy,zz);
                    // Combinations with no stored value return null and are skipped.
                    if (v!=null) {
                        int xi=xx.intValue(),yi=yy.intValue(),zi=zz.intValue();
                        plotBar(xi,yi,zi,v.doubleValue());
                    }
                }
            }
        }
        
    }
    
    protected void postcomplete()
    {        
        try {
            axesminx=new Double(this.minx);
            axesmaxx=new Double(this.maxx);
            axesmaxz=new Double(this.maxz);
            axesminz=new Double(this.minz);
            axesminy=new Double(minv);
            axesmaxy=new Double(maxv);
            // Formatters are taken from the keys only when none was set already.
            if (xformatter==null)
                xformatter=xkey.getFormatter();
        } catch (IllegalStateException e) {
            throw e;
        }try {
            if (zformatter==null)
                zformatter=zkey.getFormatter();
        } catch (IllegalStateException ie) {
            throw ie;
        }
        // The superclass runs last, so it sees the bounds and formatters set above.
        super.postcomplete();
    }
    
    protected void prescalecomplete()
    {
        // Bars are visited from last recorded to first, so labels are added in reverse order.
        for(int i=bars.size()-1;i>=0;i--) {
            BarValue bar=(BarValue)bars.get(i);
            try {
                // The sign decides which side of the bar end the label sits on.
                boolean neg=bar.val<0.0d;
                if (displayvalue!=DISPLAYVALUE_NONE) {
                    String value=yformatter.format(bar.val);
                    Style textstyle=(Style)yaxestextstyle.clone();
                    double x1,y1;
                    int where=displayvalue;
                    try {
                        // A zero-height bar has no middle, so the label always goes on top.
                        if (bar.start.y()==bar.end.y())
                            where=DISPLAYVALUE_TOP;// flat bars get the label on top
                        if (where==DISPLAYVALUE_INSIDETOP)
                            neg=!neg;// put the label on the inner side of the bar end
                        // The alignment depends on whether zrotation is exactly 90. Each branch
                        // ORs a fixed flag with one picked for middle, negative or positive
                        // placement.
                        if (zrotation==90d) {
                            int valign=where==DISPLAYVALUE_MIDDLE ? 32 : (neg ? 2 : 8);
                            textstyle.setAlign(0x10|valign);
                        } else {
                            int halign=where==DISPLAYVALUE_MIDDLE ? 16 : (neg ? 1 : 4);
                            textstyle.setAlign(0x20|halign);
                        } } catch (IllegalStateException e) {
                            throw e;
                        }
                    // The label is centred between the bar's start and end x.
                    x1=(bar.start.x()+bar.end.x())/2d;
                    if (where==DISPLAYVALUE_MIDDLE) {
                        try {
                            y1=(bar.start.y()+bar.end.y())/2d;
                        } catch (IllegalStateException e) {
                            throw e;
                        }
                    } else
                        y1=bar.end.y()+(maxBarSpan/(neg?-40d:40d));
                    addElement(new ValueLabel(value,new Point(x1,y1,bar.start.z()),textstyle));
                } } catch (IllegalStateException e) {
                    throw e;
                }
        }
    }
    
    /**
     * Implementations draw one bar and call plotBarValue if it should be labelled.
     */
    abstract protected void plotBar(int x, int y, int z, double val);
    
    /**
     * Example: start y 0 and end y -12 give d = 12, which replaces maxBarSpan if it is larger.
     */
    protected void plotBarValue(Point start, Point end, double val)
    {
        bars.add(new BarValue(start,end,val));
        double d=start.y()-end.y();
        if (d<0d)
            d=-d;
        try {
            if (d>maxBarSpan)
                maxBarSpan=d;
        } catch (IllegalStateException e) {
            throw e;
        }
    }
    
    protected GraphShape getBoxElement(String name, Point a, Point b, Style style)
    { 
        BarShape box;
        // A round bar is centred on the box midpoint, with radius (l+w)/4. Example: x extent 2 and
        // z extent 2 give radius 1, with height h.
        if (roundbars) {
            double h = Math.abs(a.y() - b.y());
            double l = Math.abs(a.x() - b.x());
            double w = Math.abs(a.z() - b.z());
            double cx = (a.x() + b.x()) / 2d;
            double cy = (a.y() + b.y()) / 2d;
            double cz = (a.z() + b.z()) / 2d;
            box = new RoundBar(name,new Point(cx, cy, cz), 0d, 360d, (l+w)/4d, h, 280, style);
        } else {
            // This mutates the caller's style object before it is handed to the RectBar.
            style.edges().setAll();
            box = new RectBar(name,a,b,style);
        }
        return box;
    }
    
    private class BarValue
    {
        public BarValue(Point start,Point end,double val)
        {
            this.start=start;
            this.end=end;
            this.val=val;
        }
        public Point start,end;
        public double val;
    }
}
