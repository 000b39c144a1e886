/*
 * Converts an HTML-like markup stream, fed through SAX callbacks, into an XHTML rich-text body
 * written to a shared StringBuffer. The startDocument and endDocument callbacks wrap the output in
 * a body element with XHTML and XFA namespaces. Underline and font tags are rewritten as span
 * elements with a style attribute. Only p, b, i and span elements inside body are copied.
 * Character data inside body is copied with spaces collapsed, and newlines become line breaks only
 * inside a paragraph.
 */
package org.galteza.pdf2.viewer2.feature;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

class AnnotationTextFactory$Editor$0 extends DefaultHandler {
  /**
   * Tracking flags: text is only emitted while inBody is set, and newlines only become line breaks
   * while inParagraph is set.
   */
  private boolean inBody,inParagraph;
  final StringBuffer out;
  final AnnotationTextFactory.Editor owner;

  AnnotationTextFactory$Editor$0(final AnnotationTextFactory.Editor editor, StringBuffer stringbuffer) {
    this.owner = editor;
    out = stringbuffer;
  }

  public void startDocument() {
    out.append("<body xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\" xfa:spec=\"2.0.2\">");
  }

  public void startElement(String uri, final String localName, String elem, Attributes attributes){
    // An underline element is replaced by a span, and its own attributes are dropped.
    if (elem.equals("u")) {
      elem = "span";
      AttributesImpl newattr = new AttributesImpl();
      newattr.addAttribute(null,null,"style","CDATA","text-decoration:underline");
      attributes = newattr;
    } else if (elem.equals("font")) {
      elem = "span";
      String color = attributes.getValue("color");
      String font = attributes.getValue("face");
      String style = "";
      if (color!=null) { style=style+"color:"+color+";"; }
      if (font!=null) { style=style+"font-family:\""+font+"\";"; }
      AttributesImpl newattr = new AttributesImpl();
      newattr.addAttribute(null,null,"style","CDATA",style);
      attributes = newattr;
    }
     
    // The body tag itself is not copied; startDocument already wrote the output's own body.
    if (elem.equals("body")) {
      inBody = true;
    } else if (inBody && (elem.equals("p") || elem.equals("b") || elem.equals("i") || elem.equals("span"))) {
      if (elem.equals("p")) {
        inParagraph = true;
      }
      out.append("<"+elem);
      String style = attributes.getValue("style");
      if (style!=null) {
        style = style.replaceAll("\"","\\\"");
        out.append(" style=\""+style+"\"");
      }
      out.append(">");
    }
  }

  public void endElement(String s, String localName, String elem) {
    // Renames the tag the same way startElement does, so the copied span gets a matching closing
    // tag.
    if (elem.equals("font") || elem.equals("u")) { elem = "span"; }
    if (elem.equals("body")) {
      inBody = false;
    } else if (inBody && (elem.equals("p") || elem.equals("b") || elem.equals("i") || elem.equals("span"))) {
      out.append("</"+elem+">");
      if (elem.equals("p")) {
        inParagraph = false;
      }
    }
      
  }

  /**
   * Runs of spaces are collapsed only within one call, because lastWasSpace starts false on each
   * call. Inside a paragraph, "a  b\r\n" gives "a b<br/>". Outside a paragraph, the newline is
   * dropped.
   */
  public void characters(final char[] ac, final int i, final int j){
    if (inBody) {
      boolean lastWasSpace = false;
      for(int k = 0; k < j; k++)
        {
        char c = ac[i+k];
        if (c==' ') {
          if (!lastWasSpace) {
            out.append(c);
            lastWasSpace = true;
          }
        } else if (c=='\n') {
          if (inParagraph) {
            out.append("<br/>");
          }
        } else if (c!='\r') {
          out.append(c);
          lastWasSpace = false;
        }
        }

    }
  }

  public void endDocument() {
    out.append("</body>");
  }
}
