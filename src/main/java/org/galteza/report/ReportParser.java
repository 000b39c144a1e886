/*
 * Turns an XML report into a PDF. parse makes a Document seeded with the default style sheet and
 * runs a SAX parse through XMLIncludeFilter into a Handler. The Handler builds the Node tree,
 * giving each element the style sheet's properties with its own attributes over them. layout then
 * flows the body's kids onto Pages, splitting blocks that cross a page end, places and draws every
 * page, and only then postdraws them. Last, parse turns the collected bookmark elements into PDF
 * bookmarks.
 */
package org.galteza.report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.PDFBookmark;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Makes a PDF from an XML report: XHTML-like elements styled by CSS. The root element
 * (any name) holds a &lt;head&gt; (style, script, meta, macrolist, bookmarklist) and a
 * &lt;body&gt;, whose attributes set the pages: width and height (A4 by default),
 * margins, header, footer and background-macro. The body's content flows from page to
 * page.
 * <pre>
 * ReportParser parser = ReportParser.getInstance(null);
 * PDF pdf = parser.parse(new InputSource("report.xml"));
 * pdf.render(out);
 * </pre>
 */
public class ReportParser {

    /**
     * Added to the Document in parse before any sheet from a <style> element.
     */
    private static final String DEFAULTSTYLE =
        "h1 { font-size:24pt; font-weight:bold; margin-bottom:8pt } h2 { font-size:18pt; font-weight:bold; margin-bottom:6pt }" +
        "h3 { font-size:14pt; font-weight:bold; margin-bottom:4pt } h4, h5, h6 { font-weight:bold }" +
        "p { margin-bottom:6pt } b, strong, th { font-weight:bold } i, em { font-style:italic }" +
        "pre { white-space:pre; font-family:courier } a { color:blue } td, th { padding:2pt }";

    private final SAXParserFactory factory;
    private MetaHandler metaHandler;
    private ErrorHandler errorHandler;

    private ReportParser(SAXParserFactory factory) {
        this.factory = factory;
        // Namespace awareness makes the parser fill in local names; the Handler still falls back
        // to the qualified name where a local name is empty.
        factory.setNamespaceAware(true);
        // One default object serves as both handlers until either setter replaces it.
        DefaultErrorMetaHandler h = new DefaultErrorMetaHandler();
        metaHandler = h;
        errorHandler = h;
    }

    /**
     * A parser using the named SAXParserFactory class, or the default one if null.
     */
    public static ReportParser getInstance(String saxDriver) {
        // A named driver class is loaded through this class's own class loader.
        SAXParserFactory f = saxDriver == null ? SAXParserFactory.newInstance() : SAXParserFactory.newInstance(saxDriver, ReportParser.class.getClassLoader());
        return new ReportParser(f);
    }

    /**
     * Set the licence key of the reports made, which is the licence key of the PDF library.
     */
    public static void setLicenseKey(String key) {
        PDF.setLicenseKey(key);
    }

    /** Set who is told of &lt;meta http-equiv=""&gt; tags */
    public void setMetaHandler(MetaHandler handler) {
        this.metaHandler = handler;
    }

    /** Set who is told of errors and warnings; the default prints and stops on each */
    public void setErrorHandler(ErrorHandler handler) {
        this.errorHandler = handler;
    }

    /**
     * Read a report and make its PDF.
     */
    public PDF parse(InputSource source) throws IOException, SAXException {
        PDF pdf = new PDF();
        Document doc = new Document(pdf, errorHandler, source.getSystemId());
        // Boolean.getBoolean is true only when the system property is set to "true", in any case.
        doc.debug = Boolean.getBoolean("org.galteza.report.debug");
        doc.addStyleSheet(DEFAULTSTYLE);
        Handler h = new Handler(doc);
        try {
            factory.newSAXParser().parse(source, new XMLIncludeFilter(source.getSystemId(), h, factory));
        } catch (ParserConfigurationException e) {
            // Parser setup failures reach the caller as a SAXException.
            throw new SAXException(e);
        }
        // Without a body, no page is laid out; bookmarks are still added below.
        if (h.body == null)
            doc.error("No <body> in the report");
        else
            layout(doc, h.body, h.bodyAtts);
        for (int i = 0; i < h.bookmarks.size(); i++) {
            Node b = (Node) h.bookmarks.get(i);
            // href is read from the raw attributes. A bookmark without one gets a null action, and
            // one with neither a name nor a title is dropped.
            String href = (String) b.getOrigAttributes().get("href");
            PDFAction action = href == null ? null : Action.parse(href, doc);
            String name = b.getStringAttribute(Atts.NAME);
            if (name == null)
                name = (String) b.getOrigAttributes().get("title");
            if (name != null)
                pdf.getBookmarks().add(new PDFBookmark(name, action));
        }
        return pdf;
    }

