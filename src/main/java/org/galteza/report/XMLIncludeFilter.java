package org.galteza.report;

import java.io.IOException;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XInclude for a SAX parse. Every event is passed on to the handler, except that each
 * &lt;xi:include href=""&gt; element (with all it holds) is given to an
 * {@link XMLIncludeFilter$1}, which puts the document (or, with parse="text", the text)
 * it names in its place, or its &lt;xi:failsafe&gt; content if that can't be read.
 */
final class XMLIncludeFilter extends DefaultHandler {

    static final String NAMESPACE = "http://www.w3.org/2003/XInclude";

    private final String baseuri;
    private final DefaultHandler handler;
    private final SAXParserFactory factory;
    private XMLIncludeFilter$1 include;
    private int depth;
    private Locator locator;

    /**
     * @param baseuri the URL relative hrefs are resolved against
     * @param handler the handler the events go on to
     * @param factory the factory for the parsers of included documents
     */
    XMLIncludeFilter(String baseuri, DefaultHandler handler, SAXParserFactory factory) {
        this.baseuri = baseuri;
        this.handler = handler;
        this.factory = factory;
    }

    public void startElement(String uri, String localname, String qName, Attributes attributes) throws SAXException {
        if (include == null && NAMESPACE.equals(uri) && "include".equals(localname)) {
            include = new XMLIncludeFilter$1(baseuri, handler, factory);
            depth = 0;
        }
        if (include != null) {
            depth++;
            include.startElement(uri, localname, qName, attributes);
        } else {
            handler.startElement(uri, localname, qName, attributes);
        }
    }

    public void endElement(String uri, String localname, String qName) throws SAXException {
        if (include == null) {
            handler.endElement(uri, localname, qName);
        } else if (--depth > 0) {
            include.endElement(uri, localname, qName);
        } else {
            XMLIncludeFilter$1 i = include;
            include = null;
            // places are in this document again, not the included one
            if (locator != null)
                handler.setDocumentLocator(locator);
            // an include that failed with no failsafe fails the parse
            i.endDocument();
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        if (include != null)
            include.characters(ch, start, length);
        else
            handler.characters(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        if (include != null)
            include.ignorableWhitespace(ch, start, length);
        else
            handler.ignorableWhitespace(ch, start, length);
    }

    public void setDocumentLocator(Locator locator) { this.locator = locator; handler.setDocumentLocator(locator); }
    public void startDocument() throws SAXException { handler.startDocument(); }
    public void endDocument() throws SAXException { handler.endDocument(); }
    public void startPrefixMapping(String prefix, String uri) throws SAXException { handler.startPrefixMapping(prefix, uri); }
    public void endPrefixMapping(String prefix) throws SAXException { handler.endPrefixMapping(prefix); }
    public void processingInstruction(String target, String data) throws SAXException { handler.processingInstruction(target, data); }
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException { return handler.resolveEntity(publicId, systemId); }
    public void warning(SAXParseException e) throws SAXException { handler.warning(e); }
    public void error(SAXParseException e) throws SAXException { handler.error(e); }
    public void fatalError(SAXParseException e) throws SAXException { handler.fatalError(e); }
}
