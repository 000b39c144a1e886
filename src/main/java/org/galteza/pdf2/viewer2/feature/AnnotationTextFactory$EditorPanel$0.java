package org.galteza.pdf2.viewer2.feature;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that rewrites the editor's HTML as an XFA rich-text body, appending to out. Inside
 * body only p, b, i and span start tags are copied, and text outside body is dropped.
 */
class AnnotationTextFactory$EditorPanel$0 extends DefaultHandler {
    private boolean inBody, inParagraph;
    final StringBuffer out;
    final AnnotationTextFactory.EditorPanel editorPanel;
    AnnotationTextFactory$EditorPanel$0(AnnotationTextFactory.EditorPanel editorpanel, StringBuffer out) {
        this.editorPanel = editorpanel;
        this.out = out;
    }

    public void startDocument() { 
        // The body root is always written, so the output has one root element even if the input
        // has no body.
        out.append("<body xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\" xfa:spec=\"2.0.2\">");
    }
  
    public void startElement(String ns, String ln, String qn, Attributes a) { 
        // u and font are renamed to span first, so the filter below lets them through with a new
        // style attribute.
        if (qn.equals("u")) {
            qn = "span";
            AttributesImpl a2 = new AttributesImpl();
            a2.addAttribute(null, null, "style", "CDATA", "text-decoration:underline");
            a = a2;
        } else if (qn.equals("font")) {
            qn = "span";
            // For example, color="#ff0000" face="Arial" gives the style
            // color:#ff0000;font-family:"Arial";
            String s = "";
            String v = a.getValue("color");
            if (v != null)
                s += "color:"+v+";";
            v = a.getValue("face");
            if (v != null)
                s += "font-family:\""+v+"\";";
            AttributesImpl a2 = new AttributesImpl();
            a2.addAttribute(null, null, "style", "CDATA", s);
            a = a2;
        }
        if (qn.equals("body"))
            inBody = true;
        else if (inBody && (qn.equals("p") || qn.equals("b") || qn.equals("i") || qn.equals("span"))) {
            if (qn.equals("p")) {
                inParagraph = true;
            }
            out.append("<"+qn);
            String s = a.getValue("style");
            if (s != null) {
                // The style is written inside double quotes, so quotes in it, such as those around
                // font-family, become &quot;.
                s = s.replaceAll("\"", "&quot;");
                out.append(" style=\""+s+"\"");
            }
            out.append(">");
        }
    }

    public void endElement(String ns, String ln, String qn) { 
        // Must rename exactly as startElement does, or closing tags would not match the span start
        // tags.
        if (qn.equals("font") || qn.equals("u"))
            qn = "span";
        
        if (qn.equals("body")) 
            inBody = false;
        else if (inBody && (qn.equals("p") || qn.equals("b") || qn.equals("i") || qn.equals("span"))) {
            out.append("</"+qn+">");
            if (qn.equals("p")) {
                inParagraph = false;
            }
        }
    }
  
    public void characters(char[] ch, int start, int length) {
        if (inBody) {
            // wascw is local, so runs of spaces collapse to one only within a single characters()
            // call.
            boolean wascw = false;
            for (int i=0;i<length;i++) {
                char c = ch[start+i];
                if (c == ' ') {
                    if (!wascw) {
                        out.append(c);
                        wascw = true;
                    }
                } else if (c == '\n') {
                    // A newline becomes <br/> only inside a paragraph and is dropped elsewhere; \r
                    // is always dropped.
                    if (inParagraph) {
                        out.append("<br/>");
                    }
                } else if (c == '\r') {
                } else {
                    if (c == '&')
                        out.append("&amp;");
                    else if (c == '<')
                        out.append("&lt;");
                    else
                        out.append(c);
                    wascw = false;
                }
            }
        }
    }
  
    public void endDocument() { 
        out.append("</body>");
    }
}
