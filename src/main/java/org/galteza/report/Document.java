package org.galteza.report;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFImage;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * One report being made: the PDF, the elements by id, the style sheet, the images read
 * so far and the properties set by &lt;meta&gt; tags. Errors and warnings go to the
 * error handler, with the place in the XML they were found at.
 */
final class Document {

    boolean debug;
    private final PDF pdf;
    private final ErrorHandler errors;
    private Locator locator;
    private final MyURL base;
    private final Map ids = new HashMap();
    private final Map properties = new HashMap();
    private final Map images = new HashMap();
    private final List rules = new ArrayList();
    private PDFImage dummy;

    Document(PDF pdf, ErrorHandler errors, String systemid) {
        this.pdf = pdf;
        this.errors = errors;
        this.base = systemid == null ? null : new MyURL(systemid);
    }

    void setLocator(Locator locator) { this.locator = locator; }

    PDF getPDF() { return pdf; }

    MyURL getBaseURL() { return base; }

    /** Report an error; the error handler decides whether the report goes on */
    void error(String message) throws SAXException {
        errors.error(new SAXParseException(message, locator));
    }

    /** Report a warning; the error handler decides whether the report goes on */
    void warning(String message) throws SAXException {
        errors.warning(new SAXParseException(message, locator));
    }

    void register(Node n) throws SAXException {
        String id = n.getId();
        if (id != null) {
            if (ids.containsKey(id))
                warning("Duplicate id \"" + id + "\"");
            else
                ids.put(id, n);
        }
    }

    Node getNodeByID(String id) {
        return (Node) ids.get(id);
    }

    void setProperty(String name, String value) {
        properties.put(name.toLowerCase(), value);
    }

    /** A property set by a &lt;meta name="" content=""&gt; tag, or null */
    String getProperty(String name) {
        return (String) properties.get(name.toLowerCase());
    }

    void addStyleSheet(String sheet) {
        rules.addAll(CSS.parse(sheet));
    }

    /**
     * The properties the style sheet gives an element, the strongest last.
     */
    Map getStyle(Node node) {
        List matched = new ArrayList();
        for (int i = 0; i < rules.size(); i++) {
            CSSEntry e = (CSSEntry) rules.get(i);
            if (e.matches(node))
                matched.add(e);
        }
        Collections.sort(matched, new Comparator() {
            public int compare(Object a, Object b) {
                int x = ((CSSEntry) a).score(), y = ((CSSEntry) b).score();
                return x < y ? -1 : x == y ? 0 : 1;
            }
        });
        Map m = new HashMap();
        for (Iterator i = matched.iterator(); i.hasNext(); )
            m.putAll(((CSSEntry) i.next()).getAttributes());
        return m;
    }

    /**
     * The image at the URL, or null (with a warning) if it can't be read.
     */
    PDFImage getImage(MyURL url) throws SAXException {
        if (url == null)
            return null;
        PDFImage img = (PDFImage) images.get(url.toString());
        if (img == null) {
            InputStream in = null;
            try {
                in = url.openConnection().getInputStream();
                img = new PDFImage(in);
                images.put(url.toString(), img);
            } catch (IOException e) {
                warning("Can't read image \"" + url + "\": " + e);
            } catch (RuntimeException e) {
                warning("Can't read image \"" + url + "\": " + e);
            } finally {
                try {
                    if (in != null)
                        in.close();
                } catch (IOException e) {
                }
            }
        }
        return img;
    }

    /**
     * The image drawn in place of one that can't be read: a grey square.
     */
    PDFImage getDummyImage() throws SAXException {
        if (dummy == null) {
            BufferedImage b = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = b.getGraphics();
            g.setColor(Color.lightGray);
            g.fillRect(0, 0, 16, 16);
            g.dispose();
            try {
                dummy = new PDFImage(b);
            } catch (InterruptedException e) {
                throw new SAXException(e);
            }
        }
        return dummy;
    }
}
