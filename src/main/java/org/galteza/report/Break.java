/*
 * Represents a forced line break as a one-character text node; when added to a paragraph, it
 * inserts a layout line break in the parent's text style instead of the character.
 */
package org.galteza.report;

import org.xml.sax.SAXException;

/**
 * An object representing a manual newline 
 */
class Break extends CData {

    private static final char[] newline = "\n".toCharArray(); /* Just a *sample* uninterpreted newline */

    public Break(Node parent) throws SAXException {
        super(newline, 0, 1, parent);
    }

    public String toString() {
        return "<br/>";
    }

    public String toLongString() {
        return "<br/>";
    }

    public boolean addToParagraph(Paragraph p) throws SAXException {
        p.getLayout().addLineBreak(getParent().getTextStyle(0));
        return false;
    }
}
