/*
 * Lays out and draws a line or area chart as a fixed-size block inside a report page. The
 * constructor picks the chart type from the tag and requires width and height attributes. setWidth
 * computes the outer size, which setHeight, getMCW and getOCW reuse, so setWidth must run before
 * setHeight. draw switches the PDF locale if one is set, configures the chart from the element's
 * attributes, adds one curve per GraphCurve child and renders the chart inside the margins,
 * padding and borders.
 */
package org.galteza.report;

import java.awt.Color;
import java.util.Locale;
import java.util.Map;

import org.galteza.graph.AbstractLineGraph;
import org.galteza.graph.AreaGraph;
import org.galteza.graph.AxesGraph;
import org.galteza.graph.Graph;
import org.galteza.graph.math.Curve;
import org.galteza.graph.output.PDF2Output;
import org.xml.sax.SAXException;

@SuppressWarnings({"nls","unchecked"})

/** 
 * Handles a &lt;linegraph&gt; or &lt;areagraph&gt; tag. 
 */
class LineGraph extends AbstractBlock
{

    AbstractLineGraph graph;

    public LineGraph(Map atts) throws SAXException
    {
        super(atts);
        if (getTag().equals("linegraph")) {
            this.graph = new org.galteza.graph.LineGraph();
        } else if (getTag().equals("areagraph")) {
            this.graph = new org.galteza.graph.AreaGraph();
        }
        if (getAttribute(Atts.WIDTH)==null || getAttribute(Atts.HEIGHT)==null)
            document.error("Must specify width and height for <"+getTag()+">");
    }

    public float setWidth(float x) throws SAXException
    {
        setEdges(x);
        // Inner width defaults to x less the horizontal edges: x=300 with 20 of edges gives 280
        // unless WIDTH says otherwise. MIN_WIDTH is applied before the edges are added back.
        w = getNumAttribute(Atts.WIDTH, x-edgew());
        if (hasAttribute(Atts.MIN_WIDTH))
            w = Math.max(w, getNumAttribute(Atts.MIN_WIDTH, x-edgew()));
        // Height falls back to the parent block's HEIGHT less that parent's vertical edges,
        // floored at 0. It falls back to 0 when the parent is not a block.
        h = getNumAttribute(Atts.HEIGHT,
                            (getParent() instanceof AbstractBlock) ? Math.max(0,getParent().getNumAttribute(Atts.HEIGHT,0)-((AbstractBlock)getParent()).edgeh()) : 0);
        if (w == 0 || h == 0)
            document.error("Must specify width and height for <"+getTag()+">");
        w += edgew();
        h += edgeh();
        // MIN_HEIGHT is compared against the outer height, unlike MIN_WIDTH.
        h = Math.max(h, getNumAttribute(Atts.MIN_HEIGHT, 0));
        return w;
    }
    
    public float setHeight()
    {
        return h;
    }
    
    public float getMCW(float x) throws SAXException
    {
        return setWidth(x);
    }
    
    public float getOCW(float x) throws SAXException
    {
        return setWidth(x);
    }
    
    // The block is never split across pages; the whole block is returned.
    public AbstractBlock split(float remaining)
    {
        return this;
    }
    
    void draw() throws SAXException
    {
        if (debug) log("in LineGraph.draw: "+kids.size()+" kids");

        Locale locale = getLocale();
        Locale oldlocale = null;
        if (locale != null) {
            oldlocale = document.getPDF().getLocale();
            document.getPDF().setLocale(locale);
        }

        if (drawBackground()) {
            // The drawing box lies inside margin, padding and border. With y=100, mt+pt+bt=10 and
            // h=210 including 20 of vertical edges, top is 110 and bottom is 300.
            int left   = (int)(x+ml+pl+bl);
            int top    = (int)(y+mt+pt+bt);
            int bottom = (int)(y+mt+pt+bt+h-edgeh());
            int right  = (int)(x+ml+pl+bl+w-edgew());
            m.setUnits(1.0f, 0);
            // PDF2Output takes vertical positions as m.getHeight() minus the layout values.
            PDF2Output pout = new PDF2Output(m, left, m.getHeight()-top, right, m.getHeight()-bottom);
            PieGraph.applyGraphOptions((Node)this, (Graph)this.graph, pout);
            PieGraph.applyAxesOptions((Node)this, (AxesGraph)this.graph, pout);
            PieGraph.applyLineOptions(this, this.graph, pout);
            if (this.graph instanceof org.galteza.graph.AreaGraph) {
                if (hasAttribute(Atts.CUMULATIVE))
                    ((org.galteza.graph.AreaGraph)this.graph).optionCumulative(getBooleanAttribute(Atts.CUMULATIVE));
                if (hasAttribute(Atts.DRAW_SEGMENTS))
                    ((org.galteza.graph.AreaGraph)this.graph).optionSegments(getBooleanAttribute(Atts.DRAW_SEGMENTS));
            } else {
                if (hasAttribute(Atts.LINE_THICKNESS))
                    ((org.galteza.graph.LineGraph)this.graph).optionLineThickness(getNumAttribute(Atts.LINE_THICKNESS));
            }
            for (int i=0;i<kids.size();i++) {
                GraphCurve gc = (GraphCurve)kids.get(i);
                String name = gc.getName();
                Color col = gc.getColor();
                Curve curve = gc.getCurve();
                // Children without a curve are skipped, and a null color leaves the choice to the
                // graph.
                if (curve != null) {
                    if (col == null)
                        this.graph.setCurve(name, curve);
                    else
                        this.graph.setCurve(name, curve, col);
                    if (this.graph instanceof org.galteza.graph.LineGraph)
                        ((org.galteza.graph.LineGraph)this.graph).setCurveMarker(name, gc.getMarker());
                }
            }
            pout.render(this.graph);
            m.setUnits(1.0f, 1);
        }
        // Runs whether or not the background was drawn.
        postDrawBackground();
        if (oldlocale != null) 
            document.getPDF().setLocale(oldlocale);
        if (debug) log("out LineGraph.draw");
    }
}
