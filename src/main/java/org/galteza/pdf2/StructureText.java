/*
 * Holds read-only DOM text for a tagged-PDF structure tree, built one glyph at a time by
 * appendGlyph, which also gathers an outline of the glyph areas and their page resource. The first
 * read through getData turns the buffer into a String, which ends accumulation, and the mutating
 * Text methods throw DOMException. layout reports private-use characters with no ActualText
 * ancestor and text whose language is not set, then defers to AbstractNode.
 */
package org.galteza.pdf2;

import java.awt.geom.Line2D;

import org.galteza.util.SimplePath;
import org.galteza.util.Unicode;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * A read-only text node in the structure tree of a tagged PDF, holding the text and the
 * area of the page it covers.
 */
class StructureText extends AbstractNode implements Text {
    /**
     * A StringBuilder while glyphs are appended, a String once getData has run, and null before
     * the first glyph.
     */
    private CharSequence text;
    /**
     * The PDFPage or PageSource of the first glyph that had a shape; getPage reads it.
     */
    private Object resource;
    private SimplePath path;
    private Line2D bounds;

    @Override
    public short getNodeType() {
        return Node.TEXT_NODE;
    }

    @Override
    public String getNodeName() {
        return "#text";
    }

    @Override
    public String getNodeValue() {
        return getTextContent();
    }

    @Override
    public String getTextContent() {
        return getData();
    }

    @Override
    public String getWholeText() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isElementContentWhitespace() {
        return false;
    }

    @Override
    public Text replaceWholeText(String content) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }

    @Override
    public Text splitText(int offset) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }

    @Override
    public void appendData(String arg) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }

    @Override
    public void deleteData(int offset, int count) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }

    @Override
    public String getData() {
        // Freezing the buffer into a String makes any later appendGlyph call return without
        // effect.
        if (text instanceof StringBuilder)
            text = text.toString();
        String s = ((text == null) ? "" : (String) text);
        DocumentImpl doc = (DocumentImpl) getOwnerDocument();
        // When the fix-invalid-xml DOM parameter is true the text passes through fixInvalidXml, so
        // getLength, getNodeValue and substringData all see the fixed text.
        if (doc != null && doc.getDomConfig().getParameter("fix-invalid-xml").equals(Boolean.TRUE))
            s = fixInvalidXml(s);
        return s;
    }

    @Override
    public int getLength() {
        return getData().length();
    }

    @Override
    public void insertData(int offset, String arg) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }

    @Override
    public void replaceData(int offset, int count, String arg) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }

    @Override
    public void setData(String data) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }

    @Override
    public String substringData(int offset, int count) {
        return getData().substring(offset, offset + count);
    }

    @Override
    public Node cloneNode(boolean deep) {
        throw new UnsupportedOperationException("StructureTree Text cannot be cloned");
    }

    /**
     * Appends the glyph text and, when shape is given, adds its quadrilateral of four corner
     * points to the path; e.g. {0,0,10,0,10,12,0,12} adds a closed 10 by 12 rectangle.
     */
    void appendGlyph(String s, Object resource, float[] shape, Line2D bounds) {
        if (text instanceof String)
            return;
        if (text == null)
            text = new StringBuilder();
        ((StringBuilder) text).append(s);
        // The first shaped glyph fixes resource and bounds; the bounds of later glyphs are
        // ignored.
        if (shape != null) {
            if (path == null) {
                path = new SimplePath();
                this.resource = resource;
                this.bounds = bounds;
            }
            else if (resource != this.resource || !(resource instanceof PDFPage || resource instanceof PageSource)) {
                throw new IllegalArgumentException("Trying to combine two text items from different resources into one");
            }
            path.moveTo(shape[0], shape[1]);
            path.lineTo(shape[2], shape[3]);
            path.lineTo(shape[4], shape[5]);
            path.lineTo(shape[6], shape[7]);
            path.closePath();
        }
    }

    Line2D getBounds() {
        return bounds;
    }

    SimplePath getPath() {
        return path;
    }

    /**
     * Returns null when no glyph has had a shape.
     */
    PDFPage getPage() {
        if (resource == null)
            return null;
        if (resource instanceof PDFPage)
            return (PDFPage) resource;
        return ((PageSource) resource).getPage();
    }

    @Override
    AbstractNode layout(DocumentImpl doc, boolean mustDraw, OutputProfiler p, int postponed) {
        boolean containsPrivateUseGlyph = false;
        for (int i = 0; i < text.length(); i++) {
            int ch = (int) text.charAt(i);
            // A high surrogate with a following char is decoded as a pair, e.g. DB80 DC00 gives
            // U+F0000 in a supplementary private-use plane, and the extra increment skips the low
            // half.
            if (ch >= 0xd800 && ch <= 0xdbff && i + 1 < text.length())
                ch = Unicode.fromUTF16(ch, text.charAt(++i));
            if (Unicode.isPrivateUse(ch)) {
                containsPrivateUseGlyph = true;
                break;
            }
        }
        Node element = this;
        // Climbs from this node through its ancestors; an Element with an ActualText attribute
        // clears the flag and ends the climb.
        while (element != null && containsPrivateUseGlyph) {
            element = element.getParentNode();
            if (element instanceof Element && ((Element) element).hasAttribute("ActualText"))
                containsPrivateUseGlyph = false;
        }
        if (containsPrivateUseGlyph)
            doc.report(this, OutputProfile.Feature.PrivateUseGlyphsWithoutActualText, "Private Use");
        // Checked only when the PDF has no locale and the feature is not yet flagged; any ancestor
        // with a non-empty lang that PDF.parseLocale accepts counts as specified.
        if (doc.getPDF().getLocale() == null && !doc.hasFeature(OutputProfile.Feature.TaggedTextLanguageUnspecified)) {
            boolean langFullySpecified = false;
            for (Node node = getParentNode(); node != null; node = node.getParentNode()) {
                if (node instanceof Element) {
                    String locale = ((Element) node).getAttribute("lang");
                    if (locale.length() > 0 && PDF.parseLocale(locale, false, false) != null) {
                        langFullySpecified = true;
                        break;
                    }
                }
            }
            if (!langFullySpecified)
                doc.report(this, OutputProfile.Feature.TaggedTextLanguageUnspecified, "No Language");
        }
        return super.layout(doc, mustDraw, p, postponed);
    }

    @Override
    public String toString() {
        return describe(text) + "@" + hashCode();
    }
}
