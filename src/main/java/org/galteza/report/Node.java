package org.galteza.report;

import java.awt.Color;
import java.awt.Paint;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFStyle;
import org.galteza.pdf2.StandardFont;
import org.xml.sax.SAXException;

/**
 * An element of a report. It holds its attributes (the XML attributes and the CSS
 * properties that apply to it, by number, see {@link Atts}) and its kids.
 * <p>The map an element is made from holds its attributes by name, plus "__tag" (the
 * element name), "__document" (the {@link Document}) and "__parent" (the parent element).
 */
abstract class Node implements Cloneable {

    Document document;
    List kids = new ArrayList();
    boolean debug;

    private Node parent;
    private final String tag;
    private Object[] values = new Object[Atts.COUNT];
    private Map origAttributes;

    Node(Map atts) throws SAXException {
        this.tag = (String) atts.get("__tag");
        this.document = (Document) atts.get("__document");
        this.parent = (Node) atts.get("__parent");
        this.debug = document != null && document.debug;
        setAttributes(atts);
    }

    /**
     * Set the attributes from a map of names to values. Names that are no attribute are
     * kept only in {@link #getOrigAttributes}.
     */
    void setAttributes(Map atts) throws SAXException {
        origAttributes = new HashMap(atts);
        for (Iterator i = atts.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            String name = (String) e.getKey();
            if (name.startsWith("__") || name.equals("style") || !(e.getValue() instanceof String))
                continue;
            int n = Atts.find(name);
            if (n >= 0)
                setAttribute(n, e.getValue());
        }
        // the style attribute comes last, so that it wins
        if (atts.get("style") instanceof String) {
            Map m = new HashMap();
            CSS.parseDeclarations((String) atts.get("style"), m);
            for (Iterator j = m.entrySet().iterator(); j.hasNext(); ) {
                Map.Entry d = (Map.Entry) j.next();
                int n = Atts.find((String) d.getKey());
                if (n >= 0)
                    setAttribute(n, d.getValue());
            }
        }
    }

    Map getOrigAttributes() { return origAttributes; }

    String getTag() { return tag; }
    Node getParent() { return parent; }
    void setParent(Node parent) { this.parent = parent; }

    String getId() { return getStringAttribute(Atts.ID); }

