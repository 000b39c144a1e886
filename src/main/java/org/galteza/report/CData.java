package org.galteza.report;

import java.util.HashMap;
import java.util.Map;

import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

/**
 * A run of text. Unless the white-space property is "pre", runs of white space are
 * laid out as one space.
 */
class CData extends VisibleInlineNode {

    private String text;

    CData(char[] buf, int off, int len, Node parent) throws SAXException {
        super(atts(parent));
        this.text = new String(buf, off, len);
        setParent(parent);
    }

    private static Map atts(Node parent) {
        Map m = new HashMap();
        m.put("__tag", "#cdata");
        m.put("__document", parent == null ? null : parent.document);
        m.put("__parent", parent);
        return m;
    }

    String getText() { return text; }

    /** Whether the text is white space only */
    boolean isBlank() { return text.trim().length() == 0; }

    /** Whether this run stands for content worked out when drawn, not plain text */
    boolean isVoodoo() { return false; }

    void append(CData other) {
        text += other.text;
    }

    /**
     * Set the text in small capitals: lower case letters become upper case.
     * @return whether there is anything left to add
     */
    boolean convertToSmallCaps() {
        text = text.toUpperCase(locale(getParent()));
        return text.length() > 0;
    }

    private boolean pre() {
        return "pre".equals(getParent().getStringAttribute(Atts.WHITESPACE));
    }

    private String collapsed() {
        return pre() ? text : text.replaceAll("\\s+", " ");
    }

    private PDFStyle style() throws SAXException {
        return getParent().getTextStyle(0);
    }

    float getOCW(float max) throws SAXException {
        return style().getTextLength(collapsed().trim());
    }

    float getMCW(float max) throws SAXException {
        PDFStyle s = style();
        String[] words = collapsed().trim().split(" ");
        float w = 0;
        for (int i = 0; i < words.length; i++)
            w = Math.max(w, s.getTextLength(words[i]));
        return w;
    }

    boolean addToParagraph(Paragraph p) throws SAXException {
        String s = collapsed();
        if (pre()) {
            String[] lines = s.split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0)
                    p.getLayout().addLineBreak(getParent().getTextStyle(p.paragraphStyle));
                if (lines[i].length() > 0)
                    p.getLayout().addTextNoBreak(lines[i], getParent().getTextStyle(p.paragraphStyle), locale(getParent()));
            }
        } else if (s.length() > 0) {
            p.getLayout().addText(s, getParent().getTextStyle(p.paragraphStyle), locale(getParent()));
        }
        return false;
    }

    LayoutBoxWrapper[] sizeAndSplitInlines() {
        return new LayoutBoxWrapper[0];
    }

    /** The locale of the text of an element: its own, or the document's, or the default */
    static java.util.Locale locale(Node n) {
        java.util.Locale l = n.getLocale();
        if (l == null && n.document != null)
            l = n.document.getPDF().getLocale();
        return l != null ? l : java.util.Locale.getDefault();
    }

    public String toString() {
        return text.length() > 20 ? text.substring(0, 20) + "..." : text;
    }

    public String toLongString() {
        return text;
    }
}
