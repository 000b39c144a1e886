/*
 * Turns a bar-graph element and its child data elements into a chart drawn on the PDF page. The
 * constructor picks one of five graph classes from the element tag. setWidth fixes the box size
 * from the width and height attributes, falling back to the parent's inner height, and the
 * minimum- and optimum-width queries both go through it, so h is set before setHeight reads it.
 * draw applies style attributes through the shared PieGraph helpers, loads each child's names and
 * values into the graph according to its type, and renders the graph inside the content box.
 */
package org.galteza.report;

import java.awt.Paint;
import java.util.Locale;
import java.util.Map;

import org.galteza.graph.AbstractBarGraph;
import org.galteza.graph.AxesGraph;
import org.galteza.graph.DepthBarGraph;
import org.galteza.graph.FloatingBarGraph;
import org.galteza.graph.Graph;
import org.galteza.graph.MultiBarGraph;
import org.galteza.graph.TowerBarGraph;
import org.galteza.graph.output.PDF2Output;
import org.xml.sax.SAXException;

/**
 * <p>An object for representing all types of bar graph</p>
 *
 */
class BarGraph extends AbstractBlock {

    /**
     * Concrete graph chosen by tag in the constructor; draw casts it to the matching subtype to
     * pass colors and values.
     */
    AbstractBarGraph graph;

    public BarGraph(Map atts) throws SAXException {
        super(atts);

        // Each recognised tag maps to one graph class, and bargraph uses the graph-package class
        // that has the same simple name as this one.
        if (getTag().equals("bargraph")) {
            graph = new org.galteza.graph.BarGraph();
        } else if (getTag().equals("towerbargraph")) {
            graph = new TowerBarGraph();
        } else if (getTag().equals("depthbargraph")) {
            graph = new DepthBarGraph();
        } else if (getTag().equals("multibargraph")) {
            graph = new MultiBarGraph();
        } else if (getTag().equals("floatingbargraph")) {
            graph = new FloatingBarGraph();
        }

        // A graph has no natural content size, so both attributes must be present; their values
        // are checked later, in setWidth.
        if (getAttribute(Atts.WIDTH) == null || getAttribute(Atts.HEIGHT)==null) {
            document.error("Must specify width and height for <"+getTag()+">");
        }
    }

    public float setWidth(float width) throws SAXException {
        // setEdges must run first so that edgew() and edgeh() reflect the margins, padding and
        // borders used below.
        setEdges(width);

        // Inner width defaults to the available width less edges, e.g. 400 available with 30 of
        // edges gives 370.
        w = getNumAttribute(Atts.WIDTH,width-edgew());
        if (hasAttribute(Atts.MIN_WIDTH)) {
            // min-width can only raise w, never lower it.
            w = Math.max(w, getNumAttribute(Atts.MIN_WIDTH,width-edgew()));
        }
        float pheight = 0;
        if (getParent() instanceof AbstractBlock) {
            // The fallback height is the parent block's declared height minus its edges, clamped
            // at zero; e.g. a parent height of 200 with 20 of edges gives 180.
            pheight = Math.max(0, getParent().getNumAttribute(Atts.HEIGHT, 0) - ((AbstractBlock) getParent()).edgeh());
        }
        h = getNumAttribute(Atts.HEIGHT, pheight);
        // This checks the values, so a zero width or a missing parent height is reported here.
        if (w==0 || h==0) {
            document.error("Must specify width and height for <"+getTag()+">");
        }
        // w and h become outer sizes including edges, and min-height is then compared against the
        // outer height.
        w += edgew();
        h += edgeh();
        h = Math.max(h, getNumAttribute(Atts.MIN_HEIGHT, 0));
        return w;
    }

    /**
     * Returns the height stored by the last setWidth call, so setWidth must have run first.
     */
    public float setHeight() {
        return h;
    }

    /**
     * Minimum and optimum content widths are the same fixed size, and each call recomputes w and
     * h.
     */
    public float getMCW(float availableWidth) throws SAXException {
        return setWidth(availableWidth);
    }
    public float getOCW(float availableWidth) throws SAXException {
        return setWidth(availableWidth);
    }

    /**
     * A graph is never divided across pages; the whole block is returned whatever height remains.
     */
    public AbstractBlock split(float remaining) { return this; }


