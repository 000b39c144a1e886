/*
 * Adds one segment of a shape path to its parent's page, chosen by the tag: moveto, lineto,
 * bezierto or arcto. Point coordinates are offsets from the parent's inner top-left corner (cx,
 * cy), and the inner width and height are passed as the reference for x and y values. The parent
 * must therefore set those fields before calling draw. A segment missing a required attribute is
 * reported as an error and skipped, leaving the rest of the path intact; any other tag adds
 * nothing.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.PDFPage;
import org.xml.sax.SAXException;

/**
 * <p>This is the Node implementation of the XML path tags inside a "shapepath":
 * "moveto", "lineto", "bezierto" and "arcto"</p>
 *
 */
class ShapeElement extends Node {

    public ShapeElement(Map hash) throws SAXException {
        super(hash);
    }

    public void addKid(Node kid) throws SAXException {
        // Segments are leaves, so any child is warned about and dropped.
        document.warning("<"+getTag()+"> can have no children: Ignoring <"+kid.getTag()+">");
    }

    public void draw(Shape parent) throws SAXException {
        if (debug) debugLog("in ShapeElement.draw (tag="+getTag()+")");
        PDFPage page = parent.page;
        if (getTag().equals("moveto")) {
            if (!hasAttribute(Atts.X) || !hasAttribute(Atts.Y)) {
                document.error("Missing x or y attribute on <"+getTag()+">");
            } else {
                // Example: with cx 50 and an x that reads as 10, the point lands at 60 on the
                // page.
                page.pathMove(parent.cx+getNumAttribute(Atts.X, parent.cw), 
                        parent.cy+getNumAttribute(Atts.Y, parent.ch));
            }
        } else if (getTag().equals("lineto")) {
            if (!hasAttribute(Atts.X) || !hasAttribute(Atts.Y)) {
                document.error("Missing x or y attribute on <"+getTag()+">");
            } else {
                page.pathLine(parent.cx+getNumAttribute(Atts.X, parent.cw), 
                        parent.cy+getNumAttribute(Atts.Y, parent.ch));
            }
        } else if (getTag().equals("bezierto")) {
            if (!hasAttribute(Atts.X) || !hasAttribute(Atts.Y) || getAttribute(Atts.CX1)==null || getAttribute(Atts.CY1)==null || getAttribute(Atts.CX2)==null || getAttribute(Atts.CY2)==null) {
                document.error("Missing cx1, cy1, cx2, cy2, x or y attribute on <"+getTag()+">");
            } else {
                // The two control points come first, then the end point, each shifted by cx and cy
                // like the other segments.
                page.pathBezier(parent.cx+getNumAttribute(Atts.CX1, parent.cw), parent.cy+getNumAttribute(Atts.CY1, parent.ch), 
                       parent.cx+getNumAttribute(Atts.CX2, parent.cw), parent.cy+getNumAttribute(Atts.CY2, parent.ch), 
                       parent.cx+getNumAttribute(Atts.X, parent.cw), parent.cy+getNumAttribute(Atts.Y, parent.ch));
            }
        } else if (getTag().equals("arcto")) {
            // Unlike the other segments, its values are not offset by cx or cy: width and height
            // take the inner size as reference, and both angles take 360.
            if (getAttribute(Atts.WIDTH)==null || getAttribute(Atts.HEIGHT)==null || getAttribute(Atts.STARTANGLE)==null || getAttribute(Atts.ENDANGLE)==null) {
                document.error("Missing width, height, startangle or endangle attribute on <"+getTag()+">");
            } else {
                page.pathArc(getNumAttribute(Atts.WIDTH, parent.cw), 
                        getNumAttribute(Atts.HEIGHT, parent.ch), 
                        getNumAttribute(Atts.STARTANGLE, 360f), 
                        getNumAttribute(Atts.ENDANGLE, 360f));
            }
        }
        if (debug) debugLog("out ShapeElement.draw");
    }
}
