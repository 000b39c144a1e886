/*
 * Builds a PDFDictionary from an XFDF stream through SAX callbacks. startElement checks each tag
 * against its parent on elementStack and creates the F, ID, Fields and Annots entries and the
 * field and annotation dictionaries. characters fills textBuffer, and endElement writes field
 * values and annotation contents. Nested fields are tracked through currentField and their Parent
 * extras. Rich-text contents are rebuilt as markup and then reparsed by RichTextHandler to get
 * plain text. RichTextHandler can also lay styled runs into a LayoutBox.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Class for parsing XFDF streams.
 */

class XfdfParser extends DefaultHandler {
    /**
     * Holds the qNames of the open elements, outermost first.
     */
    private Stack elementStack;  
    /**
     * Holds the text gathered since the latest start tag, or the rebuilt markup while inside
     * contents-richtext.
     */
    private StringBuffer textBuffer;
    private Locator locator;
    /**
     * currentAnnot is the latest annotation element; a popup does not replace it. currentField is
     * the innermost open field, or null at the top level.
     */
    private PDFDictionary document, currentAnnot, currentField;

    /**
     * Create a PDFDictionary representing the XFDF document
     */
    PDFDictionary parse(InputStream in) throws IOException {
        // A SAXParseException from a nesting check becomes an IOException. A wrapped
        // RuntimeException or IOException is rethrown as it is. document stays null unless an xfdf
        // element was seen.
        try {
            XMLReader parser = createXmlReader();
            parser.setContentHandler(this);
            parser.parse(new InputSource(in));
        }
        catch(SAXParseException e) {
            throw new IOException(e.toString());
        }
        catch(SAXException e) {
            Exception e2 = e.getException();
            if(e2!=null && e2 instanceof RuntimeException) { throw (RuntimeException)e2; }
            else if(e2!=null && e2 instanceof IOException) { throw (IOException)e2; }
            else {
                throw new IOException(e.toString());
            }
        }
        return document;
    }

