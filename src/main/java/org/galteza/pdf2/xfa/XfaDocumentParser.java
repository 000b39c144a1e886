package org.galteza.pdf2.xfa;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for the XFA form.xml document. This is a "light" SAX parser
 * that builds a tree of XfaNode objects, with all subnodes and attributes,
 * and picks up the version of the XFA template schema.
 * <p>
 * Each node is given the state of the parser when it was created:
 * 0 outside of the known containers, 1 inside the template, 2 inside
 * the datasets and 3 inside the form. From the node state we can tell
 * which schema the node was defined in.
 */
public class XfaDocumentParser {

  /**
   * The root XfaNode parsed from the form.xml.
   */
  public XfaNode root;
  
  /**
   * The version of the XFA specification the template document
   * uses, multiplied by ten. Set on-the-fly, so make sure you consult
   * this after parsing completes. 
   */
  public int templateVersion;

  /**
   * Parse the form.xml.
   * @param xml the raw bytes of the xml
   * @param factory the SAXParserFactory to use to generate the SAXParser to use.
   */
  public void parse(byte[] xml, SAXParserFactory factory) throws SAXException, IOException, ParserConfigurationException {
    // Namespace awareness is required because the handler reads localName and namespaceUri;
    // without it, SAX may report an empty local name and URI.
    factory.setNamespaceAware(true);
    // Don't load external entities or DTDs
    for (String feature : new String[] { "http://xml.org/sax/features/external-general-entities",
                                         "http://xml.org/sax/features/external-parameter-entities",
                                         "http://apache.org/xml/features/nonvalidating/load-external-dtd" }) {
      try {
        // A parser that rejects one of these features is still used, with its own default for that
        // feature.
        factory.setFeature(feature, false);
      } catch (ParserConfigurationException | SAXException e) {
        // Feature not supported by this parser
      }
    }
    SAXParser parser = factory.newSAXParser();
    XfaContentHandler handler = new XfaContentHandler();
    // Results arrive only through the handler: root is set when the outermost element closes, and
    // templateVersion is set when the template element opens.
    parser.parse(new ByteArrayInputStream(xml),handler);
  }


  public static final String DATA_NAMESPACE = "http://www.xfa.org/schema/xfa-data/1.0/";
  
  class XfaContentHandler extends DefaultHandler {
    List<XfaNode> stack;
    int state;
    
    XfaContentHandler() {
      stack = new ArrayList<XfaNode>();
      state = 0;
    }
    
    XfaNode peek() {
      return stack.get(stack.size()-1);
    }
    
    XfaNode pop() {
      return stack.remove(stack.size()-1);
    }
    
    void push(XfaNode node) {
      stack.add(node);
    }
    
   
    @Override
    public void startElement(String namespaceUri, String localName,  String elementName, Attributes at) throws SAXException {
      // The node takes the state from before this element is examined. A container element such as
      // template is therefore stamped with the outer state, and only its descendants get the new
      // state.
      XfaNode element = new XfaNode(state);
      if (state == 0 && "template".equals(localName) && namespaceUri != null) {
        if (namespaceUri.startsWith("http://www.xfa.org/schema/xfa-template/")) {
          state = 1;
          String v = namespaceUri.substring("http://www.xfa.org/schema/xfa-template/".length(),namespaceUri.length()-1);
          templateVersion = (int)(10 * Float.parseFloat(v));
        }
      } else if (state == 0 && "datasets".equals(localName) && DATA_NAMESPACE.equals(namespaceUri)) {
        state = 2;
      } else if (state == 0 && "form".equals(localName) && namespaceUri != null) {
        if (namespaceUri.startsWith("http://www.xfa.org/schema/xfa-form/")) {
          state = 3;
        }
      }

      element.name = localName;
      element.nodeType = 0;
      if (state == 1 && ("pageArea".equals(localName) || "pageSet".equals(localName))) {
        element.maxCount = Integer.MAX_VALUE;
      } else if (state == 1 && "occur".equals(localName)) {
        XfaNode parent = peek();
        String a = at.getValue("min");
        if (a != null)
          parent.minCount = Integer.parseInt(a);
        a = at.getValue("max");
        if (a != null)
          parent.maxCount = Integer.parseInt(a);
        if (parent.maxCount < 0)
          parent.maxCount = parent.minCount;
      } 
         
      // Attach namespace to the topmost node, and to any node whose
      // namespace differs from its parent's.
      if (stack.isEmpty()) {
        element.namespace = namespaceUri;
      } else {
        XfaNode parent = peek();
        // A child of a node with text content takes the parent's node type
        if (parent.nodeType == 1) {
          element.nodeType = parent.nodeType;
        }
        parent.appendChild(element);
        if (!namespaceUri.equals(parent.namespace)) {
          element.namespace = namespaceUri;
        }
      }
      push(element);

      // Attach all attributes as children to keep things homogeneous. 
      int len = at.getLength();
      for (int i=0;i<len;i++) {
        String local = at.getLocalName(i);
        String value = at.getValue(i);
        if (state == 1 || state == 3) {
          String attname = "traverse".equals(element.name) ? "operation" : "name";
          if (attname.equals(local)) {
            element.alias = value;
          } else if ("traverse".equals(element.name)) {
            element.alias = "next";
          }
        }
        // Attributes are appended before any child element or text is seen, so they always come
        // first among a node's children.
        XfaNode att = new XfaNode(state);
        att.nodeType = 2;
        att.name = local;
        att.text = value;
        element.appendChild(att);
      }
    }
    
    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
      XfaNode node = pop();
      if (stack.isEmpty()) {
        root = node;
      } else {
        // The new state is taken from the closed node, which was stamped with the state in force
        // where it opened. Closing a container returns to the state that was in force where it opened.
        state = node.schema;
      }
    }
    
    @Override
    public void characters(char[] ch, int start, int len) throws SAXException {
      // SAX may split one run of text over several calls, and each call adds a separate text node.
      // Whitespace between elements also counts, and it marks the parent as text-typed.
      XfaNode node = new XfaNode(state);
      node.name = "";
      node.nodeType = 1;
      node.setText(new String(ch,start,len));
      XfaNode parent = peek();
      parent.appendChild(node);
      parent.nodeType = 1;
    }
    
    @Override
    public void ignorableWhitespace(char[] ch, int start, int len) throws SAXException {
      characters(ch,start,len);
    }
  }
}
