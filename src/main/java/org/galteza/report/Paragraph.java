/*
 * Lays out a paragraph's inline text and any block kids within it. setWidth must come first: it
 * builds the LayoutBox for the content width, sizes the block kids and lets each inline kid add
 * itself. setHeight then reads the height back from that layout, place positions the block kids,
 * split cuts the lines at a page boundary into a clone, and draw renders the lines and blocks.
 * Every step after setWidth uses the layout and the inlineBlocks list that setWidth leaves behind.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galteza.pdf2.LayoutBox;
import org.xml.sax.SAXException;

/**
 * A block of lines of text: its inline kids laid out by a {@link LayoutBox}, with any
 * block kid (an image, say) set in the line as a box. A paragraph made for inline
 * content standing in another block is anonymous.
 */
class Paragraph extends AbstractBlock {

    /** The flags the text style of the paragraph is asked with */
    int paragraphStyle;
    /**
     * Stays null until setWidth runs, so setHeight gives only the edges and draw draws no text
     * before then.
     */
    private LayoutBox layout;
    private boolean anonymous;
    /**
     * The block kids set in the lines; it is cleared and refilled on each setWidth, and place and
     * draw read it.
     */
    private List inlineBlocks = new ArrayList();

    Paragraph(Map atts) throws SAXException {
        super(atts);
    }

    /**
     * The parent is recorded through "__parent" only; the new paragraph is not added to the
     * parent's kids here.
     */
    static Paragraph anonymous(AbstractBlock parent) throws SAXException {
        Map m = new HashMap();
        m.put("__tag", "p");
        m.put("__document", parent.document);
        m.put("__parent", parent);
        Paragraph p = new Paragraph(m);
        p.anonymous = true;
        return p;
    }

    boolean isAnonymous() { return anonymous; }

    LayoutBox getLayout() { return layout; }

    float setWidth(float width) throws SAXException {
        // Edges must be set before edgew() is read. For example, width 400 with edges of 20 gives
        // cw 380 and w 400 when no width attribute is set.
        setEdges(width);
        float cw = hasAttribute(Atts.WIDTH) ? getNumAttribute(Atts.WIDTH, width - edgew()) : width - edgew();
        w = cw + edgew();
        layout = new LayoutBox(cw, CData.locale(this));
        layout.setStyle(getTextStyle(paragraphStyle));
        inlineBlocks.clear();
        for (int i = 0; i < kids.size(); i++) {
            Node k = (Node) kids.get(i);
            if (k instanceof Span) {
                ((Span) k).setWidth(cw);
            } else if (k instanceof AbstractBlock) {
                AbstractBlock b = (AbstractBlock) k;
                // The container is set before sizing, so the block can resolve a percentage height
                // against this paragraph.
                b.container = this;
                b.setWidth(cw);
                b.setHeight();
                inlineBlocks.add(b);
            }
            // A block kid that is also a VisibleInlineNode is both sized above and added to the
            // lines here.
            if (k instanceof VisibleInlineNode)
                ((VisibleInlineNode) k).addToParagraph(this);
        }
        // Closes the layout before setHeight reads its height.
        layout.flush();
        return w;
    }

    float setHeight() throws SAXException {
        h = (layout == null ? 0 : layout.getHeight()) + edgeh();
        // An explicit height replaces the laid-out one; a percentage is of the container's height,
        // or of 0 with no container.
        if (hasAttribute(Atts.HEIGHT))
            h = getNumAttribute(Atts.HEIGHT, container == null ? 0 : container.getHeight()) + edgeh();
        return h;
    }

    float getOCW(float width) throws SAXException {
        setEdges(width);
        float t = 0;
        for (int i = 0; i < kids.size(); i++) {
            Object k = kids.get(i);
            // Breaks add no width to the one-line width; this sum is all inline kids side by side,
            // plus the edges.
            if (k instanceof VisibleInlineNode && !(k instanceof Break))
                t += ((VisibleInlineNode) k).getOCW(width);
        }
        return t + edgew() + 1;
    }

    float getMCW(float width) throws SAXException {
        setEdges(width);
        float t = 0;
        for (int i = 0; i < kids.size(); i++) {
            Object k = kids.get(i);
            if (k instanceof VisibleInlineNode)
                t = Math.max(t, ((VisibleInlineNode) k).getMCW(width));
        }
        return t + edgew() + 1;
    }

    void place(float px, float py) {
        super.place(px, py);
        for (int i = 0; i < inlineBlocks.size(); i++) {
            AbstractBlock k = (AbstractBlock) inlineBlocks.get(i);
            // Each block kid is offset from the content origin (position plus margin, border and
            // padding): its layoutbox left is added and its top is subtracted.
            k.place(x + ml + bl + pl + k.layoutbox.getLeft(), y + mt + bt + pt - k.layoutbox.getTop());
        }
    }

    /**
     * Split the lines at the end of the page: the lines below go to a new paragraph.
     */
    AbstractBlock split(float height) throws SAXException {
        // A null result tells the caller the whole paragraph fits.
        if (h <= height)
            return null;
        float avail = height - (mt + bt + pt);
        // Returning this means "move it whole": there is no room inside the top edges, or block
        // kids make the lines unsplittable.
        if (avail <= 0 || !inlineBlocks.isEmpty())
            return this;
        LayoutBox rest = layout.splitAt(avail);
        // Also returns this if either part would be empty, so no blank paragraph is left behind.
        if (rest == null || rest.isEmpty() || layout.isEmpty())
            return this;
        // The clone gets its own copy of the attribute values, but no kids and no block kids. It
        // draws only from the layout that was split off, and both heights are recomputed from
        // their layouts.
        Paragraph p = (Paragraph) clone();
        p.kids = new ArrayList();
        p.layout = rest;
        p.inlineBlocks = new ArrayList();
        setHeight();
        p.setHeight();
        return p;
    }

    void draw() throws SAXException {
        if (debug) debugLog("in Paragraph.draw " + thisrect());
        // Content is drawn only when drawBackground allows it, but postDrawBackground runs in
        // every case.
        if (drawBackground()) {
            if (layout != null && !layout.isEmpty())
                page.drawLayoutBox(layout, x + ml + bl + pl, y + mt + bt + pt);
            for (int i = 0; i < inlineBlocks.size(); i++)
                ((AbstractBlock) inlineBlocks.get(i)).draw();
        }
        postDrawBackground();
    }
}