    void setAttribute(int att, Object value) {
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (Atts.COLORS[att]) {
                values[att] = CSS.parseColor(s);
                return;
            }
            if (att == Atts.DEFAULT_COLORS) {
                String[] l = s.split("[\\s,]+(?![^(]*\\))");
                List p = new ArrayList();
                for (int i = 0; i < l.length; i++)
                    if (CSS.parseColor(l[i]) != null)
                        p.add(CSS.parseColor(l[i]));
                values[att] = p.toArray(new Paint[p.size()]);
                return;
            }
            value = s.intern();
        }
        values[att] = value;
    }

    void setAttribute(int att, float value) {
        values[att] = new Float(value);
    }

    /**
     * Copy an attribute of another element to one of this one, unless this one sets it.
     */
    void setAttribute(int att, Node from, int fromatt) {
        if (values[att] == null && from.getAttribute(fromatt) != null)
            values[att] = from.getAttribute(fromatt);
    }

    /** The value of an attribute, inherited from the parent where CSS inherits it */
    Object getAttribute(int att) {
        Object o = values[att];
        if (o == null && Atts.INHERITED[att] && parent != null)
            o = parent.getAttribute(att);
        return o;
    }

    /** The value set on this element itself, not inherited */
    Object getDirectAttribute(Integer att) {
        return values[att.intValue()];
    }

    /** The classes of the element, interned */
    String[] getTagClasses() {
        Object c = origAttributes == null ? null : origAttributes.get("class");
        if (c == null)
            return new String[0];
        String[] l = c.toString().trim().split("\\s+");
        for (int i = 0; i < l.length; i++)
            l[i] = l[i].intern();
        return l;
    }

    boolean hasAttribute(int att) {
        return getAttribute(att) != null;
    }

    String getStringAttribute(int att) {
        Object o = getAttribute(att);
        return o == null ? null : o.toString().intern();
    }

    boolean getBooleanAttribute(int att) {
        String s = getStringAttribute(att);
        return s != null && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1") || s.equalsIgnoreCase("on"));
    }

    Paint getPaintAttribute(int att) {
        Object o = getAttribute(att);
        return o instanceof Paint ? (Paint) o : o == null ? null : CSS.parseColor(o.toString());
    }

    float getNumAttribute(int att) throws SAXException {
        return getNumAttribute(att, 0);
    }

    /**
     * The value of a length or number, in points.
     * @param ref what a percentage is of
     */
    float getNumAttribute(int att, float ref) throws SAXException {
        Object o = getAttribute(att);
        if (o == null)
            return 0;
        if (o instanceof Number)
            return ((Number) o).floatValue();
        float em = att == Atts.FONT_SIZE ? (parent == null ? 12 : parent.getFontSize()) : getFontSize();
        try {
            return CSS.parseLength(o.toString(), ref, em);
        } catch (NumberFormatException e) {
            document.error("Invalid value \"" + o + "\" for " + Atts.getName(att) + " on <" + tag + ">");
            return 0;
        }
    }

    float getFontSize() throws SAXException {
        if (values[Atts.FONT_SIZE] == null)
            return parent == null ? 12 : parent.getFontSize();
        return getNumAttribute(Atts.FONT_SIZE, parent == null ? 12 : parent.getFontSize());
    }

    MyURL getURLAttribute(int att) throws SAXException {
        String s = getStringAttribute(att);
        return s == null ? null : toURL(s);
    }

    /** A URL, resolved against the document's own */
    MyURL toURL(String s) throws SAXException {
        try {
            return new MyURL(s).resolve(document.getBaseURL());
        } catch (MalformedURLException e) {
            document.error("Invalid URL \"" + s + "\": " + e.getMessage());
            return null;
        }
    }

    Locale getLocale() {
        String s = getStringAttribute(Atts.LANG);
        if (s == null)
            return null;
        String[] p = s.split("[-_]");
        return p.length > 1 ? new Locale(p[0], p[1]) : new Locale(p[0]);
    }

    /**
     * The style text of this element is set in: font, size, colour and alignment.
     * @param flags unused bits for the caller
     */
    PDFStyle getTextStyle(int flags) throws SAXException {
        PDFStyle style = new PDFStyle();
        String family = getStringAttribute(Atts.FONT_FAMILY);
        family = family == null ? "helvetica" : family.toLowerCase();
        int base = 4;
        if (family.indexOf("times") >= 0 || family.indexOf("serif") >= 0 && family.indexOf("sans") < 0)
            base = 0;
        else if (family.indexOf("courier") >= 0 || family.indexOf("mono") >= 0)
            base = 8;
        else if (family.indexOf("symbol") >= 0)
            base = 12;
        else if (family.indexOf("zapf") >= 0 || family.indexOf("dingbat") >= 0)
            base = 13;
        if (base < 12) {
            String weight = getStringAttribute(Atts.FONT_WEIGHT), st = getStringAttribute(Atts.FONT_STYLE);
            if (weight != null && (weight.equals("bold") || weight.equals("bolder") || weight.compareTo("600") >= 0 && Character.isDigit(weight.charAt(0))))
                base += 1;
            if (st != null && (st.equals("italic") || st.equals("oblique")))
                base += 2;
        }
        style.setFont(new StandardFont(base), getFontSize());
        Paint color = getPaintAttribute(Atts.COLOR);
        style.setFillColor(color == null ? Color.black : color);
        String align = getStringAttribute(Atts.TEXT_ALIGN);
        if (align == null)
            align = getStringAttribute(Atts.ALIGN);
        if ("right".equals(align))
            style.setTextAlign(PDFStyle.TEXTALIGN_RIGHT);
        else if ("center".equals(align))
            style.setTextAlign(PDFStyle.TEXTALIGN_CENTER);
        else if ("justify".equals(align))
            style.setTextAlign(PDFStyle.TEXTALIGN_JUSTIFY);
        else
            style.setTextAlign(PDFStyle.TEXTALIGN_LEFT);
        return style;
    }

    void addKid(Node kid) throws SAXException {
        kids.add(kid);
        kid.setParent(this);
    }

    /** Put a node after this one in the parent's kids */
    void addNodeAfter(Node n) {
        List l = parent.kids;
        int i = l.indexOf(this);
        l.add(i + 1, n);
        n.setParent(parent);
    }

    Node getNextSibling() {
        if (parent == null)
            return null;
        int i = parent.kids.indexOf(this);
        return i >= 0 && i + 1 < parent.kids.size() ? (Node) parent.kids.get(i + 1) : null;
    }

    Node getPrevSibling() {
        if (parent == null)
            return null;
        int i = parent.kids.indexOf(this);
        return i > 0 ? (Node) parent.kids.get(i - 1) : null;
    }

    /** Bind this element and its kids to the page they are drawn on */
    void setPage(PDFPage page) {
        for (int i = 0; i < kids.size(); i++)
            ((Node) kids.get(i)).setPage(page);
    }

    /** Draw this element and its kids */
    void draw() throws SAXException {
        for (int i = 0; i < kids.size(); i++)
            ((Node) kids.get(i)).draw();
    }

    /** Called once the whole page is drawn */
    void postdraw() throws SAXException {
        for (int i = 0; i < kids.size(); i++)
            ((Node) kids.get(i)).postdraw();
    }

    protected Object clone() {
        try {
            Node n = (Node) super.clone();
            n.values = values.clone();
            n.kids = new ArrayList(kids);
            return n;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /** A copy of this element and of all its kids */
    Node deepclone() throws SAXException {
        Node n = (Node) clone();
        n.kids = new ArrayList();
        for (int i = 0; i < kids.size(); i++)
            n.addKid(((Node) kids.get(i)).deepclone());
        return n;
    }

    /** Write a debugging message, when debugging is on */
    void debugLog(String s) {
        if (debug)
            System.err.println("[report] " + s);
    }

    public String toString() {
        return "<" + tag + (getId() == null ? "" : " id=\"" + getId() + "\"") + ">";
    }
}