    /**
     * Flow the content of the body onto pages, then draw them.
     */
    private void layout(Document doc, Node body, Map bodyAtts) throws SAXException {
        List pages = new ArrayList();
        Page page = newPage(doc, bodyAtts, 1);
        pages.add(page);
        // Height taken on the current page by blocks that are not absolute; it resets to 0 on each
        // new page.
        float used = 0;
        List blocks = new ArrayList(body.kids);
        for (int i = 0; i < blocks.size(); i++) {
            Node n = (Node) blocks.get(i);
            if (n instanceof PageBreak) {
                // The page break stays on the page it ends, and the next page is numbered by the
                // count so far.
                page.addKid(n);
                page = newPage(doc, bodyAtts, pages.size() + 1);
                pages.add(page);
                used = 0;
                continue;
            }
            // Any other kid that is not an AbstractBlock is left off the pages.
            if (!(n instanceof AbstractBlock))
                continue;
            AbstractBlock b = (AbstractBlock) n;
            // The used > 0 test keeps a break-before from producing an empty page.
            if (used > 0 && "always".equals(b.getStringAttribute(Atts.PAGE_BREAK_BEFORE))) {
                page = newPage(doc, bodyAtts, pages.size() + 1);
                pages.add(page);
                used = 0;
            }
            // The page's height already excludes its edges, which include any header and footer
            // heights.
            float cw = page.w - page.edgew(), avail = page.getHeight();
            b.container = page;
            b.setWidth(cw);
            b.setHeight();
            while (true) {
                // Absolute blocks always go on the current page and take no height. For example,
                // avail 742, used 700 and a block of 60 do not fit, so split(42) is asked.
                if (b.isAbsolute() || used + b.h <= avail) {
                    page.addKid(b);
                    if (!b.isAbsolute())
                        used += b.h;
                    break;
                }
                AbstractBlock rest = b.split(avail - used);
                // Here the block is known not to fit, so null means it cannot be split. A block
                // returned whole on an empty page would move forever, so it is put here and
                // overflows.
                if (rest == null || (rest == b && used == 0)) {
                    // it can't be made to fit: it runs off this page
                    page.addKid(b);
                    used += b.h;
                    break;
                }
                // rest == b with used > 0 moves the whole block to the next page. Otherwise b
                // keeps the lines that fit and rest carries on.
                if (rest != b)
                    page.addKid(b);
                page = newPage(doc, bodyAtts, pages.size() + 1);
                pages.add(page);
                used = 0;
                b = rest;
                // The remainder keeps the widths set by split; only its container changes.
                b.container = page;
            }
            // Not applied after the last block, so no empty page is added at the end.
            if (i + 1 < blocks.size() && "always".equals(b.getStringAttribute(Atts.PAGE_BREAK_AFTER))) {
                page = newPage(doc, bodyAtts, pages.size() + 1);
                pages.add(page);
                used = 0;
            }
        }
        // Every page is placed and drawn before any postdraw runs. Page.postdraw sets the open and
        // close actions.
        for (int i = 0; i < pages.size(); i++) {
            Page p = (Page) pages.get(i);
            p.place(0, 0);
            p.draw();
        }
        for (int i = 0; i < pages.size(); i++)
            ((Page) pages.get(i)).postdraw();
    }

    private static Page newPage(Document doc, Map bodyAtts, int number) throws SAXException {
        // Each page gets its own copy of the body's attributes, since Page changes its map. The
        // parent is dropped so the page has none.
        Map m = new HashMap(bodyAtts);
        m.put("__tag", "body");
        m.put("__document", doc);
        m.remove("__parent");
        m.put("pagenumber", new Integer(number));
        // The default size is 595 by 842 points, the A4 size the class comment names.
        if (m.get("width") == null)
            m.put("width", "595");
        if (m.get("height") == null)
            m.put("height", "842");
        return new Page(m, null);
    }

