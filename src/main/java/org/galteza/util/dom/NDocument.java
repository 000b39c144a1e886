package org.galteza.util.dom;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A Document type that provides a more "element-centric" way of accessing the 
 * nodes described by W3C Document. It makes use of <code>java.util.List</code>
 * to implement lists of sub-nodes, which makes it much easier to access and
 * manipulate the contents of a Document.<p>
 * <p>
 * Whilst this class is backed by an actual W3C Document (see getWrapped()),
 * it provides an additional level of indirection. It also exposes fewer
 * ways to modify the document, the idea being you can use the easier
 * NDocument interface for creating and modifying documents, and use getWrapped()
 * to get to the underlying Document if you need to pass it somewhere else
 * that needs a Document.
 * @see NElement
 * @see NText
 */

public class NDocument {

    private final Document document;

    private final Map nodeCache;

    /**
     * Create a new NDocument by consuming the contents of an <code>InputSource</code>.
     */
    public NDocument(InputSource in) throws IOException, SAXException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setCoalescing(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(
                new ErrorHandler() {
                    public void warning (SAXParseException e) { }
                    public void error (SAXParseException e) throws SAXException { throw e; }
                    public void fatalError (SAXParseException e) throws SAXException { throw e; }
                }
            );
            // Never load external entities or DTDs
            builder.setEntityResolver(
                new EntityResolver() {
                    public InputSource resolveEntity (String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                }
            );
            document = builder.parse(in);
            nodeCache = new WeakHashMap();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException("ParserConfigurationException: "+e.getMessage());
        }
    }

    /**
     * Create a new NDocument by consuming the contents of an InputStream.
     */
    public NDocument(InputStream in) throws IOException, SAXException {
        this(new InputSource(in));
    }

    /**
     * Create a new NDocument by wrapping an existing W3C Document. After using 
     * this method modifications should be made via this NDocument only (unless you
     * know what you're doing).
     */
    public NDocument(Document document) {
        this.document = document;
        nodeCache = new WeakHashMap();
    }

    NNode wrapNode(final Node node) {
        NNode nnode = (NNode)nodeCache.get(node);
        if (nnode == null) {
            if (node instanceof Element) {
                nnode = new NElement(this, (Element)node);
                nodeCache.put(node, nnode);
            } else if (node instanceof Text) {
                nnode = new NText(this, (Text)node);
                nodeCache.put(node, nnode);
            } else {
                nnode = null;
            }
        } 
        return nnode;
    }

    /**
     * Return the Document Element as an NElement.
     */
    public NElement getRoot() {
        return (NElement)wrapNode(document.getDocumentElement());
    }

    /**
     * Return the underlying W3C Document.
     */
    public Document getWrapped() {
        return document;
    }

    public void transform(Result result) throws TransformerException {
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        DOMSource dsource = new DOMSource(document);
        transformer.transform(dsource, result);
    }

    public void dump() {
        try {
            transform(new StreamResult(System.out));
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
    }

    public NText createText(String value) {
        return (NText)wrapNode(document.createTextNode(value));
    }

    public NElement createElement(String name) {
        return (NElement)wrapNode(document.createElement(name));
    }

    public NElement createElement(String namespaceURI, String qualifiedName) {
        return (NElement)wrapNode(document.createElementNS(namespaceURI, qualifiedName));
    }
}
