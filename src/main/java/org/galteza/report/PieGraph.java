package org.galteza.report;

import java.awt.Color;
import java.awt.Paint;

import org.galteza.graph.AbstractBarGraph;
import org.galteza.graph.AbstractLineGraph;
import org.galteza.graph.AxesGraph;
import org.galteza.graph.Graph;
import org.galteza.graph.output.PDF2Output;
import org.xml.sax.SAXException;

/**
 * Carries the attributes of a report's graph element over to the options of the graph:
 * those all graphs have, those of graphs with axes, and those of bar and line graphs.
 */
final class PieGraph {

    private PieGraph() {
    }

    /**
     * Title, subtitle, rotation, light, font scale, key, default colours, and the font
     * the text is drawn in.
     */
    static void applyGraphAttributes(Node n, Graph graph, PDF2Output out) throws SAXException {
        if (n.hasAttribute(Atts.TITLE))
            graph.optionTitle(n.getStringAttribute(Atts.TITLE));
        if (n.hasAttribute(Atts.SUBTITLE))
            graph.optionSubTitle(n.getStringAttribute(Atts.SUBTITLE));
        if (n.hasAttribute(Atts.XROTATION))
            graph.optionXRotation(n.getNumAttribute(Atts.XROTATION));
        if (n.hasAttribute(Atts.YROTATION))
            graph.optionYRotation(n.getNumAttribute(Atts.YROTATION));
        if (n.hasAttribute(Atts.ZROTATION))
            graph.optionZRotation(n.getNumAttribute(Atts.ZROTATION));
        if (n.hasAttribute(Atts.LIGHT_LEVEL))
            graph.setLightLevel((int) n.getNumAttribute(Atts.LIGHT_LEVEL));
        if (n.hasAttribute(Atts.FONT_SCALE))
            graph.setFontScale(n.getNumAttribute(Atts.FONT_SCALE));
        if (n.hasAttribute(Atts.DEFAULT_COLORS))
            graph.setDefaultColors((Paint[]) n.getAttribute(Atts.DEFAULT_COLORS));
        if (n.hasAttribute(Atts.DISPLAY_KEY)) {
            String k = n.getStringAttribute(Atts.DISPLAY_KEY);
            graph.optionDisplayKey(k.equals("bottom") ? Graph.KEY_BOXED_BOTTOM : k.equals("top") ? Graph.KEY_BOXED_TOP
                : k.equals("left") ? Graph.KEY_BOXED_LEFT : k.equals("right") ? Graph.KEY_BOXED_RIGHT : Graph.KEY_NONE);
        }
        String family = n.getStringAttribute(Atts.FONT_FAMILY);
        if (family != null) {
            Paint c = n.getPaintAttribute(Atts.COLOR);
            Color color = c instanceof Color ? (Color) c : Color.black;
            graph.optionTitleStyle(new org.galteza.graph.Style(color, family, 0, 16f));
            graph.optionSubTitleStyle(new org.galteza.graph.Style(color, family, 0, 12f));
            graph.optionKeyStyle(new org.galteza.graph.Style(color, family, 0, 10f));
        }
    }

    /**
     * The range of the value axis.
     */
    static void applyAxesAttributes(Node n, AxesGraph graph, PDF2Output out) throws SAXException {
        if (n.hasAttribute(Atts.MIN_Y))
            graph.optionMinY(n.getNumAttribute(Atts.MIN_Y));
        if (n.hasAttribute(Atts.MAX_Y))
            graph.optionMaxY(n.getNumAttribute(Atts.MAX_Y));
    }

    /**
     * Bar width and depth, round bars and where values are shown.
     */
    static void applyBarAttributes(Node n, AbstractBarGraph graph, PDF2Output out) throws SAXException {
        if (n.hasAttribute(Atts.BAR_WIDTH))
            graph.optionBarWidth(n.getNumAttribute(Atts.BAR_WIDTH));
        if (n.hasAttribute(Atts.BAR_DEPTH))
            graph.optionBarDepth(n.getNumAttribute(Atts.BAR_DEPTH));
        if (n.hasAttribute(Atts.ROUND_BARS))
            graph.optionRoundBars(n.getBooleanAttribute(Atts.ROUND_BARS));
        if (n.hasAttribute(Atts.DISPLAY_VALUE)) {
            String v = n.getStringAttribute(Atts.DISPLAY_VALUE);
            graph.optionDisplayValue(v.equals("top") ? AbstractBarGraph.DISPLAYVALUE_TOP : v.equals("middle") ? AbstractBarGraph.DISPLAYVALUE_MIDDLE
                : v.equals("insidetop") ? AbstractBarGraph.DISPLAYVALUE_INSIDETOP : AbstractBarGraph.DISPLAYVALUE_NONE);
        }
    }

    /**
     * The options of line graphs: the report has none beyond those of the line graph
     * element itself.
     */
    static void applyLineAttributes(Node n, AbstractLineGraph graph, PDF2Output out) throws SAXException {
    }
}