    /**
     * A generic element with no layout of its own: meta, bookmark and the root.
     */
    static final class Element extends Node {
        Element(Map atts) throws SAXException {
            super(atts);
        }
    }

    /**
     * Builds the elements from the SAX events.
     */
    private final class Handler extends DefaultHandler {
        private final Document doc;
        private final Stack stack = new Stack();
        Node body;
        Map bodyAtts;
        final List bookmarks = new ArrayList();
        /**
         * Depth inside an element that create refused; while above 0, every SAX event is ignored.
         */
        private int skip;
        private boolean inShapePath;

        Handler(Document doc) {
            this.doc = doc;
        }

        public void setDocumentLocator(Locator locator) {
            doc.setLocator(locator);
        }

        public void startElement(String uri, String localname, String qname, Attributes atts) throws SAXException {
            if (skip > 0) {
                // A nested element inside a skipped one deepens the count, so its end tag is
                // matched.
                skip++;
                return;
            }
            // The interned, lowercased tag lets the == tests below and in create compare by
            // identity.
            String tag = (localname == null || localname.length() == 0 ? qname : localname).toLowerCase().intern();
            Node parent = stack.isEmpty() ? null : (Node) stack.peek();
            if (tag == "shapepath") {
                inShapePath = true;
                // The parent is pushed again so endElement's pop stays balanced. Kids of the shape
                // path attach to the enclosing element and are marked with "_shapepath".
                stack.push(parent);
                return;
            }
            Map m = new HashMap();
            for (int i = 0; i < atts.getLength(); i++) {
                String name = atts.getLocalName(i);
                if (name == null || name.length() == 0)
                    name = atts.getQName(i);
                // Attribute names are lowercased, so the name lookups below and in Node find them.
                m.put(name.toLowerCase(), atts.getValue(i));
            }
            m.put("__tag", tag);
            m.put("__document", doc);
            m.put("__parent", parent);
            if (inShapePath)
                m.put("_shapepath", "true");
            // The root gets no style sheet properties.
            if (parent != null) {
                // the style sheet first, the element's own attributes over it
                Map style = styleOf(m, parent);
                style.putAll(m);
                m = style;
            }
            if (tag == "meta") {
                String equiv = (String) m.get("http-equiv"), name = (String) m.get("name"), content = (String) m.get("content");
                // Every http-equiv tag goes to the meta handler. A name with content becomes a
                // document property and, for title, author, subject or keywords in any case, a PDF
                // info entry.
                if (equiv != null && metaHandler != null)
                    metaHandler.handleMetaTag(equiv, content == null ? "" : content);
                if (name != null && content != null) {
                    doc.setProperty(name, content);
                    String key = name.equalsIgnoreCase("title") ? "Title" : name.equalsIgnoreCase("author") ? "Author"
                        : name.equalsIgnoreCase("subject") ? "Subject" : name.equalsIgnoreCase("keywords") ? "Keywords" : null;
                    if (key != null)
                        doc.getPDF().setInfo(key, content);
                }
            }
            Node n = create(tag, m, parent);
            if (n == null) {
                // Set to 1 so this element's own end tag brings it back to 0, dropping its whole
                // content.
                skip = 1;
                return;
            }
            doc.register(n);
            if (tag == "body") {
                body = n;
                bodyAtts = m;
            } else if (tag == "bookmark") {
                bookmarks.add(n);
            }
            // The body is not put under its parent, because layout reads body.kids directly.
            if (parent != null && n != body)
                parent.addKid(n);
            stack.push(n);
        }

        private Map styleOf(Map m, Node parent) throws SAXException {
            Node probe = new Element(m);
            parent.kids.add(probe);
            try {
                return doc.getStyle(probe);
            } finally {
                parent.kids.remove(parent.kids.size() - 1);
            }
        }

