package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Content that can flow in the lines of a paragraph: text, and blocks set inline.
 */
abstract class VisibleInlineNode extends Node {

    VisibleInlineNode(Map atts) throws SAXException {
        super(atts);
    }

    /** The width of the content unbroken */
    abstract float getOCW(float max) throws SAXException;

    /** The least width the content can be broken to: its widest word */
    abstract float getMCW(float max) throws SAXException;

    /** Add the content to the layout of the paragraph; true if it has to be drawn as well */
    abstract boolean addToParagraph(Paragraph p) throws SAXException;

    /** The boxes the content took in the laid out paragraph, one for each line */
    abstract LayoutBoxWrapper[] sizeAndSplitInlines();
}
