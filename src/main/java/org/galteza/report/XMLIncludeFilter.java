/*
 * Filters a SAX event stream so that each XInclude include element, with everything inside it, is
 * replaced by the resource its href names. The outer filter passes events unchanged to the wrapped
 * handler until an include start tag arrives. It then creates a fresh IncludeHandler and routes
 * every event to it, counting element depth to see when the include element closes. The
 * IncludeHandler opens the resource on that start tag and either reads it as text or parses it as
 * XML with itself as the parser's handler, relaying the parsed events to the wrapped handler. If
 * reading fails with an I/O error, the content of a failsafe element is relayed instead. When the
 * include closes, the filter raises the recorded failure if no failsafe cleared it.
 */
package org.galteza.report;

import java.io.BufferedInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import javax.xml.parsers.ParserConfigurationException;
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
 * {@link IncludeHandler}, which puts the document (or, with parse="text", the text)
 * it names in its place, or its &lt;xi:failsafe&gt; content if that can't be read.
 */
final class XMLIncludeFilter extends DefaultHandler {

    /**
     * Both the outer filter and IncludeHandler match include and failsafe elements only when their
     * namespace URI equals this string.
     */
    static final String NAMESPACE = "http://www.w3.org/2003/XInclude";

    private final String baseuri;
    private final DefaultHandler handler;
    private final SAXParserFactory factory;
    /**
     * Non-null exactly while the parse is inside an include element, and set back to null when
     * that element closes.
     */
    private IncludeHandler include;
    /**
     * Counts open elements inside the current include, counting the include element itself, so the
     * include element alone gives 1.
     */
    private int depth;
    /**
     * The outer parser's locator, kept so it can be handed back to the handler after an included
     * parse has replaced it.
     */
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
        // A new include starts only when none is open, so an include element inside another
        // include's content goes to the open IncludeHandler instead.
        if (include == null && NAMESPACE.equals(uri) && "include".equals(localname)) {
            include = new IncludeHandler(baseuri, handler, factory);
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
            // The include is cleared before endDocument, so a SAXException thrown there leaves the
            // filter outside any include.
            IncludeHandler i = include;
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

    /**
     * Handles one include element: its start tag, its content and, while a nested parse runs, the
     * events of the included document, forwarding events only while delegate is set.
     */
    static final class IncludeHandler extends DefaultHandler {
        // 0 = no include processed yet, 1 = include done, 2 = include failed
        int state = 0;
        /**
         * Set to the handler during the included parse and during failsafe content; while it is
         * null, content events are dropped.
         */
        DefaultHandler delegate;
        /**
         * The I/O error of a failed read; a closing failsafe clears it.
         */
        Exception failure;
        final String baseuri;
        final DefaultHandler handler;
        final SAXParserFactory factory;

        IncludeHandler(String baseUri, DefaultHandler handler, SAXParserFactory factory) {
            super();
            this.baseuri = baseUri;
            this.handler = handler;
            this.factory = factory;
        }
            
        /**
         * Called by the nested parser, so the handler reports places in the included document
         * until the outer filter restores its own locator.
         */
        public void setDocumentLocator(Locator locator) {
            if (delegate != null)
                delegate.setDocumentLocator(locator);
        }
        
        public void startElement(String uri, String localname, String qName, Attributes attributes) throws SAXException {
            // Once the include is done, any later content, such as a failsafe and everything in
            // it, is skipped.
            if (state==1)
                return;
            // During a nested parse this takes every element of the included document, so an
            // include element there reaches the handler as an ordinary element.
            if (delegate!=null) {
                delegate.startElement(uri,localname,qName,attributes);
                return;
            }
            if (uri.equals(NAMESPACE) && localname.equals("include") && state==0) {
                try {
                    MyURL url = new MyURL(attributes.getValue("href")).resolve(new MyURL(baseuri));
                    URLConnection con = url.openConnection();
                    if (con instanceof HttpURLConnection) {
                	// Accept headers are set only on HTTP connections, copied from the include
                	// element's accept, accept-charset and accept-language attributes.
                	if (attributes.getValue("accept")!=null)
                	    con.setRequestProperty("Accept", attributes.getValue("accept"));
                	if (attributes.getValue("accept-charset")!=null)
                	    con.setRequestProperty("Accept-Charset", attributes.getValue("accept-charset"));
                	if (attributes.getValue("accept-language")!=null)
                	    con.setRequestProperty("Accept-Language", attributes.getValue("accept-language"));
                    }

                    InputStream in = new BufferedInputStream(con.getInputStream());
                    try {
                    if ("text".equals(attributes.getValue("parse"))) {
                        String encoding = attributes.getValue("encoding");
                        CharArrayWriter caw = new CharArrayWriter();
                        // Without an encoding attribute the text is decoded as UTF-8; an unknown
                        // encoding name throws an IOException and counts as a failed include.
                        Reader reader = new InputStreamReader(new BufferedInputStream(in), encoding==null ? "UTF-8" : encoding);
                        int c;
                        while ((c=reader.read())>-1)
                            caw.append((char)c);
                        reader.close();
                        // The whole text goes to the handler as a single characters event.
                        handler.characters(caw.toCharArray(), 0, caw.size());
                        state = 1;
                        // Returning here still runs the finally block below, which closes the
                        // stream.
                        return; 
                    } else {
                        // Setting delegate before parsing sends the nested parser's events, which
                        // arrive at this handler, on to the handler.
                        delegate = handler;
                        InputSource source = new InputSource(in);
                        // The resolved URL becomes the system id, so relative references inside
                        // the included document resolve against it.
                        source.setSystemId(url.toString());
                        try {
                            // The nested parser also calls endDocument on this handler; failure is
                            // still null at that point, so nothing is thrown.
                            factory.newSAXParser().parse(source, (DefaultHandler)this);
                        } catch (ParserConfigurationException e) {
                            throw new SAXException(e);
                        }
                        in.close();
                        delegate = null;
                        state = 1;
                    }
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    // Only I/O errors are recorded; a SAXException from the nested parse
                    // propagates out of startElement.
                    failure = e;
                    state = 2;
                }
            } else if (uri.equals(NAMESPACE) && localname.equals("failsafe") && state==2) {
                // The failsafe start tag itself is not forwarded, only what it contains.
                delegate = handler;
            }
        }
        
        public void endDocument() throws SAXException {
            // Called when the include element closes and at the end of each nested parse; throwing
            // here fails the outer parse.
            if (failure!=null)
                throw new SAXException(failure);
        }
        public void endElement(String uri, String localname, String qName) throws SAXException {
            // Closing the failsafe clears the failure, so the include ends without error; the
            // failsafe end tag is not forwarded.
            if (uri.equals(NAMESPACE) && localname.equals("failsafe") && state==2) {
                delegate = null;
                state = 1;
                failure = null;
            } else if (delegate != null) {
                delegate.endElement(uri, localname, qName);
            }
        }
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (delegate != null)
                delegate.characters(ch, start, length);
        }
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            if (delegate != null)
                delegate.ignorableWhitespace(ch, start, length);
        }
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            // Returning null leaves entity resolution to the parser's default behaviour.
            return (delegate != null) ? delegate.resolveEntity(publicId, systemId) : null;
        }
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            if (delegate != null)
                delegate.startPrefixMapping(prefix, uri);
        }
        public void endPrefixMapping(String prefix) throws SAXException {
            if (delegate != null)
                delegate.endPrefixMapping(prefix);
        }
    }
}
