/*
 * Creates SAX readers and namespace-aware DOM parsers with external entity and external DTD
 * loading switched off wherever the parser accepts those features, builds empty documents, and
 * serializes documents to text. Parsing goes through getDocument, which installs
 * SilentErrorHandler so every parse report reaches a handler that does nothing with it.
 * Serialization first tries a JAXP identity Transformer on the document element. If that throws
 * anything other than IOException, it falls back to the recursive writeNode, which tracks
 * namespace bindings on a stack of maps so it can emit xmlns declarations the DOM does not hold as
 * attributes.
 */
package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * XML support
 */
public final class XMLUtils
{
    /**
     * All members are static, so the private constructor only stops instances from being made.
     */
    private XMLUtils() {}

    /**
     * Reserved namespace URIs for the xml prefix and for xmlns declaration attributes; writeNode
     * compares attribute URIs against them to tell declarations and xml: attributes apart from
     * ordinary namespaced attributes.
     */
    public static final String NS_XML   = "http://www.w3.org/XML/1998/namespace";
    public static final String NS_XMLNS = "http://www.w3.org/2000/xmlns/"; 
    
    /**
     * Return an XMLReader
     */
    public static XMLReader getXMLReader() throws SAXException
    {
        // Candidates are tried in a fixed order, and each attempt swallows any Throwable so the
        // next one can run: the SAX default driver, then JAXP, then two parser classes named
        // directly.
        XMLReader reader = null;
        if (reader == null) try {
            // XMLReaderFactory's no-argument form is tried only when the driver property is set,
            // so an unset property sends the search straight to JAXP.
            if (System.getProperty("org.xml.sax.driver") != null)
                reader = XMLReaderFactory.createXMLReader();
        } catch (Throwable e) {}
        if (reader == null) try {
            reader = javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        } catch (Throwable e) {}
        if (reader == null) try {
            reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
        } catch (Throwable e) {}
        if (reader == null) try {
            reader = XMLReaderFactory.createXMLReader("org.apache.crimson.parser.XMLReaderImpl");
        } catch (Throwable e) {}
        // The exception is reached only when all four attempts left reader null.
        if (reader == null) 
            throw new SAXException("Unable to create XMLReader object");
        // The features are applied to whichever reader was found, so the same hardening holds
        // whatever the source.
        disableExternalEntities(reader);
        return reader;
    }

    // Keep the reader from fetching external entities and DTDs
    private static void disableExternalEntities(XMLReader r)
    {
        // Each feature is set in its own try block, so a reader that rejects one feature still
        // gets the others, and an unsupported feature is silently skipped.
        try {
            r.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Throwable e) {}
        try {
            r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Throwable e) {}
        try {
            r.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Throwable e) {}
    }

    // Keep the parser from fetching external entities and DTDs
    private static void disableExternalEntities(javax.xml.parsers.DocumentBuilderFactory f)
    {
        // Uses the same three feature URIs on the DOM factory; each failure is ignored on its own,
        // as in the reader version.
        try {
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Throwable e) {}
        try {
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Throwable e) {}
        try {
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Throwable e) {}
    }

    /**
     * A namespace aware document builder
     */
    public static Document getDocument(Reader reader) throws SAXException, IOException
    {
        javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so nodes carry prefix, local name and namespace URI, which
        // writeNode relies on when it re-emits declarations.
        f.setNamespaceAware(true);
        // Must run before newDocumentBuilder, since a builder takes its settings from the factory
        // when it is created.
        disableExternalEntities(f);
        try {
            javax.xml.parsers.DocumentBuilder builder = f.newDocumentBuilder();
            builder.setErrorHandler(new SilentErrorHandler());
            return builder.parse(new InputSource(reader));
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            // Only the exception's text goes into the message; the original is not attached as a
            // cause.
            throw new SAXException("Unable to create DocumentBuilder: "+e);
        }
    }

    /**
     * A namespace aware document builder
     */
    public static Document getDocument(InputStream in) throws SAXException, IOException
    {
        javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        disableExternalEntities(f);
        try {
            javax.xml.parsers.DocumentBuilder builder = f.newDocumentBuilder();
            InputSource source = new InputSource(in);
            // Same handler as the Reader overload, so warnings, errors and fatal errors all go to
            // empty callbacks.
            builder.setErrorHandler(new SilentErrorHandler());
            return builder.parse(source);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new SAXException("Unable to create DocumentBuilder: "+e);
        }
    }
        
