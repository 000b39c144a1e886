/*
 * Lays out and draws a line or area chart block, choosing the chart type from the element's tag.
 * Width and height come from attributes and must both be set. Drawing maps the content box to page
 * coordinates and applies common, axes and line attributes, then the options specific to the chart
 * type. It then adds one curve per GraphCurve kid before rendering.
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

class LineGraph extends AbstractBlock {
	AbstractLineGraph graph;
	
	public LineGraph(Map atts) throws SAXException {
		super(atts);
		// Any tag other than linegraph or areagraph leaves graph null.
		if (getTag().equals("linegraph")) {
			graph = new org.galteza.graph.LineGraph();
		} else if (getTag().equals("areagraph")) {
			graph = new org.galteza.graph.AreaGraph();
		}
		if (getAttribute(Atts.WIDTH)==null || getAttribute(Atts.HEIGHT)==null) {
			document.error("Must specify width and height for <"+getTag()+">");
		}
	}

    public float setWidth(float width) throws SAXException {
		setEdges(width);
		// The width attribute is read with the inner width, which is the given width less the
		// edges, as its second argument.
		w = getNumAttribute(Atts.WIDTH, width-edgew());
		if (hasAttribute(Atts.MIN_WIDTH)) {
			w = Math.max(w, getNumAttribute(Atts.MIN_WIDTH, width-edgew()));
		}
		// Height is read with a second argument taken from the parent block's own height attribute
		// less its edges, floored at zero. When the parent is not a block, that value is zero.
		float parentHeight = 0;
		if (getParent() instanceof AbstractBlock)
			parentHeight = Math.max(0, getParent().getNumAttribute(Atts.HEIGHT, 0) - ((AbstractBlock)getParent()).edgeh());
		h = getNumAttribute(Atts.HEIGHT, parentHeight);
		if (w == 0 || h == 0) {
			document.error("Must specify width and height for <"+getTag()+">");
		}
		// Edges are added after the zero check, and min-height is compared against the total
		// including edges.
		w += edgew();
		h += edgeh();
		h = Math.max(h, getNumAttribute(Atts.MIN_HEIGHT, 0));
        return w;
    }
    
    public float setHeight() {
    	return h;
    }
    
    public float getMCW(float containerWidth) throws SAXException {
    	return setWidth(containerWidth);
    }

    public float getOCW(float containerWidth) throws SAXException {
    	return setWidth(containerWidth);
    }
    
    public AbstractBlock split(float availableHeight) {
        return this;
    }

	void draw() throws SAXException {
		if (debug) debugLog("in LineGraph.draw: "+kids.size()+" kids");
		Locale locale = getLocale();
		Locale pdflocale = null;
		// The PDF's locale is switched to the element's locale for rendering and put back after
		// drawing.
		if (locale!=null) {
	    	pdflocale = document.getPDF().getLocale();
		   	document.getPDF().setLocale(locale);
		}
		    	
		if (drawBackground()) {
			int x1 = (int)(x+ml+pl+bl);
			int y1 = (int)(y+mt+pt+bt);
			int x2 = (int)(x+ml+pl+bl+w-edgew());
			int y2 = (int)(y+mt+pt+bt+h-edgeh());
			page.setUnits(1f, 0);
			// The y values are flipped by subtracting them from the page height before being
			// passed to the output.
			PDF2Output out = new PDF2Output(page, x1, page.getHeight()-y1, x2, page.getHeight()-y2);
			PieGraph.applyGraphAttributes((Node)this, (Graph)graph, out);
			PieGraph.applyAxesAttributes((Node)this, (AxesGraph)graph, out);
			PieGraph.applyLineAttributes(this, graph, out);
			if (graph instanceof AreaGraph) {
				if (hasAttribute(Atts.CUMULATIVE)) {
					((AreaGraph)graph).optionCumulative(getBooleanAttribute(Atts.CUMULATIVE));
				}
				if (hasAttribute(Atts.DRAW_SEGMENTS)) {
					((AreaGraph)graph).optionSegments(getBooleanAttribute(Atts.DRAW_SEGMENTS));
				}
			} else {
				if (hasAttribute(Atts.LINE_THICKNESS)) {
					((org.galteza.graph.LineGraph)graph).optionLineThickness(getNumAttribute(Atts.LINE_THICKNESS));
				}
			}
			// Every kid is cast to GraphCurve. A kid without a curve is skipped, and a curve with
			// no color is set without one. Line graphs also get each curve's marker.
			for (int i=0;i<kids.size();i++) {
				GraphCurve c = (GraphCurve)kids.get(i);
				String name = c.getName();
				Color color = c.getColor();
				Curve curve = c.getCurve();
				if (curve!=null) {
					if (color==null) {
						graph.setCurve(name, curve);
					} else {
						graph.setCurve(name, curve, color);
					}
					if (graph instanceof org.galteza.graph.LineGraph) {
						((org.galteza.graph.LineGraph)graph).setCurveMarker(name, c.getMarker());
					}
				}
			}
			out.render(graph);
			// Units are set back after rendering, which happens only when drawBackground let the
			// drawing go ahead.
			page.setUnits(1f, 1);
		}
		postDrawBackground();

		if (pdflocale!=null) {
	    	document.getPDF().setLocale(pdflocale);
		}
		if (debug) debugLog("out LineGraph.draw");
	}
}
