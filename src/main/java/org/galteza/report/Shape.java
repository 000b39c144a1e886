/*
 * Renders a block whose outline is a drawn path: the leading shapepath children become path
 * segments, and the block children that follow are drawn inside the shape. Layout calls setWidth,
 * which saves the top border width once and zeroes every border, so the block box has no borders.
 * Draw then uses that saved width as the stroke width of the path. Draw fills the public cx, cy,
 * cw and ch fields with the inner box before asking each segment to draw, because segments read
 * those fields for their coordinates.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

/**
 * <p>This is the AbstractBlock implementation of the XML "shape" tag</p>
 *
 */
class Shape extends AbstractBlock {

    /**
     * NaN means the borders have not been saved yet; after the first saveBorders call it holds the
     * top border width used for stroking, so later calls leave the zeroed attributes alone.
     */
    private float savedBorderTop = Float.NaN;

    /** Inner left */
    public float cx;
    /** Inner top */
    public float cy;
    /** Inner width */
    public float cw;
    /** Inner height */
    public float ch;

    /**
     * Path segments in document order, each a ShapeElement, kept apart from kids, which hold only
     * block children.
     */
    private List elements = new ArrayList();
    /**
     * 0 before any child carrying the shapepath attribute, 1 while path segments are accepted, 2
     * after the first child without it. It never goes back, so a shapepath child seen in state 2
     * is handled like any block child.
     */
    private int pathState;

    public Shape(Map hash) throws SAXException {
        super(hash);
    }

    // Not really fragmentable
    public AbstractBlock split(float minheight) {
        // Returns this unchanged for any minheight, so the shape stays in one piece.
        return this;
    }

    public void addKid(Node kid) throws SAXException {
        if (kid.hasAttribute(Atts._SHAPEPATH)) {
            if (pathState==0)
                pathState = 1;
        } else if (pathState==1) {
            pathState = 2;
        }
        // Example: children shapepath, shapepath, then a block give states 1, 1, 2; the first two
        // go to elements and the block goes to super.addKid.
        if (pathState == 0) {
            document.error("<shape> must define a <shapepath> first, not <"+kid.getTag()+">: ignoring");
        } else if (pathState == 1 && kid instanceof ShapeElement) {
            elements.add(kid);
            kid.setParent(this);
        } else if (pathState == 1) {
            document.error("<shapepath> child <"+kid.getTag()+"> is not instance of <moveto>, <lineto>, <arcto> or <bezierto>");
        } else if (kid instanceof AbstractBlock) {
            super.addKid(kid);
        } else {
            document.warning("<shape> child <"+kid.getTag()+"> not a block element. Ignoring");
        }
    }

    // Keeps the top border width for stroking the path and clears the block borders
    private void saveBorders() throws SAXException {
        if (Float.isNaN(savedBorderTop)) {
            float oldedgew = edgew();
            savedBorderTop = getNumAttribute(Atts.BORDER_TOP_WIDTH);
            setAttribute(Atts.BORDER_TOP_WIDTH, 0f);
            setAttribute(Atts.BORDER_LEFT_WIDTH, 0f);
            setAttribute(Atts.BORDER_RIGHT_WIDTH, 0f);
            setAttribute(Atts.BORDER_BOTTOM_WIDTH, 0f);
            // The cached edge widths are cleared too, so edgew and edgeh, used for cw and ch in
            // draw, stop counting the borders.
            br = bl = bt = bb = 0f;
            if (debug) debugLog("doShape: edgew was "+oldedgew+" now "+edgew());
        }
    }

    public float setWidth(float wd) throws SAXException {
        // Borders must be cleared before the parent computes the width, or that width would still
        // leave room for them.
        saveBorders();
        return super.setWidth(wd); 
    }

    public void draw() throws SAXException {
        if (debug) debugLog("in Shape.draw");
        setPos();
        PDFStyle style = getGraphicsStyle(savedBorderTop, 0, null);
        // Nothing is drawn, not even the block children, unless there is a fill, a stroke with a
        // nonzero saved border width, or a background image.
        if ((style!=null && (style.getFillColor()!=null || (style.getLineColor()!=null && savedBorderTop!=0))) || getAttribute(Atts.BACKGROUND_IMAGE)!=null) {
            cx = x + ml;
            // The graphics state is saved here and restored at the end under the same test, so the
            // rotation about the outer box centre and any overflow clip affect only this shape.
            if ("hidden".equals(getAttribute(Atts.OVERFLOW)) || getNumAttribute(Atts.ROTATE)!=0) {
                page.save();
                if (getNumAttribute(Atts.ROTATE)!=0)
                    page.rotate(x+w/2f,y+h/2f,getNumAttribute(Atts.ROTATE));
            }
            cy = y + mt;
            cw = w - edgew();
            ch = h - edgeh();

            // The image is clipped to the path inside its own save and restore; when it is drawn
            // the fill colour is dropped so the later fill does not paint over it.
            if (hasAttribute(Atts.BACKGROUND_IMAGE)) {
                page.save();
                page.pathMove(cx, cy);
                for (int i=0;i<elements.size(); i++) {
                    ShapeElement el = (ShapeElement)elements.get(i);
                    el.draw(this);
                }
                page.pathClip();
                if (drawBackgroundImage(cx, cy, cx+cw, cy+ch) && style!=null)
                    style.setFillColor(null);
                page.restore();
            }
            if (style!=null) {
                page.setStyle(style);
                // A move to the inner top-left corner starts the path unless the first segment is
                // itself a moveto.
                if (elements.size()>0) {
                    ShapeElement kid = (ShapeElement)elements.get(0);
                    if (!kid.getTag().equals("moveto"))
                       page.pathMove(cx, cy);
                }
                for (int i=0;i<elements.size(); i++) {
                    ShapeElement el = (ShapeElement)elements.get(i);
                    el.draw(this);
                }
                if (style.getLineColor()!=null || style.getFillColor()!=null) {
                    // With overflow hidden the path also becomes the clip, so the block children
                    // drawn below are cut to the shape.
                    if ("hidden".equals(getAttribute(Atts.OVERFLOW))) {
                        page.pathClipAndPaint();
                    } else {
                        page.pathPaint();
                    }
                } else {
                    if ("hidden".equals(getAttribute(Atts.OVERFLOW)))
                        page.pathClip();
                }
                // Children are drawn only when a style exists, after the path, so they sit on top
                // of it.
                for (int i=0;i<kids.size(); i++) {
                    AbstractBlock kid = (AbstractBlock)kids.get(i);
                    kid.draw();
                }
            }

            if ("hidden".equals(getAttribute(Atts.OVERFLOW)) || getNumAttribute(Atts.ROTATE)!=0) {
                page.restore();
            }
            if (debug) debugLog("out Shape.draw");
        }
    }

}
