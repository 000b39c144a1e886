/*
 * Serialises XML to an Appendable as a stream of start tags, attributes, text, comments and end
 * tags. It keeps a stack of element scopes that record each open element's name and its namespace
 * prefix bindings. A start tag is left open after writeStartElement so that attributes can follow.
 * The next text, comment, newline, child or end call closes it, and an end call on a still-open
 * tag emits "/>" instead. Prefixes registered with setPrefix belong to the current scope and are
 * found by walking up parent scopes. Names are checked as NCNames, values are escaped, and
 * optional indentation follows depth and the needsNewline flag.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galteza.util.Unicode;

class XmlWriter {

    /**
     * One open element, or the document root, together with the prefix bindings made while it was
     * current; parent links form the chain that prefix lookups walk.
     */
    private static class ElementScope {
        private final ElementScope parent;
        private final String localName; 
        private final String prefix; 
        private final String namespaceUri;
        /**
         * prefixes maps namespace URI to prefix, and namespaces maps prefix to URI.
         */
        private final Map<String,String> prefixes; 
        private final Map<String,String> namespaces;
        private int state; // -1 = document, 0 = start tag open, 1 = start tag closed

        ElementScope(ElementScope parent, String prefix, String localName, String namespaceUri) {
            this.parent = parent;
            this.prefix=prefix;
            this.localName = localName;
            this.namespaceUri = namespaceUri;
            this.prefixes = new HashMap<String,String>();
            this.namespaces = new HashMap<String,String>();
        }
        
        /**
         * Returns the prefix from the nearest scope, starting here, that binds the URI, so an
         * inner binding hides an outer one; gives null when no scope up to the root binds it.
         */
        String lookupPrefix(String namespaceUri) {
            ElementScope scope = this;
            do {
                String prefix;
                if ((prefix=scope.prefixes.get(namespaceUri))!=null)
                    return prefix;
                scope = scope.parent;
            } while (scope!=null);
            return null;
        }
    }
    
    private final Appendable output;
    /**
     * Scopes of open elements in order of opening; the last entry is the innermost, and the root
     * scope is never in the list.
     */
    private final List<ElementScope> elements = new ArrayList<ElementScope>();
    private ElementScope current;
    /**
     * True after a start tag, end tag or comment and false after text, so markup starts a fresh
     * indented line but an end tag right after text stays on the same line, as in "<a>x</a>".
     */
    private boolean needsNewline;
    private int depth;
    /**
     * Spaces per nesting level; zero turns indentation off.
     */
    private int indent;

    /**
     * The root scope has state -1, so writeAttribute is refused before the first start tag, and
     * prefixes set now are visible to every element.
     */
    XmlWriter(Appendable out, int indent) {
        this.output = out;
        this.current = new ElementScope(null, null, null, null);
        this.current.state = -1;
        this.indent = indent;
    }
    
    /**
     * Only checks that every element has been ended; the Appendable is neither flushed nor closed
     * here.
     */
    public void close() throws IOException {
        if (elements.size()>0)
            throw new IllegalStateException("Unclosed elements");
    }
    
    /**
     * Records a binding but writes nothing, so the matching xmlns attribute must be written
     * separately. Rebinding a prefix to the same URI is accepted, and another URI throws. Called
     * right after writeStartElement, the binding lasts until that element ends; called before it,
     * the binding sits in the enclosing scope.
     */
    public void setPrefix(String prefix, String namespaceUri) throws IOException {
        String old = current.namespaces.put(prefix,namespaceUri);
        if (old!=null && !old.equals(namespaceUri))
            throw new IllegalArgumentException("Already set prefix to "+old);
        current.prefixes.put(namespaceUri,prefix);
    }
    
    public void writeAttribute(String localName, String value) throws IOException {
        writeAttribute(null,null,localName,value);
    }

    /**
     * Uses the prefix from the nearest binding; an unbound URI gives IllegalArgumentException.
     */
    public void writeAttribute(String namespaceUri, String localName, String value) throws IOException {
        String prefix = current.lookupPrefix(namespaceUri);
        if (prefix==null)
            throw new IllegalArgumentException("No prefix for "+namespaceUri);
        writeAttribute(prefix, namespaceUri, localName, value);
    }
    
    /**
     * Allowed only while the start tag is still open. With the xmlns namespace and an empty local
     * name only the prefix is written, so prefix "xmlns" gives xmlns="...", while local name "p"
     * gives xmlns:p="...".
     */
    public void writeAttribute(String prefix, String namespaceUri, String localName, String value) throws IOException {
        if (current.state!=0) 
            throw new IOException("Can't writeAttribute without an immediately preceding writeStartElement");
        writeChar(' ');
        if (namespaceUri==null && prefix==null)
            writeName(localName);
        else if (localName.length()==0 && "http://www.w3.org/2000/xmlns/".equals(namespaceUri))
            writeName(prefix);
        else {
            writeName(prefix);
            writeChar(':');
            writeName(localName);
        }
        writeChar('=');
        writeChar('"');
        writeEscaped(value,true);
        writeChar('"');
    }

    /**
     * Writes a bare newline without indentation and without changing needsNewline.
     */
    public void writeNewline() throws IOException {
        closeStartTag();
        writeChar('\n');
    }

    /**
     * The comment markers pass through writeEscaped unchanged because they hold only plain ASCII,
     * while the text is escaped as element content.
     */
    public void writeComment(CharSequence text) throws IOException {
        closeStartTag();
        writeIndent();
        writeChar('<');
        writeEscaped("!-- ",false);
        writeEscaped(text,false);
        writeEscaped(" --",false);
        writeChar('>');
        needsNewline=true;
    }

    /**
     * Empty text writes nothing, so it neither closes an open start tag nor clears needsNewline.
     */
    public void writeCharacters(CharSequence text) throws IOException {
        if (text.length()>0) {
            closeStartTag();
            writeEscaped(text,false);
            needsNewline=false;
        }
    }

    /**
     * With no open element the list removal throws. Depth is lowered before writing so that the
     * end tag lines up with its start tag.
     */
    public void writeEndElement() throws IOException {
        --depth;
        current=elements.remove(elements.size()-1);
        // State 0 means nothing followed the start tag, so it becomes self-closing, as in "<a/>".
        if (current.state == 0) {
            // tag is empty
            writeChar('/');
            writeChar('>');
            current.state=1;
        } else {
            writeIndent();
            writeChar('<');
            writeChar('/');
            // An empty prefix means an unprefixed name.
            if (current.prefix.length()>0) {
                writeName(current.prefix);
                writeChar(':');
            }
            writeName(current.localName);
            writeChar('>');
        }
        current = current.parent;
        needsNewline = true;
    }
    
    /**
     * An unbound URI gives IOException here, unlike the IllegalArgumentException from
     * writeAttribute.
     */
    public void writeStartElement(String namespaceUri, String name) throws IOException {
        String prefix = current.lookupPrefix(namespaceUri);
        if (prefix==null)
            throw new IOException("No prefix for "+namespaceUri);
        writeStartElement(prefix, name, namespaceUri);
    }
    
    private void writeIndent() throws IOException {
        // With indent 2 at depth 3, this writes a newline and six spaces.
        if (indent>0 && needsNewline) {
            writeChar('\n');
            for (int i=0;i<depth*indent;i++)
                writeChar(' ');
            needsNewline = false;
        }
    }

    // Finishes a start tag that is still open for attributes
    private void closeStartTag() throws IOException {
        if (current.state==0) {
            writeChar('>');
            current.state=1;
        }
    }
    
    /**
     * Closes any open parent tag and indents at the parent's depth, then pushes the new scope in
     * state 0 so that attributes may follow. The prefix must not be null.
     */
    public void writeStartElement(String prefix, String name, String namespaceUri) throws IOException {
        closeStartTag();
        writeIndent();
        ++depth;
        elements.add(current = new ElementScope(current, prefix, name, namespaceUri));
        writeChar('<');
        if (current.prefix.length()>0) {
            writeName(prefix);
            writeChar(':');
        }
        writeName(name);
        needsNewline = true;
    }

    private void writeChar(char c) throws IOException {
        output.append(c);
    }

    /**
     * Validates the name as an NCName, then appends the original string. A high surrogate followed
     * by another char is passed as a pair to Unicode.fromUTF16 and checked as one character, while
     * a lone high surrogate at the end fails. Because ':' is not a name character, prefix and
     * local name must be passed separately.
     */
    private void writeName(String name) throws IOException {
        if (name.length()==0)
            throw new IOException("Zero length NCName");
        for (int i=0,ct=name.length();i<ct;i++) {
            boolean isFirst = i==0;
            int ch = name.charAt(i);
            if (ch>=0xd800 && ch<=0xdbff && i+1<ct)
                ch = Unicode.fromUTF16(ch, name.charAt(++i));
            if (!isNameChar(ch, isFirst))
                throw new IOException("Invalid NCName \""+name+"\"");
        }
        output.append(name);
    }

    private void writeEscaped(CharSequence value, boolean attribute) throws IOException {
        int i, length;
        length=value.length();
        for (i=0;i<length;i++) {
            int ch = value.charAt(i);
            if (ch>=0xd800 && ch<=0xdbff && i+1<length) 
                ch = Unicode.fromUTF16(ch, value.charAt(++i));
            // Unpaired surrogates, 0xFFFE, 0xFFFF and NUL are dropped silently rather than written
            // as references.
            if ((ch>=0xd800 && ch<=0xdfff)
                    || ch == 0xfffe || ch == 0xffff || ch == 0x0) {
                // Invalid Unicode, skipped
                continue;
            }
            // A newline inside an attribute value takes the else branch and becomes "&#xa;", so it
            // survives attribute-value normalisation.
            if ((ch >= 0x20 && ch < 0x80) || (ch == 0x0a && !attribute)) {
                // An apostrophe or quote outside an attribute falls through to default and stays
                // literal, while inside an attribute a"b becomes a&quot;b.
                switch(ch) {
                    case 0x26 : output.append("&amp;"); break;
                    case 0x3c : output.append("&lt;"); break;
                    case 0x3e : output.append("&gt;"); break;
                    case 0x27 : if (attribute) { output.append("&apos;"); break; }
                    case 0x22 : if (attribute) { output.append("&quot;"); break; }
                    default:
                        output.append((char)ch);
                }
            } else {
                // Letters, marks, numbers, spaces, punctuation and symbols are written as they
                // are. 0x80 to 0x9F are control characters and become references, so 0x85 is
                // written as "&#x85;", while non-breaking space 0xA0 is written raw.
                switch(Character.getType(ch)) {
                    case Character.UPPERCASE_LETTER:
                    case Character.LOWERCASE_LETTER:
                    case Character.TITLECASE_LETTER:
                    case Character.MODIFIER_LETTER:
                    case Character.OTHER_LETTER:
                    case Character.NON_SPACING_MARK:
                    case Character.ENCLOSING_MARK:
                    case Character.COMBINING_SPACING_MARK:
                    case Character.DECIMAL_DIGIT_NUMBER:
                    case Character.LETTER_NUMBER:
                    case Character.OTHER_NUMBER:
                    case Character.SPACE_SEPARATOR:
                    case Character.DASH_PUNCTUATION:
                    case Character.START_PUNCTUATION:
                    case Character.END_PUNCTUATION:
                    case Character.CONNECTOR_PUNCTUATION:
                    case Character.OTHER_PUNCTUATION:
                    case Character.MATH_SYMBOL:
                    case Character.CURRENCY_SYMBOL:
                    case Character.MODIFIER_SYMBOL:
                    case Character.OTHER_SYMBOL:
                    case Character.INITIAL_QUOTE_PUNCTUATION:
                    case Character.FINAL_QUOTE_PUNCTUATION:
                        // The toUTF16 result is read as two chars, with the upper 16 bits written
                        // first and the lower 16 bits second.
                        if (ch>=0x10000) {
                            ch = Unicode.toUTF16(ch);
                            output.append((char)(ch>>16));
                        }
                        output.append((char)ch);
                        break;
                    // Control characters and anything else unlisted become hex references, so a
                    // tab is written as "&#x9;".
                    default:
                        output.append("&#x");
                        output.append(Integer.toHexString(ch));
                        output.append(';');
                        break;
                }
            }
        }
    }
    
    /**
     * Return true if the character is a valid NCName character
     * @param ch the character code point, which may be above 0xFFFF
     */
    static boolean isNameChar(int ch, boolean isFirst) {
        // These ranges are allowed anywhere in a name. ':' and digits are absent, so "1a" and
        // "a:b" both fail.
        if ((ch>=0x0041 && ch<=0x005A)
                || ch == 0x005F
                || (ch>=0x0061 && ch<=0x007A)
                || (ch>=0x00C0 && ch<=0x00D6)
                || (ch>=0x00D8 && ch<=0x00F6)
                || (ch>=0x00F8 && ch<=0x02FF)
                || (ch>=0x0370 && ch<=0x037D)
                || (ch>=0x037F && ch<=0x1FFF)
                || (ch>=0x200C && ch<=0x200D)
                || (ch>=0x2070 && ch<=0x218F)
                || (ch>=0x2C00 && ch<=0x2FEF)
                || (ch>=0x3001 && ch<=0xD7FF)
                || (ch>=0xF900 && ch<=0xFDCF)
                || (ch>=0xFDF0 && ch<=0xFFFD)
                || (ch>=0x10000 && ch<=0xEFFFF))
            return true;
        // Hyphen, full stop, digits, middle dot and the combining ranges are allowed only after
        // the first character, so "a-1" passes while "-a" fails.
        if (!isFirst) {
            if ((ch==0x002D
                    || ch == 0x002E
                    || (ch>=0x0030 && ch<=0x0039)
                    || ch == 0x00B7
                    || (ch>=0x0300 && ch<=0x036F)
                    || (ch>=0x203F && ch<=0x2040)))
                return true;
        }
        return false;
    }
    
}