    /**
     * Create a new empty Document. This is just a shorthand method
     * to avoid the hassle of creating the javax.xml.parsers.DocumentBuilderFactory
     * and assuming that it can be done.
     */
    public static Document newDocument()
    {
        javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        try {
            javax.xml.parsers.DocumentBuilder builder = f.newDocumentBuilder();
            return builder.newDocument();
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            // An unchecked exception is used so callers need not declare a checked one for a
            // factory failure.
            throw new IllegalStateException("Unable to create DocumentBuilder: "+e);
        }
    }
    
    /**
     * Write a Document to a Writer
     */
    public static void write(Document doc, Writer w) throws IOException
    {
        try {
            // The source is the document element, not the document, so nodes beside the root, such
            // as top-level comments or processing instructions, are not passed to the Transformer.
            javax.xml.transform.dom.DOMSource source = new javax.xml.transform.dom.DOMSource(doc.getDocumentElement());
            javax.xml.transform.stream.StreamResult result = new javax.xml.transform.stream.StreamResult(w);
            javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
            tf.newTransformer().transform(source, result);
        } catch (Throwable e) {
            // IOException is rethrown; any other failure, including a missing Transformer
            // implementation, triggers the hand-written serializer instead.
            if (e instanceof IOException)
                throw (IOException)e;
            // Passing a null stack makes writeNode start with an empty namespace scope.
            writeNode(doc, w, null);
            w.flush();
        }
    }

    /**
     * Write a Document to an OutputStream
     */
    public static void write(Document doc, OutputStream out) throws IOException
    {
        try {
            javax.xml.transform.dom.DOMSource source = new javax.xml.transform.dom.DOMSource(doc.getDocumentElement());
            javax.xml.transform.stream.StreamResult result = new javax.xml.transform.stream.StreamResult(out);
            javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
            tf.newTransformer().transform(source, result);
        } catch (Throwable e) {
            if (e instanceof IOException)
                throw (IOException)e;
            // The fallback encodes as UTF-8, and because the writer is an OutputStreamWriter,
            // writeNode puts its encoding name into the XML declaration.
            Writer w = new OutputStreamWriter(out, "UTF-8");
            writeNode(doc, w, null);
            // Flushing pushes out bytes buffered in the writer; it is not closed, so the caller's
            // stream stays open.
            w.flush();
        }
    }

