/*
 * Lays out and draws an ellipse block, with "circle" as a special case whose radius sets its size
 * and whose position is its centre. Before any width is measured, a circle's width and height are
 * set to its diameter. Drawing strokes and fills the ellipse, clips any background image to its
 * inner area, and then draws the children. The children are clipped too when overflow is hidden.
 * Rotation and overflow clipping are kept inside a save/restore pair.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

class Ellipse extends AbstractBlock {

    public Ellipse(Map atts) throws SAXException {
        super(atts);
    }

    /**
     * Returning itself means an ellipse is never divided across a page break.
     */
    public AbstractBlock split(float height) {
        return this;
    }

    private void applyCircleSize(float availwidth) throws SAXException {
        if (getTag().equals("circle")) { // Extract radius and use it to fix width and height
            // For example, a radius of 10 sets both width and height to 20.
            float radius = getNumAttribute(Atts.RADIUS, availwidth);
            if (radius == 0) {
                // A radius of zero, missing or resolved, is reported as a document error.
                document.error("No radius on <circle> tag");
            }
            setAttribute(Atts.WIDTH, radius * 2F);
            setAttribute(Atts.HEIGHT, radius * 2F);
        }
    }

    /**
     * setWidth, getMCW and getOCW all apply the circle size first, so every width pass sees the
     * diameter instead of any width attribute.
     */
    public float setWidth(float availwidth) throws SAXException {
        applyCircleSize(availwidth);
        return super.setWidth(availwidth);
    }

    public float getMCW(float availwidth) throws SAXException {
        applyCircleSize(availwidth);
        return super.getMCW(availwidth);
    }

    public float getOCW(float availwidth) throws SAXException {
        applyCircleSize(availwidth);
        return super.getOCW(availwidth);
    }

    public void draw() throws SAXException {
        if (debug) {
            debugLog("in Ellipse.draw");
        }
        // A save is needed whenever a rotation or an overflow clip will change the page state, and
        // it is matched by the restore at the end.
        boolean rot = "hidden".equals(getAttribute(Atts.OVERFLOW)) || (getNumAttribute(Atts.ROTATE) != 0);
        if (rot) {
            page.save();
        }
        boolean visible = !"hidden".equals(getStringAttribute(Atts.VISIBILITY));
        if (visible) { // Visible Ellipse
            // An ellipse can't draw uneven borders, so the four widths are averaged: left 2, right
            // 4, top 2, bottom 0 become 2 each.
            bl = bb = bt = br = (bl + br + bt + bb) / 4;
            setPos();

            if (getTag().equals("circle")) {
                // Shifting by half the size turns the circle's given x and y into its centre
                // instead of its corner.
                y -= h / 2;
                x -= w / 2;
            }

            // Rotate around center of square bounding w * h.
            if (getNumAttribute(Atts.ROTATE) != 0) {
                page.rotate(x + w / 2, y + h / 2, getNumAttribute(Atts.ROTATE));
            }

            PDFStyle graphicsstyle = getGraphicsStyle(bl, 0, null);

            // clip and draw the background color or image
            float x1 = x + ml + (bl / 2F), y1 = y + mt + (bt / 2F), x2 = x + w - mr - (br / 2F), y2 = y + h - mb - (bb / 2F);
            page.setStyle(graphicsstyle);
            if (graphicsstyle.getLineColor() != null || graphicsstyle.getFillColor() != null) {
                page.drawEllipse(x1, y1, x2, y2);
            }
            // A further half-border inset gives the area inside the border, where the background
            // image and child clip apply.
            x1 = x1 + bl / 2F;
            y1 = y1 + bt / 2F;
            x2 = x2 - br / 2F;
            y2 = y2 - bb / 2F;

            if (hasAttribute(Atts.BACKGROUND_IMAGE)) {
                // The background clip is kept inside its own save/restore so it doesn't also clip
                // the children.
                page.save();
                page.clipEllipse(x1, y1, x2, y2);
                drawBackgroundImage(x1, y1, x2, y2);
                page.restore();
            }
            if ("hidden".equals(getAttribute(Atts.OVERFLOW))) {
                page.clipEllipse(x1, y1, x2, y2);
            }
            if (debug) {
                debugLog("out drawBackground");
            }

            for (int i = 0; i < kids.size(); i++) {
                ((Node) kids.get(i)).draw();
            }

        } // /Visible Ellipse

        // Cleanup.
        if (rot) {
            page.restore();
        }
        if (debug) {
            debugLog("out Ellipse.draw");
        }
    }

}