    void draw() throws SAXException {
        if (debug) {
            debugLog("in BarGraph.draw: "+kids.size()+" kids");
        }

        Locale stylelocale = getLocale();
        // The PDF's own locale is saved only when a style locale replaces it, and only then is it
        // restored at the end.
        Locale savelocale = stylelocale!=null ? document.getPDF().getLocale() : null;
        if (stylelocale!=null) {
            document.getPDF().setLocale(stylelocale);
        }

        if (drawBackground()) { 
            // Content box corners are the position plus left and top margin, padding and border;
            // the far corner adds the inner width and height.
            int minx = (int) (x+ml+pl+bl), miny = (int) (y+mt+pt+bt);
            int maxx = (int) (x+ml+pl+bl+w-edgew()), maxy = (int) (y+mt+pt+bt+h-edgeh());
            page.setUnits(1,0);
            // Y values are flipped against the page height, since PDF coordinates run upward;
            // units are set back to (1,1) after rendering.
            PDF2Output out = new PDF2Output(page, minx, page.getHeight()-miny, maxx, page.getHeight()-maxy);
            // General, axis and bar attributes are applied in that order, before any data is
            // added.
            PieGraph.applyGraphAttributes((Node) this, (Graph) graph, out);
            PieGraph.applyAxesAttributes((Node) this, (AxesGraph) graph, out);
            PieGraph.applyBarAttributes(this, graph, out);
            if (graph instanceof DepthBarGraph) {
                if (hasAttribute(Atts.KEY_ON_X)) {
                    ((DepthBarGraph) graph).optionKeyOnX(getBooleanAttribute(Atts.KEY_ON_X));
                }
            } else if (graph instanceof FloatingBarGraph && hasAttribute(Atts.DEFAULT_COLORS)) {
                // For floating bars the first default color paints MIN and the second paints MAX;
                // with a single color, both use it.
                Paint[] paints = (Paint[]) getAttribute(Atts.DEFAULT_COLORS);
                if (paints.length>0) {
                    ((FloatingBarGraph) graph).setColor("MIN", paints[0]);
                    ((FloatingBarGraph) graph).setColor("MAX", paints[paints.length>1 ? 1 : 0]);
                }
            }
            // Every child is cast to a data element; its name picks the bar and its second name
            // the category, which is empty when absent.
            for (int i=0;i<kids.size();i++) {
                GraphData gd = (GraphData) kids.get(i);
                String idx = gd.getStringAttribute(Atts.NAME);
                String cat = gd.getStringAttribute(Atts.NAME2);
                if (cat==null) {
                    cat = "";
                }
                if (graph instanceof org.galteza.graph.BarGraph) {
                    if (gd.hasAttribute(Atts.COLOR)) {
                        ((org.galteza.graph.BarGraph) graph).setColor(idx, gd.getPaintAttribute(Atts.COLOR));
                    }
                    if (gd.hasAttribute(Atts.VALUE)) {
                        ((org.galteza.graph.BarGraph) graph).set(idx, Double.parseDouble(gd.getStringAttribute(Atts.VALUE)));
                    }
                } else if (graph instanceof DepthBarGraph) {
                    if (gd.hasAttribute(Atts.COLOR)) {
                        ((DepthBarGraph) graph).setColor(idx, gd.getPaintAttribute(Atts.COLOR));
                    } 
                    if (gd.hasAttribute(Atts.VALUE)) {
                        ((DepthBarGraph) graph).set(idx,cat, Double.parseDouble(gd.getStringAttribute(Atts.VALUE)));
                    }
                } else if (graph instanceof MultiBarGraph) {
                    // Multi-bar graphs take colors by category, while the other types take them by
                    // bar name.
                    if (gd.hasAttribute(Atts.COLOR)) {
                        ((MultiBarGraph) graph).setColor(cat, gd.getPaintAttribute(Atts.COLOR));
                    }
                    if (gd.hasAttribute(Atts.VALUE)) {
                        ((MultiBarGraph) graph).set(idx,cat, Double.parseDouble(gd.getStringAttribute(Atts.VALUE)));
                    }
                } else if (graph instanceof TowerBarGraph) {
                    if (gd.hasAttribute(Atts.COLOR)) {
                        ((TowerBarGraph) graph).setColor(idx, gd.getPaintAttribute(Atts.COLOR));
                    }
                    if (gd.hasAttribute(Atts.VALUE)) {
                        ((TowerBarGraph) graph).set(idx, cat, Double.parseDouble(gd.getStringAttribute(Atts.VALUE)));
                    }
                } else if (graph instanceof FloatingBarGraph) {
                    if (gd.hasAttribute(Atts.COLOR)) {
                        ((FloatingBarGraph) graph).setColor(idx, gd.getPaintAttribute(Atts.COLOR));
                    }
                    // Floating bars need all three values; a partial set only warns and skips the
                    // child, and a child with none of the three is ignored.
                    if ((gd.hasAttribute(Atts.MIN_VALUE) || gd.hasAttribute(Atts.MAX_VALUE) || gd.hasAttribute(Atts.MID_VALUE))) {
                        if (!(gd.hasAttribute(Atts.MIN_VALUE) && gd.hasAttribute(Atts.MAX_VALUE) && gd.hasAttribute(Atts.MID_VALUE))) {
                            document.warning("<"+gd.getTag()+"> element must have min-value, center-value and max-value specified for <"+getTag()+">");
                        } else {
                            ((FloatingBarGraph) graph).set(idx,
                                Double.parseDouble(gd.getStringAttribute(Atts.MIN_VALUE)),
                                Double.parseDouble(gd.getStringAttribute(Atts.MID_VALUE)),
                                Double.parseDouble(gd.getStringAttribute(Atts.MAX_VALUE)));
                        }
                    }
                }
            }
            out.render(graph);
            page.setUnits(1,1);
        }

        // Runs whether or not the background branch drew, and before the locale is put back.
        postDrawBackground();
        if (savelocale!=null) {
            document.getPDF().setLocale(savelocale);
        }
        
        if (debug) {
            debugLog("out BarGraph.draw");
        }
    }
}