    // Escape markup characters in text and attribute values
    private static String escape(String value)
    {
        // A null value comes back as null rather than an empty string.
        if (value == null)
            return value;
        // Apostrophes are left as-is, which matches attributes being written in double quotes.
        // Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        StringBuffer sb = new StringBuffer(value.length());
        for (int i=0;i<value.length();i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // Fallback serializer used without a Transformer; the stack holds the
    // prefix to namespace mappings declared so far for each element
    private static void writeNode(Node node, Writer w, Stack s) throws IOException
    {
        // Each map holds prefix to URI bindings; a null key stands for the default namespace and a
        // null value means the prefix is unbound.
        if (s == null) {
            s = new Stack();
            s.push(new HashMap());
        }
        // Captured on entry, so for an attribute call it is the map its element pushed, and
        // bindings recorded below go into that element's scope.
        Map namespaces = (Map)s.peek();
        switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE:
                // The encoding is named only when the writer reveals it; other writers get a
                // declaration without one.
                if (w instanceof OutputStreamWriter) {
                    OutputStreamWriter osw = (OutputStreamWriter)w;
                    w.write("<?xml version=\"1.0\" encoding=\""+osw.getEncoding()+"\"?>");

                } else {
                    w.write("<?xml version=\"1.0\"?>");
                }
                // Only the document element is written, so comments and processing instructions
                // beside the root are dropped here too.
                writeNode(((Document)node).getDocumentElement(), w, s);
                break;
            // Comments are never written, and node types without a case produce no output.
            case Node.COMMENT_NODE:
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                w.write("<?"+node.getNodeName()+" "+node.getNodeValue()+"?>");
                break;
            case Node.CDATA_SECTION_NODE:
                w.write("<![CDATA["+node.getNodeValue()+"]]>");
                break;
            case Node.TEXT_NODE:
                w.write(escape(node.getNodeValue()));
                break;
            case Node.ELEMENT_NODE:
                // The child scope starts as a copy of the parent's, so declarations made here
                // vanish when it is popped.
                Map m = new HashMap(namespaces);
                s.push(m);
                String prefix = node.getPrefix();
                String tag = (prefix == null) ? node.getNodeName() : prefix + ":" + node.getLocalName();
                w.write("<"+tag);
                String uri = node.getNamespaceURI();
                // A declaration is needed when the element has no namespace but its prefix is
                // still bound (written as xmlns=""), or when its URI differs from the binding in
                // scope. Example: prefix a with URI urn:x under a parent with no a binding gives
                // xmlns:a="urn:x". It is skipped if the element already carries that declaration.
                if (((uri == null && m.get(prefix) != null)
                    || (uri != null && !uri.equals(m.get(prefix))))
                    && !((org.w3c.dom.Element)node).hasAttributeNS(XMLUtils.NS_XMLNS, prefix == null ? "xmlns" : prefix)) {
                    Attr nsattr = node.getOwnerDocument().createAttributeNS(XMLUtils.NS_XMLNS, prefix == null ? "xmlns" : "xmlns:"+prefix);
                    nsattr.setValue(uri == null ? "" : uri);
                    // Writing through the attribute case records the new binding in this element's
                    // map, so children see it and do not repeat it.
                    writeNode(nsattr, w, s);
                }   
                NamedNodeMap attributes = node.getAttributes();
                // Prefixes used by namespaced attributes but not yet bound are gathered here;
                // being a map, a prefix seen twice keeps its last URI.
                Map n = new HashMap();
                for (int i=0;i<attributes.getLength();i++) { // Need new namespaces at front of output
                    Node attribute = attributes.item(i);
                    prefix = attribute.getPrefix();
                    uri = attribute.getNamespaceURI();
                    if (uri != null
                     && !uri.equals(XMLUtils.NS_XMLNS)
                     && !uri.equals(XMLUtils.NS_XML)
                     && !uri.equals(m.get(prefix))
                     && !((org.w3c.dom.Element)node).hasAttributeNS(XMLUtils.NS_XMLNS, prefix)) {
                        n.put(prefix, uri);
                    }
                }
                // These declarations go out before the ordinary attributes, so a reader sees each
                // binding ahead of any use.
                for (Iterator i=n.entrySet().iterator();i.hasNext();) {
                    Map.Entry e = (Map.Entry)i.next();
                    prefix = (String)e.getKey();
                    uri = (String)e.getValue();
                    Attr nsattr = node.getOwnerDocument().createAttributeNS(XMLUtils.NS_XMLNS, "xmlns:"+prefix);
                    nsattr.setValue(uri);
                    writeNode(nsattr, w, s);
                }
                // Existing xmlns attributes are written here too, and the attribute case adds
                // their bindings to the scope.
                for (int i=0;i<attributes.getLength();i++) 
                    writeNode(attributes.item(i), w, s);
                // An element with no children at all is self-closed; one holding even an empty
                // text node gets a start and end tag.
                if (!node.hasChildNodes())
                    w.write("/>");
                else {
                    w.write(">");
                    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) 
                        writeNode(child, w, s);
                    w.write("</"+tag+">");
                }
                // Popping restores the parent's scope for the element's following siblings.
                s.pop();
                break;
            case Node.ATTRIBUTE_NODE:
                Attr attr = (Attr)node;
                w.write(" "+attr.getNodeName()+"=\""+escape(attr.getNodeValue())+"\"");
                // A declaration updates the current scope: plain xmlns binds the null key, xmlns:p
                // binds p, and an empty value is stored as null so that prefix counts as unbound.
                if (XMLUtils.NS_XMLNS.equals(attr.getNamespaceURI())) {
                    String v = attr.getNodeValue();
                    namespaces.put(attr.getPrefix() == null ? null : attr.getLocalName(), "".equals(v) ? null : v);
                } else if (XMLUtils.NS_XMLNS.equals(attr.getNodeName())) {
                    namespaces.put("", attr.getNodeValue());
                }
                break;
        }
    }

    private static class SilentErrorHandler implements ErrorHandler
    {
        /**
         * Every callback is empty, so no parse report is printed or rethrown by this handler.
         */
        public void error(SAXParseException e) {}
        public void fatalError(SAXParseException e) {}
        public void warning(SAXParseException e) {}
    }
}
