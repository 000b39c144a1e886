package org.galteza.report;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galteza.pdf2.PDFImage;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

/**
 * A block: a box with margins, borders and padding around its content, laid out in the
 * flow of its parent (or placed at x, y when its position is absolute) and drawn on the
 * PDF page <code>page</code>. The box runs from x, y (top left, in points down from the top of
 * the page) for w by h, margins included.
 * <p>Inline content (text and spans) is gathered into paragraphs.
 */
abstract class AbstractBlock extends VisibleInlineNode {

    float x, y, w, h;
    PDFPage page;
    float ml, mr, mt, mb, pl, pr, pt, pb, bl, br, bt, bb;
    AbstractBlock container;
    LayoutBoxWrapper layoutbox;
    Paragraph paragraph;
    /** Where the flow of the parent put this block, before setPos */
    private float flowx, flowy;

    AbstractBlock(Map atts) throws SAXException {
        super(atts);
    }

    void addKid(Node kid) throws SAXException {
        if ((kid instanceof CData || kid instanceof Span) && !(this instanceof Paragraph) && !(this instanceof Span)) {
            Paragraph p = kids.isEmpty() ? null : kids.get(kids.size() - 1) instanceof Paragraph ? (Paragraph) kids.get(kids.size() - 1) : null;
            if (p == null || !p.isAnonymous()) {
                if (kid instanceof CData && ((CData) kid).isBlank())
                    return;
                p = Paragraph.anonymous(this);
                super.addKid(p);
                p.container = this;
            }
            p.addKid(kid);
            return;
        }
        super.addKid(kid);
        if (kid instanceof AbstractBlock)
            ((AbstractBlock) kid).container = this;
    }

    void setPage(PDFPage page) {
        this.page = page;
        super.setPage(page);
    }

    boolean isAbsolute() {
        return "absolute".equals(getStringAttribute(Atts.POSITION));
    }

    /**
     * Work out the margins, borders and padding.
     * @param ocw the width of the containing block, that percentages are of
     * @return the total width of the edges
     */
    float setEdges(float ocw) throws SAXException {
        ml = getNumAttribute(Atts.MARGIN_LEFT, ocw);
        mr = getNumAttribute(Atts.MARGIN_RIGHT, ocw);
        mt = getNumAttribute(Atts.MARGIN_TOP, ocw);
        mb = getNumAttribute(Atts.MARGIN_BOTTOM, ocw);
        pl = getNumAttribute(Atts.PADDING_LEFT, ocw);
        pr = getNumAttribute(Atts.PADDING_RIGHT, ocw);
        pt = getNumAttribute(Atts.PADDING_TOP, ocw);
        pb = getNumAttribute(Atts.PADDING_BOTTOM, ocw);
        bl = border(Atts.BORDER_LEFT_WIDTH, Atts.BORDER_LEFT_STYLE);
        br = border(Atts.BORDER_RIGHT_WIDTH, Atts.BORDER_RIGHT_STYLE);
        bt = border(Atts.BORDER_TOP_WIDTH, Atts.BORDER_TOP_STYLE);
        bb = border(Atts.BORDER_BOTTOM_WIDTH, Atts.BORDER_BOTTOM_STYLE);
        return edgew();
    }

    private float border(int width, int style) throws SAXException {
        String s = getStringAttribute(style);
        return "none".equals(s) || "hidden".equals(s) ? 0 : getNumAttribute(width);
    }

    /** The width of the margins, borders and padding together */
    float edgew() { return ml + mr + pl + pr + bl + br; }
    /** The height of the margins, borders and padding together */
    float edgeh() { return mt + mb + pt + pb + bt + bb; }

    /** The height of the content area */
    public float getHeight() {
        return h - edgeh();
    }

    /**
     * Lay out this block in the given width.
     * @return the width it takes, edges included
     */
    float setWidth(float width) throws SAXException {
        setEdges(width);
        float cw = hasAttribute(Atts.WIDTH) ? getNumAttribute(Atts.WIDTH, width - edgew()) : width - edgew();
        if (hasAttribute(Atts.MIN_WIDTH))
            cw = Math.max(cw, getNumAttribute(Atts.MIN_WIDTH, width - edgew()));
        w = cw + edgew();
        for (int i = 0; i < kids.size(); i++) {
            if (kids.get(i) instanceof AbstractBlock) {
                AbstractBlock k = (AbstractBlock) kids.get(i);
                k.container = this;
                k.setWidth(cw);
            }
        }
        return w;
    }

    /**
     * Work out the height, once the width is set.
     * @return the height it takes, edges included
     */
    float setHeight() throws SAXException {
        float ch = 0;
        if (hasAttribute(Atts.HEIGHT))
            h = getNumAttribute(Atts.HEIGHT, container == null ? 0 : container.getHeight()) + edgeh();
        for (int i = 0; i < kids.size(); i++) {
            if (kids.get(i) instanceof AbstractBlock) {
                AbstractBlock k = (AbstractBlock) kids.get(i);
                k.setHeight();
                if (!k.isAbsolute())
                    ch += k.h;
            }
        }
        if (hasAttribute(Atts.HEIGHT))
            ch = getNumAttribute(Atts.HEIGHT, container == null ? 0 : container.getHeight());
        h = ch + edgeh();
        if (hasAttribute(Atts.MIN_HEIGHT))
            h = Math.max(h, getNumAttribute(Atts.MIN_HEIGHT, container == null ? 0 : container.getHeight()));
        return h;
    }

