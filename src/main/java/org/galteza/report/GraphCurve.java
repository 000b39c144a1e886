package org.galteza.report;

import java.awt.Color;
import java.awt.Paint;
import java.util.Map;

import org.galteza.graph.math.Curve;
import org.galteza.graph.math.DataCurve;
import org.galteza.graph.math.Polynomial;
import org.galteza.graph.math.SimpleCurve;
import org.galteza.graph.math.Spline;
import org.xml.sax.SAXException;

/**
 * A curve of a line or area graph. Its points are its &lt;data x="" value=""&gt; kids,
 * joined as the type says: "line" (straight lines, the default), "spline" (Catmull-Rom),
 * "bspline", "polynomial" (the best fitting polynomial); or type "function" with the
 * name of a static method as its value, such as "java.lang.Math.sin".
 */
class GraphCurve extends Node {

    GraphCurve(Map atts) throws SAXException {
        super(atts);
    }

    void addKid(Node kid) throws SAXException {
        if (kid instanceof GraphData)
            super.addKid(kid);
        else
            document.warning("<" + getTag() + "> kid is <" + kid.getTag() + ">: ignoring");
    }

    String getName() {
        String s = getStringAttribute(Atts.NAME);
        return s == null ? "" : s;
    }

    Color getColor() {
        Paint p = getPaintAttribute(Atts.COLOR);
        return p instanceof Color ? (Color) p : null;
    }

    String getMarker() {
        String s = getStringAttribute(Atts.MARKER);
        return s == null || s.equals("none") ? null : s;
    }

    /** The curve, or null if it has no points */
    Curve getCurve() throws SAXException {
        String type = getStringAttribute(Atts.TYPE);
        if ("function".equals(type)) {
            try {
                return new SimpleCurve(getStringAttribute(Atts.VALUE));
            } catch (Exception e) {
                document.error("Invalid function \"" + getStringAttribute(Atts.VALUE) + "\" for <" + getTag() + ">: " + e.getMessage());
                return null;
            }
        }
        DataCurve c = new DataCurve();
        for (int i = 0; i < kids.size(); i++) {
            GraphData d = (GraphData) kids.get(i);
            String x = d.getStringAttribute(Atts.X), v = d.getStringAttribute(d.hasAttribute(Atts.VALUE) ? Atts.VALUE : Atts.Y);
            if (x == null || v == null) {
                document.warning("<" + d.getTag() + "> in <" + getTag() + "> needs x and value: ignoring");
                continue;
            }
            try {
                c.set(Double.parseDouble(x), Double.parseDouble(v));
            } catch (NumberFormatException e) {
                document.warning("<" + d.getTag() + "> in <" + getTag() + "> has a value that is no number: ignoring");
            }
        }
        if (c.steps().length == 0)
            return null;
        if ("spline".equals(type))
            return new Spline(Spline.CATMULLROM, c);
        if ("bspline".equals(type))
            return new Spline(Spline.BSPLINE, c);
        if ("polynomial".equals(type))
            return Polynomial.fit(c);
        return c;
    }
}