        private Node create(String tag, Map m, Node parent) throws SAXException {
            // Tags are tested in this order; the first match decides the class. A <br> is built
            // from its parent rather than from the map.
            if (tag == "head" || tag == "macrolist" || tag == "bookmarklist") return new HeadContainer(m);
            if (tag == "style" || tag == "script") return new StyleInline(m);
            if (tag == "meta" || tag == "bookmark") return new Element(m);
            if (tag == "macro") return new Macro(m);
            if (tag == "body" || tag == "div" || tag == "center" || tag == "blockquote") return new Div(m);
            if (tag == "p" || tag == "pre" || tag == "h1" || tag == "h2" || tag == "h3" || tag == "h4" || tag == "h5" || tag == "h6") return new Paragraph(m);
            if (tag == "span" || tag == "b" || tag == "i" || tag == "u" || tag == "em" || tag == "strong" || tag == "a" || tag == "font"
                || tag == "small" || tag == "big" || tag == "sup" || tag == "sub" || tag == "code" || tag == "label") return new Span(m);
            if (tag == "br") return new Break(parent);
            if (tag == "table") return new Table(m);
            if (tag == "thead" || tag == "tbody" || tag == "tfoot") return new Table.Group(m);
            if (tag == "tr") return new Tr(m);
            if (tag == "td" || tag == "th") return new Td(m);
            if (tag == "ul" || tag == "ol") return new HtmlList(m);
            if (tag == "li") return new ListElement(m);
            if (tag == "img") return new Image(m);
            if (tag == "shape") return new Shape(m);
            if (tag == "moveto" || tag == "lineto" || tag == "bezierto" || tag == "arcto") return new ShapeElement(m);
            if (tag == "ellipse" || tag == "circle") return new Ellipse(m);
            if (tag == "pagebreak" || tag == "pbr") return new PageBreak(m);
            if (tag == "bargraph" || tag == "towerbargraph" || tag == "depthbargraph" || tag == "multibargraph" || tag == "floatingbargraph") return new BarGraph(m);
            if (tag == "linegraph" || tag == "areagraph") return new LineGraph(m);
            if (tag == "curve") return new GraphCurve(m);
            if (tag == "data") return new GraphData(m);
            if (tag == "option") return new Option(m);
            // An unknown element at the root still becomes an element; an unknown one anywhere
            // else is warned of and skipped.
            if (parent == null) return new Element(m);
            doc.warning("Unknown element <" + tag + ">: ignoring");
            return null;
        }

        public void endElement(String uri, String localname, String qname) throws SAXException {
            if (skip > 0) {
                skip--;
                return;
            }
            Object o = stack.pop();
            // Only <style> contents become a style sheet, and only at its end tag, once all its
            // text is in.
            if (o instanceof StyleInline && ((StyleInline) o).getTag() == "style")
                doc.addStyleSheet(((StyleInline) o).getContents());
            String tag = (localname == null || localname.length() == 0 ? qname : localname).toLowerCase();
            // Popping earlier removed the parent pushed twice for the shape path; this ends the
            // marking of its kids.
            if (tag.equals("shapepath"))
                inShapePath = false;
        }

        public void characters(char[] ch, int start, int len) throws SAXException {
            if (skip > 0 || stack.isEmpty())
                return;
            Node n = (Node) stack.peek();
            if (n instanceof StyleInline) {
                ((StyleInline) n).addChars(ch, start, len);
            } else if (n instanceof Option) {
                ((Option) n).addContent(new String(ch, start, len));
            } else if (n instanceof Paragraph || n instanceof Span || n instanceof Div || n instanceof Td
                       || n instanceof ListElement || n instanceof Macro) {
                CData c = new CData(ch, start, len, n);
                // Blank text is kept only in a paragraph or span, where spaces between inline
                // words matter; elsewhere it is dropped.
                if (!(c.isBlank() && !(n instanceof Paragraph) && !(n instanceof Span)))
                    n.addKid(c);
            } else if (new String(ch, start, len).trim().length() > 0) {
                // Text that is not blank in any other element is warned of and dropped.
                doc.warning("Text in <" + n.getTag() + ">: ignoring");
            }
        }

        /**
         * The errorHandler field is read at each call, so a handler set before parse receives the
         * parser's warnings and errors.
         */
        public void warning(org.xml.sax.SAXParseException e) throws SAXException { errorHandler.warning(e); }
        public void error(org.xml.sax.SAXParseException e) throws SAXException { errorHandler.error(e); }
        public void fatalError(org.xml.sax.SAXParseException e) throws SAXException { errorHandler.fatalError(e); }
    }
}