    /** The least width the content can be laid out in, edges included */
    float getMCW(float width) throws SAXException {
        return contentWidth(width, true);
    }

    /** The width the content takes unbroken, edges included */
    float getOCW(float width) throws SAXException {
        return contentWidth(width, false);
    }

    /** The set width, or the widest child block's least (or unbroken) width; edges included */
    private float contentWidth(float width, boolean least) throws SAXException {
        setEdges(width);
        if (hasAttribute(Atts.WIDTH))
            return getNumAttribute(Atts.WIDTH, width - edgew()) + edgew();
        float max = 0;
        for (int i = 0; i < kids.size(); i++)
            if (kids.get(i) instanceof AbstractBlock) {
                AbstractBlock kid = (AbstractBlock) kids.get(i);
                max = Math.max(max, least ? kid.getMCW(width - edgew()) : kid.getOCW(width - edgew()));
            }
        return max + edgew();
    }

    /**
     * Split this block where it crosses the end of the page.
     * @param height the height left on the page
     * @return the part that goes on the next page, this block itself if it can't be split
     * (it then goes on the next page whole), or null if it fits
     */
    AbstractBlock split(float height) throws SAXException {
        if (h <= height)
            return null;
        float used = mt + bt + pt;
        int i = 0;
        for (; i < kids.size(); i++) {
            Object k = kids.get(i);
            if (!(k instanceof AbstractBlock) || ((AbstractBlock) k).isAbsolute())
                continue;
            AbstractBlock b = (AbstractBlock) k;
            if (used + b.h > height)
                break;
            used += b.h;
        }
        // rows a cell spans are kept together (see Tgroup.createCells)
        while (i > 0 && i < kids.size() && "avoid".equals(((Node) kids.get(i - 1)).getAttribute(Atts.PAGE_BREAK_AFTER)))
            i--;
        if (i == 0 || i >= kids.size())
            return this;
        AbstractBlock rest = (AbstractBlock) clone();
        List mine = new ArrayList(kids.subList(0, i));
        rest.kids = new ArrayList(kids.subList(i, kids.size()));
        kids = mine;
        for (int j = 0; j < rest.kids.size(); j++)
            ((Node) rest.kids.get(j)).setParent(rest);
        if (this instanceof Tgroup) {
            // each part numbers its rows afresh
            ((Tgroup) this).createCells();
            ((Tgroup) rest).createCells();
        }
        setHeight();
        rest.setHeight();
        return rest;
    }

    /**
     * Put this block at the place the flow of its parent gives it, and its kids in turn.
     */
    void place(float px, float py) {
        flowx = px;
        flowy = py;
        x = px;
        y = py;
        setPos();
        float cy = y + mt + bt + pt;
        for (int i = 0; i < kids.size(); i++) {
            if (kids.get(i) instanceof AbstractBlock) {
                AbstractBlock k = (AbstractBlock) kids.get(i);
                k.place(x + ml + bl + pl, cy);
                if (!k.isAbsolute() && !(k instanceof Td))
                    cy += k.h;
            }
        }
    }

    /**
     * Set x and y: the place in the flow (for an absolute block, the top left of its container's
     * content), moved by the x and y attributes if the block is positioned absolute or relative.
     */
    void setPos() {
        x = flowx;
        y = flowy;
        String pos = getStringAttribute(Atts.POSITION);
        if ("absolute".equals(pos) && container != null) {
            x = container.x + container.ml + container.bl + container.pl;
            y = container.y + container.mt + container.bt + container.pt;
        }
        if ("absolute".equals(pos) || "relative".equals(pos)) {
            try {
                float cw = container == null ? 0 : container.w - container.edgew();
                x += getNumAttribute(Atts.X, cw);
                y += getNumAttribute(Atts.Y, container == null ? 0 : container.getHeight());
            } catch (SAXException e) {
                // reported by the document already
            }
        }
    }

    void draw() throws SAXException {
        if (debug) debugLog("in AbstractBlock.draw: " + this + " " + thisrect());
        if (drawBackground()) {
            for (int i = 0; i < kids.size(); i++)
                ((Node) kids.get(i)).draw();
        }
        postDrawBackground();
    }