    /**
     * The stack and buffer are created here, so this handler needs a parser that supplies a
     * locator before the first element event.
     */
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
        textBuffer = new StringBuffer();
        elementStack = new Stack();
    }

    public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
        // xfdf is accepted only as the root; document is created here, and later elements write
        // into it.
        if(qName.equals("xfdf")) {
            if(!elementStack.isEmpty()) {
                throw new SAXParseException("Cannot have \""+qName+"\" inside \""+elementStack.peek()+"\"",locator);
            }
            document = new PDFDictionary();
        }
        else if(qName.equals("f")) {
            if(!elementStack.peek().equals("xfdf")) {
                throw new SAXParseException("Cannot have \""+qName+"\" inside \""+elementStack.peek()+"\"",locator);
            }
            // The href attribute becomes the F entry.
            document.put("F", new PDFString(attr.getValue("href"), TextEncoding.UCS));
        }
        else if(qName.equals("annots")) {
            if(!elementStack.peek().equals("xfdf")) {
                throw new SAXParseException("Cannot have \""+qName+"\" inside \""+elementStack.peek()+"\"",locator);
            }
            document.put("Annots", new PDFArray(4));
        }
        else if(qName.equals("fields")) {
            if(!elementStack.peek().equals("xfdf")) {
                throw new SAXParseException("Cannot have \""+qName+"\" inside \""+elementStack.peek()+"\"",locator);
            }
            document.put("Fields", new PDFArray(4));
        }
        else if(qName.equals("field")) {
            // A field may sit directly in fields or inside another field, which makes it a kid of
            // that field.
            if(!(elementStack.peek().equals("fields") || elementStack.peek().equals("field"))) {
                throw new SAXParseException("Cannot have \""+qName+"\" inside \""+elementStack.peek()+"\"",locator);
            }
            PDFDictionary field = new PDFDictionary();
            field.makeReferenceable();
            field.put("T", parseTextString(attr.getValue("name")));
            // A top-level field is appended to Fields. A nested field goes into its parent's Kids
            // and records the parent as an extra, which endElement uses to restore currentField.
            if(currentField==null) {
                document.getArray("Fields").add(field);
            }
            else {
                currentField.getOrCreateArray("Kids",2).add(field);
                field.putExtra("Parent",currentField);
            }
            currentField = field;
        }
        else if(qName.equals("value")) {
            if(!(elementStack.peek().equals("field"))) {
                throw new SAXParseException("Cannot have \""+qName+"\" inside \""+elementStack.peek()+"\"",locator);
            }
        }
        else if(qName.equals("ids")) {
            // Converts the original and modified hex attributes to byte strings, in that order,
            // for the two-entry ID array. document must already exist, so this needs an open xfdf
            // element.
            PDFArray ids = new PDFArray(2);
            ids.add(new PDFString(hexToBytes(attr.getValue("original"))));
            ids.add(new PDFString(hexToBytes(attr.getValue("modified"))));
            document.put("ID",ids);
        }
        else if(qName.equals("text") || qName.equals("stamp") || qName.equals("link") || 
                qName.equals("freetext") || qName.equals("line") || qName.equals("square") ||
                qName.equals("circle") || qName.equals("highlight") || qName.equals("underline") ||
                qName.equals("squiggly") || qName.equals("strikeout") || qName.equals("ink") ||
                qName.equals("printermark") || qName.equals("trapnet")) {
            // Each annotation element becomes an Annot dictionary, is appended to Annots and
            // becomes the target for later popup and contents elements.
            if(!elementStack.peek().equals("annots")) {
                throw new SAXParseException("Cannot have \""+qName+"\" inside \""+elementStack.peek()+"\"",locator);
            }
            currentAnnot = new PDFDictionary("Annot");
            setAnnotAttributes(currentAnnot,qName,attr);
            document.getArray("Annots").add(currentAnnot);
        }
        else if(qName.equals("popup")) {
            if(currentAnnot==null) {
                throw new SAXParseException("Cannot have \""+qName+"\" outside an annotation",locator);
            }
            // The popup is linked both ways, with Parent set in the popup and Popup set in the
            // owning annotation. It is also appended to Annots as an annotation of its own.
            PDFDictionary annot = new PDFDictionary("Annot");
			setAnnotAttributes(annot,qName,attr);
            if(currentAnnot!=null) {
                annot.put("Parent",currentAnnot);
                currentAnnot.put("Popup",annot);
            }
            document.getArray("Annots").add(annot);
        }
        else if(qName.equals("contents") || qName.equals("contents-richtext")) {
            if(currentAnnot==null) {
                throw new SAXParseException("Cannot have \""+qName+"\" outside an annotation",locator);
            }
        }
        // The push comes after the checks, so during them peek() gives the parent. Clearing the
        // buffer means endElement sees only text collected since the latest start tag; inside
        // contents-richtext the markup is kept instead.
        boolean inRichText = elementStack.contains("contents-richtext");
        elementStack.push(qName);
        if(inRichText) {
            // Tags nested in contents-richtext are written back with their attribute values
            // escaped, so the buffer remains parseable XML when endElement reparses it.
            // contents-richtext's own tag is not written, because inRichText was computed before
            // the push.
            textBuffer.append('<').append(qName);
            for(int i=0;i<attr.getLength();i++) {
                textBuffer.append(' ').append(attr.getQName(i)).append("=\"").append(escapeXml(attr.getValue(i))).append('"');
            }
            textBuffer.append('>');
        }
        else {
            textBuffer.setLength(0);
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        String s = new String(ch,start,length);
        // Text is escaped only while an element below contents-richtext is open. Text directly
        // inside contents-richtext is appended unchanged.
        textBuffer.append(inRichTextMarkup() ? escapeXml(s) : s);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The gathered text becomes V on the innermost open field.
        if(qName.equals("value")) {
            if(currentField!=null) {
                currentField.put("V",parseTextString(textBuffer.toString()));
            }
        }
        else if(qName.equals("contents-richtext")) {
            // The rebuilt markup is stored as RC. It is then parsed again by RichTextHandler with
            // no layout box, only to collect its plain text for Contents.
            String richcontent = textBuffer.toString();
            currentAnnot.put("RC",new PDFString(richcontent,TextEncoding.UCS));
            RichTextHandler richhandler = new RichTextHandler();
            XMLReader parser = createXmlReader();
            parser.setContentHandler(richhandler);
            try {
                parser.parse(new InputSource(new StringReader(richcontent)));
                currentAnnot.put("Contents",parseTextString(richhandler.getText()));
            } catch(IOException epio) { 
            }
        }
        else if(qName.equals("contents")) {
            currentAnnot.put("Contents",parseTextString(textBuffer.toString()));
        }
        else if(qName.equals("field")) {
            // Goes back to the parent field through the Parent extra, which gives null for a
            // top-level field.
            currentField = (PDFDictionary)currentField.getExtra("Parent");
        }
        // Checked before the pop, so a closing tag is written for nested elements but not for
        // contents-richtext itself, which is then the innermost element.
        if(inRichTextMarkup()) {
            textBuffer.append("</").append(qName).append('>');
        }
        elementStack.pop();
    }

    private boolean inRichTextMarkup() {
        // True only when contents-richtext is open and some element below it is the innermost one.
        int i = elementStack.indexOf("contents-richtext");
        return i>=0 && i<elementStack.size()-1;
    }

    /**
     * Escapes only &, < and ", which is enough for text content and double-quoted attribute values
     * when rebuilding the markup.
     */
    private static String escapeXml(String s) {
        StringBuffer b = new StringBuffer();
        for(int i=0;i<s.length();i++) {
            char c = s.charAt(i);
            if(c=='&') b.append("&amp;");
            else if(c=='<') b.append("&lt;");
            else if(c=='"') b.append("&quot;");
            else b.append(c);
        }
        return b.toString();
    }

    /**
     * Turns each pair of hex digits into one byte after upper-casing. For example, "0aff" becomes
     * "0AFF" and gives bytes 0x0A and 0xFF.
     */
    private byte[] hexToBytes(String s) {
        s = s.toUpperCase();
        byte[] b = new byte[s.length()/2];
        for(int i=0;i<s.length();i+=2) {
            b[i>>1] = (byte)(((s.charAt(i  )>='A' ? s.charAt(i  )-'A'+10 : s.charAt(i  )-'0') << 4) +
                              (s.charAt(i+1)>='A' ? s.charAt(i+1)-'A'+10 : s.charAt(i+1)-'0'));
        }
        return b;
    }

    /**
     * Skips the leading character and reads three two-digit hex components, each divided by 255.
     * For example, "#FF8000" gives 1.0, about 0.502, and 0.0.
     */
    private PDFArray parseColor(String s) {
        PDFArray parray = new PDFArray(3);
        parray.add(new PDFNumber(Integer.parseInt(s.substring(1,3),16)/255f));
        parray.add(new PDFNumber(Integer.parseInt(s.substring(3,5),16)/255f));
        parray.add(new PDFNumber(Integer.parseInt(s.substring(5,7),16)/255f));
        return parray;
    }

    /**
     * Splits on commas and parses each piece as a float. For example, "10,20,110,70" gives [10 20
     * 110 70].
     */
    private PDFArray parseNumbers(String s) {
        PDFArray parray = new PDFArray(4);
        StringTokenizer st = new StringTokenizer(s,",");
        while (st.hasMoreTokens())
            parray.add(new PDFNumber(Float.parseFloat(st.nextToken())));
        return parray;
    }

    /**
     * Each flag name adds its bit at most once, and matching is by substring, so order and
     * separators do not matter. For example, "print,readonly" gives 4+64=68.
     */
    private PDFNumber parseFlags(String s) {
        int f = 0;
        if(s.indexOf("invisible") >= 0) f+=1;
        if(s.indexOf("hidden") >= 0) f+=2;
        if(s.indexOf("print") >= 0) f+=4;
        if(s.indexOf("nozoom") >= 0) f+=8;
        if(s.indexOf("norotate") >= 0) f+=16;
        if(s.indexOf("noview") >= 0) f+=32;
        if(s.indexOf("readonly") >= 0) f+=64;
        if(s.indexOf("locked") >= 0) f+=128;
        if(s.indexOf("toggle") >= 0) f+=256;
        return new PDFNumber(f);
    }

    /**
     * Decodes &#xNN; and &#NN; references and &lt;, &gt; and &amp;. Any other entity is dropped up
     * to its ';'. For example, "a&lt;b&#x41;" gives "a<bA".
     */
    private PDFString parseTextString(String s) {
        StringBuffer b = new StringBuffer();
        for(int i=0;i<s.length();i++) { 
            // An '&' with no later ';' is kept as a literal character.
            if (s.charAt(i)=='&' && s.indexOf(';',i)<0) {
                b.append('&');
            }
            else if (s.charAt(i)=='&') {
                // "&#x" starts a hex code and "&#" starts a decimal code; the number is cast to a
                // single char.
                if (s.charAt(i+1)=='#') {
                    if (s.charAt(i+2)=='x') {
                        b.append((char) Integer.parseInt(s.substring(i+3,s.indexOf(';',i+3)),16));
                    } else {
                        b.append((char) Integer.parseInt(s.substring(i+2,s.indexOf(';',i+2))));
                    }
                } else if (s.charAt(i+1)=='l' && s.charAt(i+2)=='t' && s.charAt(i+3)==';') {
                    b.append('<');
                } else if (s.charAt(i+1)=='g' && s.charAt(i+2)=='t' && s.charAt(i+3)==';') {
                    b.append('>');                                
                } else if (s.charAt(i+1)=='a' && s.charAt(i+2)=='m' && s.charAt(i+3)=='p') {
                    b.append('&');
                }
                // Jumps to the ';' so that the whole reference is consumed. A named entity that is
                // not recognised produces no output.
                i=s.indexOf(';',i);
            }
            else {
                b.append(s.charAt(i));
            }
        }
        return new PDFString(b.toString(),TextEncoding.UCS);
    }

    /**
     * The subtype is the element name with its first letter upper-cased, corrected for camel-case
     * names; for example, "strikeout" becomes "StrikeOut". page and rect are parsed
     * unconditionally, so an element that lacks either attribute ends in a runtime exception.
     */
    void setAnnotAttributes(PDFDictionary annot, String qName, Attributes attr) {
        annot.makeReferenceable();
        String subtype=Character.toUpperCase(qName.charAt(0))+qName.substring(1);
        if (subtype.equals("Freetext")) subtype="FreeText";
        if (subtype.equals("Strikeout")) subtype="StrikeOut";
        if (subtype.equals("Fileattachment")) subtype="FileAttachment";
        if (subtype.equals("Printermark")) subtype="PrinterMark";
        if (subtype.equals("Trapnet")) subtype="TrapNet";
        annot.put("Subtype",new PDFName(subtype));
        annot.put("Page", new PDFNumber(Integer.parseInt(attr.getValue("page"))));
        annot.put("Rect", parseNumbers(attr.getValue("rect")));

        if(attr.getValue("title")!=null)
            annot.put("T", parseTextString(attr.getValue("title")));
        if(attr.getValue("opacity")!=null)
            annot.put("CA", new PDFNumber(Float.parseFloat(attr.getValue("opacity"))));
        if(attr.getValue("open")!=null)
            annot.put("Open", attr.getValue("open").equals("yes") ? PDFBoolean.TRUE : PDFBoolean.FALSE);
        if(attr.getValue("coords")!=null)
            annot.put("QuadPoints",parseNumbers(attr.getValue("coords")));
        if(attr.getValue("name")!=null)
            annot.put("NM", parseTextString(attr.getValue("name")));
        if(attr.getValue("flags")!=null)
            annot.put("F", parseFlags(attr.getValue("flags")));
        if(attr.getValue("date")!=null)
            annot.put("M", parseTextString(attr.getValue("date")));
        if(attr.getValue("color")!=null)
            annot.put("C", parseColor(attr.getValue("color")));
        if(attr.getValue("creationdate")!=null)
            annot.put("CreationDate", parseTextString(attr.getValue("creationdate")));
        if(attr.getValue("subject")!=null)
            annot.put("Subj", parseTextString(attr.getValue("subject")));
        if(attr.getValue("inreplyto")!=null)
            annot.put("IRT", parseTextString(attr.getValue("inreplyto")));
        if(attr.getValue("state")!=null)
            annot.put("State", parseTextString(attr.getValue("state")));
        if(attr.getValue("icon")!=null)
            annot.put("Name", new PDFName(attr.getValue("icon")));
    }

    /**
     * Tries the reader factory's default when the org.xml.sax.driver property is set, then JAXP,
     * then a Xerces class, then a Crimson class. Each failure is ignored. A SecurityException
     * while reading the property counts as the property being unset.
     */
    static XMLReader createXmlReader() throws IllegalStateException {
        XMLReader parser=null;
    	String p=null;
    	try {
    		p = System.getProperty("org.xml.sax.driver");
    	} catch(SecurityException e) {
    		// Ok: Use JAXP
    	}

    	if (p != null) {
	        try { parser = XMLReaderFactory.createXMLReader(); } catch(Throwable t) { }
        }
		if (parser==null) {
			try { parser=javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser().getXMLReader(); } catch(Throwable t) { }
        }
        if (parser==null) {
			try { parser=XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");; } catch(Throwable t) { }
		}
        if (parser==null) {
			try { parser=XMLReaderFactory.createXMLReader("org.apache.crimson.parser.XMLReaderImpl"); } catch(Throwable t) { }            
		}
		if (parser==null) {
			throw new IllegalStateException("Unable to create XMLReader object");
		}

        // Don't resolve external entities or load external DTDs, where the parser supports it
        try { parser.setFeature("http://xml.org/sax/features/external-general-entities", false); } catch(Throwable t) { }
        try { parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false); } catch(Throwable t) { }
        try { parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); } catch(Throwable t) { }
    
        return parser;
    }

    /**
     * Collects plain text from body, p, b, i and span elements into text. When layoutBox is set,
     * it also pushes a derived PDFStyle for each b, i, span and body element, adds each text run
     * to the layout with the style on top of the stack, and records the fonts used in fontList.
     */
    static class RichTextHandler extends DefaultHandler {
        private StringBuffer textBuffer;
        private String text = "";
        private LayoutBox layoutBox;
        private Stack styleStack;
        private PDFArray fontList;

        void parse(String s, LayoutBox layoutBox, PDFStyle style, PDFArray fontList) {
            try {
                parseReader(new StringReader(s),layoutBox,style,fontList);
            } catch(IOException e) {
                // Can't happen
            }
        }

        /**
         * The style stack starts with a new PDFStyle built from style. Parse errors come out as
         * IllegalArgumentException, and a wrapped RuntimeException is rethrown as it is.
         */
        void parseReader(Reader in, LayoutBox layoutBox, PDFStyle style, PDFArray fontList) throws IOException {
            this.layoutBox = layoutBox;
            this.fontList = fontList;
            styleStack = new Stack();            
            styleStack.push(new PDFStyle(style));
            try {
                XMLReader parser = XfdfParser.createXmlReader();
                parser.setContentHandler(this);
                parser.parse(new InputSource(in));
            }
            catch(SAXParseException e) {
                throw new IllegalArgumentException(e.toString());
            }
            catch(SAXException e) {
                Exception e2 = e.getException();
                if(e2!=null && e2 instanceof RuntimeException) { throw (RuntimeException)e2; }
                throw new IllegalArgumentException(e.toString());
            }
            catch(IOException e) {
            }

        }

        /**
         * body starts a new buffer. Any other start tag first flushes the pending text, while the
         * enclosing element's style is still on top.
         */
        public void startElement(String uri, String localName, String qName, Attributes attr) {
            if (qName.equals("body")) {
                textBuffer = new StringBuffer();
            } else {
                flushText(qName);
            }
            if (layoutBox!=null && (qName.equals("b") || qName.equals("i") || qName.equals("span") || qName.equals("body"))) {
                String style = attr.getValue("style");
                if (style==null) style="";
                PDFStyle oldstyle=(PDFStyle) styleStack.peek();
                PDFStyle newstyle=new PDFStyle(oldstyle);
                // "align:right" sets text-align 2 and "align:justify" sets 8; when both appear,
                // justify wins because it is applied second.
                if (style.indexOf("align:right")>=0) {
                    newstyle.setTextAlign(2);
                }
                if (style.indexOf("align:justify")>=0) {
                    newstyle.setTextAlign(8);
                }
                boolean isBold=qName.equals("b") || (style.indexOf("font-weight:bold") >= 0);
                boolean isItalic=qName.equals("i") || (style.indexOf("font-style:italic") >= 0);
                float fontsize = oldstyle.getFontSize();
                // The size is read from 10 characters after "font-size", past the colon, up to the
                // next "pt". For example, "font-size:12pt" gives 12.
                if (style.indexOf("font-size")>=0) {
                    fontsize = Float.parseFloat(style.substring(style.indexOf("font-size")+10,style.indexOf("pt",style.indexOf("font-size"))));
                }
                if (style.indexOf("color")>=0) {
                    // i points just past "color:", and i+1 skips one more character, such as '#'.
                    // For example, "color:#FF0000" yields red; hex that cannot be parsed leaves
                    // the fill colour unchanged.
                    int i=style.indexOf("color")+6;
                    try {
                        newstyle.setFillColor(new Color(Integer.parseInt(style.substring(i+1,i+7),16)));
                    } catch(NumberFormatException e) {
                    }
                }
                // Bold and italic variants are derived from the parent's font only for
                // StandardFont and StandardCJKFont; other fonts are used unchanged. Each font is
                // added to fontList once.
                PDFFont f = oldstyle.getFont();
                if (f instanceof StandardFont) {
                    if (isBold)
                        f = ((StandardFont) f).versionBold();
                    if (isItalic)
                        f = ((StandardFont) f).versionItalic();
                } else if (f instanceof StandardCJKFont) {
                    if (isBold)
                        f = ((StandardCJKFont) f).versionBold();
                    if (isItalic)
                        f = ((StandardCJKFont) f).versionItalic();
                }
                if (! fontList.contains(f)) {
                    fontList.add(f);
                }
                newstyle.setFont(f,fontsize);
                styleStack.push(newstyle);
            }
        }

        public void endElement(String uri, String localName, String qName) {
            // Pops only for text-bearing elements with layout active and not for p, which matches
            // the elements that startElement pushes a style for.
            if (flushText(qName) && layoutBox!=null && !qName.equals("p"))
                styleStack.pop();
        }

        // Strips CR/LF (and a backslash escaping one) from the pending text,
        // then adds it to the layout for text-bearing elements
        private boolean flushText(String qName) {
            // A backslash before CR or LF is removed together with that character, and bare CR or
            // LF characters are removed. Stepping i back rechecks the same index. For example,
            // "a\\\nb\r\n" becomes "ab".
            for (int i=0;i<textBuffer.length();i++) {
                if (textBuffer.charAt(i)=='\\' && i+1!=textBuffer.length() && (textBuffer.charAt(i+1)=='\r' || textBuffer.charAt(i+1)=='\n')) {
                    textBuffer.deleteCharAt(i);
                    textBuffer.deleteCharAt(i);
                    i--;
                } else if (textBuffer.charAt(i)=='\r' || textBuffer.charAt(i)=='\n') {
                        textBuffer.deleteCharAt(i);
                        i--;
                }
            }
            String string=textBuffer.toString();
            textBuffer.setLength(0);
            // Text in any of these elements is added to text, but body's own direct text is not
            // laid out, and neither are empty runs.
            if (qName.equals("body") || qName.equals("p") || qName.equals("b") || qName.equals("i") || qName.equals("span")) {
                text = text+string;
                if (!qName.equals("body") && layoutBox!=null && string.length()>0) {
                    PDFStyle style=(PDFStyle) styleStack.peek();
                    layoutBox.addText(string,style,null);
                }
                return true;
            }
            return false;
        }

        public void characters(char ch[], int start, int length) {
            textBuffer.append(ch,start,length);
        }

        String getText() {
            return text;
        }
        
    }
  
}