    /**
     * Draw the background and borders of the box.
     * @return false if the block is hidden, and its content must not be drawn
     */
    boolean drawBackground() throws SAXException {
        if ("hidden".equals(getStringAttribute(Atts.VISIBILITY)))
            return false;
        if (page == null)
            return true;
        float x1 = x + ml, y1 = y + mt, x2 = x + w - mr, y2 = y + h - mb;
        Paint bg = getPaintAttribute(Atts.BACKGROUND_COLOR);
        if (bg != null) {
            PDFStyle s = new PDFStyle();
            s.setFillColor(bg);
            s.setLineColor(null);
            page.setStyle(s);
            page.drawRectangle(x1, y1, x2, y2);
        }
        if (hasAttribute(Atts.BACKGROUND_IMAGE))
            drawBackgroundImage(x1 + bl, y1 + bt, x2 - br, y2 - bb);
        drawBorder(bt, Atts.BORDER_TOP_COLOR, Atts.BORDER_TOP_STYLE, x1, y1 + bt/2, x2, y1 + bt/2);
        drawBorder(bb, Atts.BORDER_BOTTOM_COLOR, Atts.BORDER_BOTTOM_STYLE, x1, y2 - bb/2, x2, y2 - bb/2);
        drawBorder(bl, Atts.BORDER_LEFT_COLOR, Atts.BORDER_LEFT_STYLE, x1 + bl/2, y1, x1 + bl/2, y2);
        drawBorder(br, Atts.BORDER_RIGHT_COLOR, Atts.BORDER_RIGHT_STYLE, x2 - br/2, y1, x2 - br/2, y2);
        return true;
    }

    private void drawBorder(float width, int color, int style, float x1, float y1, float x2, float y2) throws SAXException {
        if (width <= 0)
            return;
        PDFStyle s = getGraphicsStyle(width, color, null);
        String st = getStringAttribute(style);
        if ("dashed".equals(st))
            s.setLineDash(width * 3, width * 2, 0);
        else if ("dotted".equals(st))
            s.setLineDash(width, width, 0);
        page.setStyle(s);
        page.drawLine(x1, y1, x2, y2);
    }

    /** Called after the content is drawn, to undo what drawBackground set up */
    void postDrawBackground() throws SAXException {
    }

    /**
     * Draw the background image stretched over the box.
     * @return whether an image was drawn
     */
    boolean drawBackgroundImage(float x1, float y1, float x2, float y2) throws SAXException {
        MyURL url = getURLAttribute(Atts.BACKGROUND_IMAGE);
        if (url == null || page == null)
            return false;
        PDFImage img = document.getImage(url);
        if (img == null)
            return false;
        page.drawImage(img, x1, y1, x2, y2);
        return true;
    }

    /**
     * The style to draw the outline and fill of the box with: lines in the border colour
     * (or the text colour), the given width, filled with the background colour.
     * @param linewidth the line width
     * @param coloratt the attribute of the line colour, or 0 for the top border colour
     * @param base a style to start from, or null
     */
    PDFStyle getGraphicsStyle(float linewidth, int coloratt, PDFStyle base) throws SAXException {
        PDFStyle s = base == null ? new PDFStyle() : new PDFStyle(base);
        Paint line = getPaintAttribute(coloratt == 0 ? Atts.BORDER_TOP_COLOR : coloratt);
        if (line == null)
            line = getPaintAttribute(Atts.COLOR);
        if (line == null)
            line = java.awt.Color.black;
        s.setLineColor(linewidth > 0 ? line : null);
        s.setLineWeighting(linewidth);
        s.setFillColor(getPaintAttribute(Atts.BACKGROUND_COLOR));
        return s;
    }

    /**
     * The size an image is drawn at: from the width and height attributes, keeping the
     * aspect of the image where only one is given, or from its pixels and resolution.
     */
    float[] getImageSize(int dpiatt, int widthatt, int heightatt, PDFImage image) throws SAXException {
        float cw = container == null ? 0 : container.w - container.edgew();
        float dpi = getNumAttribute(dpiatt);
        float iw = image.getWidth() * 72f / (float) (dpi > 0 ? dpi : image.getDPIX() > 0 ? image.getDPIX() : 72);
        float ih = image.getHeight() * 72f / (float) (dpi > 0 ? dpi : image.getDPIY() > 0 ? image.getDPIY() : 72);
        boolean hw = hasAttribute(widthatt), hh = hasAttribute(heightatt);
        float w = hw ? getNumAttribute(widthatt, cw) : 0, h = hh ? getNumAttribute(heightatt, container == null ? 0 : container.getHeight()) : 0;
        if (hw && !hh)
            h = iw == 0 ? 0 : w * ih / iw;
        else if (hh && !hw)
            w = ih == 0 ? 0 : h * iw / ih;
        else if (!hw && !hh) {
            w = iw;
            h = ih;
        }
        return new float[] { w, h };
    }

    /**
     * Set this block in the line of a paragraph, as a box of its size.
     */
    boolean addToParagraph(Paragraph p) throws SAXException {
        layoutbox = new LayoutBoxWrapper(p.getLayout().addBoxInline(w, h, 0));
        return true;
    }

    LayoutBoxWrapper[] sizeAndSplitInlines() {
        return layoutbox == null ? new LayoutBoxWrapper[0] : new LayoutBoxWrapper[] { layoutbox };
    }

    /** Set the XMP metadata of what this block makes */
    void setXMP(String xmp) {
    }

    String thisrect() {
        return "[x=" + x + " y=" + y + " w=" + w + " h=" + h + "]";
    }
}
