package org.galteza.pdf2;

import java.util.Arrays;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

class DomAttr extends AbstractNode implements Attr {

    private ElementImpl ownerElement;
    private String namespaceUri;
    private String prefix;
    private String localName;
    private String value;
    private String type;

    /**
     * "p:a" keeps the prefix only if p is "xmlns" or registered; otherwise the attribute is
     * non-namespaced with local name "a". A leading colon is not treated as a separator.
     */
    DomAttr(String name, final String value) {
        super();
        int pos = name.indexOf(':');
        if (pos > 0) {
            String prefix = name.substring(0, pos);
            name = name.substring(pos + 1);
            String namespaceUri;
            if ("xmlns".equals(prefix)) {
                namespaceUri = "http://www.w3.org/2000/xmlns/";
            } else {
                namespaceUri = NamespaceRegistry.lookupNamespace(prefix);
            }
            if (namespaceUri != null) {
                this.namespaceUri = namespaceUri;
                this.prefix = prefix;
            }
        }
        this.localName = name;
        this.value = value;
    }

    /**
     * A null URI is stored as "". getNamespaceURI still reports null, but getLocalName then
     * returns a name, unlike attributes from the two-argument constructor.
     */
    DomAttr(String namespaceUri, final String name, final String value) {
        super();
        if (namespaceUri == null) {
            namespaceUri = "";
        }
        int pos = name.indexOf(':');
        this.namespaceUri = namespaceUri;
        this.prefix = pos < 0 ? null : name.substring(0, pos);
        this.localName = pos < 0 ? name : name.substring(pos + 1);
        // xmlns:xml is refused, and the value must match any URI already registered for the
        // prefix.
        if ("xmlns".equals(prefix)) {
            if (localName.equals("xml")) {
                throw new DOMException(DOMException.NAMESPACE_ERR, "Disallowed");
            }
            String oldNamespaceUri = NamespaceRegistry.lookupNamespace(prefix);
            if (oldNamespaceUri != null && !oldNamespaceUri.equals(value)) {
                throw new DOMException(DOMException.NAMESPACE_ERR, "Cannot redefine prefix \"" + prefix + "\"");
            }
        } else if ("null".equals(prefix)) {
            throw new IllegalArgumentException();
        }
        this.value = value;
    }

    void setOwnerElement(final ElementImpl element) {
        ownerElement = element;
    }

    /**
     * When the registry reports the declaration redundant, the attribute drops to a plain,
     * non-namespaced name.
     */
    void releaseNamespace() {
        if (namespaceUri != null) {
            NamespaceRegistry reg = ((DocumentImpl) getOwnerDocument()).getNamespace(namespaceUri, prefix);
            if (reg.isRedundant()) {
                prefix = null;
                namespaceUri = null;
            }
        }
    }

    @Override
    public short getNodeType() {
        return Node.ATTRIBUTE_NODE;
    }

    @Override
    public String getNodeName() {
        return getName();
    }

    @Override
    public String getNodeValue() {
        return getValue();
    }

    @Override
    public void setNodeValue(final String value) {
        setValue(value);
    }

    @Override
    public String getNamespaceURI() {
        return "".equals(namespaceUri) ? null : namespaceUri;
    }

    @Override
    public String getPrefix() {
        return "".equals(namespaceUri) || namespaceUri == null ? null : prefix;
    }

    @Override
    public void setPrefix(String prefix) {
        // Only namespaced attributes take a prefix. "" means no prefix, an unchanged prefix is a
        // no-op, and an owner element is required.
        if (namespaceUri == null) {
            throw new DOMException(DOMException.NAMESPACE_ERR, "Namespace not applicable");
        }
        if ("".equals(prefix))
            prefix = null;
        if (prefix == null ? this.prefix == null : prefix.equals(this.prefix))
            return;
        this.prefix = prefix;
        // Re-add the attribute so the owner element picks up the new qualified name
        ElementImpl e = ownerElement;
        e.removeAttributeNode(this);
        e.setAttributeNode(this);
    }

    /**
     * Fixing happens on read only, and the stored name stays raw. Colons become underscores, so
     * the only colon getName can return is the prefix separator.
     */
    private String getLocalNameFixed() {
        Document doc = getOwnerDocument();
        String localName = this.localName;
        if (doc != null && doc.getDomConfig().getParameter("fix-invalid-xml").equals(Boolean.TRUE)) {
            localName = fixInvalidName(localName).replace(":", "_");
        }
        return localName;
    }

    @Override
    public String getLocalName() {
        // Null for attributes built without a namespace.
        return namespaceUri == null ? null : getLocalNameFixed();
    }

    @Override
    public String getName() {
        String name = getLocalNameFixed();
        return prefix == null ? name : prefix + ":" + name;
    }

    void setLocalName(final String localName) {
        if (localName == null)
            throw new NullPointerException();
        this.localName = localName;
    }

    @Override
    public Element getOwnerElement() {
        return ownerElement;
    }

    @Override
    public Document getOwnerDocument() {
        if (ownerElement != null) {
            return ownerElement.getOwnerDocument();
        } else {
            return super.getOwnerDocument();
        }
    }

    @Override
    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    @Override
    public boolean getSpecified() {
        return true;
    }

    /**
     * As with names, the stored value stays unfixed.
     */
    @Override
    public String getValue() {
        Document doc = getOwnerDocument();
        String value = this.value;
        if (doc != null && doc.getDomConfig().getParameter("fix-invalid-xml").equals(Boolean.TRUE)) {
            value = fixInvalidValue(value);
        }
        return value;
    }

    @Override
    public boolean isId() {
        // Keyed on the local name alone, whatever the namespace.
        return localName.equals("id");
    }

    @Override
    public void setValue(final String value) {
        // A detached attribute is always writable.
        if (ownerElement != null && ownerElement.isReadOnly()) {
            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Cannot modify attributes");
        }
        this.value = value;
    }

    @Override
    public String toString() {
        return "[att: uri=" + toDebugString(namespaceUri) + " p=" + toDebugString(prefix) + " n=" + toDebugString(localName) + " v=" + toDebugString(getValue()) + "]";
    }

    /**
     * The deep flag is ignored. The clone is rebuilt through the matching constructor, so
     * namespaced clones pass the xmlns checks again, and the clone has no owner element.
     */
    @Override
    public Node cloneNode(final boolean deep) {
        DomAttr att = namespaceUri == null ? new DomAttr(this.localName, value)
                : new DomAttr(namespaceUri, prefix == null ? localName : prefix + ":" + (localName), value);
        att.setOwnerDocument((DocumentImpl) getOwnerDocument());
        return att;
    }

    /**
     * String containing one of the types in {@link #setType}
     */
    String getType() {
        // A name-specific entry in attributeTypes, looked up by getName(), wins over setType. The
        // default is "string".
        String tgtype = attributeTypes.get(getName());
        if (tgtype == null) {
            tgtype = type;
        }
        if (tgtype == null) {
            tgtype = "string";
        }
        return tgtype;
    }

    /**
    * Set the attribute type. Valid type names are:
    * <ul>
    * <li>string - a PDF String
    * <li>name - a PDF Name
    * <li>number - a PDF Number with any value
    * <li>boolean - "true" evaluates to boolean PDF true, all other values are boolean false
    * <li>int - a PDF Number with an integer value
    * <li>rect - a PDF Array of 4 Numbers
    * <li>color - a PDF Array of 3 Numbers within the range 0-1
    * <li>array string - a possibly empty PDF Array full of PDF Strings (separated by spaces)
    * <li>array name - a possibly empty PDF Array full of PDF Names (separated by spaces)
    * <li>array color - a possibly empty PDF Array full of PDF Color Arrays
    * <li>array int - a possibly empty PDF Array full of PDF Integer Numbers
    * <li>array number - a possibly empty PDF Array full of PDF Numbers
    * <li>array string|string - a possibly empty PDF Array full of PDF String, or a PDF String if none are present
    * <li>array name|name - a possibly empty PDF Array full of PDF Names, or a PDF Name if none are present
    * <li>array color|color - a possibly empty PDF Array full of PDF Colour Arrays, or a PDF Colour Array if none are present
    * <li>array int|int - a possibly empty PDF Array full of PDF Integers, or a PDF Integer if none are present
    * <li>array number|number - a possibly empty PDF Array full of PDF Numbers, or a PDF Number if none are present
    * <li>name|number - a PDF Name or a PDF Number 
    * </ul>
    * An array must have square brackets to define it. If not using a space as a separator
    * for an array of PDF Arrays or Elements, use square brackets to define the subarrays.
    * For 'name', a leading forward slash is optional and is removed.
    * Element types are not checked.
    * @param type The attribute Type
    */
    void setType(String type) {
        // Unknown type strings are ignored and the previous type is kept, while null clears it.
        // "element" is not accepted here, so it only reaches parseValueAs through attributeTypes
        // or an array element type.
        if (type == null || Arrays.asList("string", "name", "number", "boolean", "int", "rect", "color", "array string",
                "array name", "array color", "array int", "array number", "array string|string", "array name|name", "array color|color",
                "array int|int", "array number|number", "name|number").contains(type)) {
            this.type = type;
        }
    }

    PDFObject parseValue(final String value) {
        if (value == null)
            return null;
        return parseValueAs(value, getType());
    }

    /**
     * Parse and return the given value as the supplied type.
     * @param value The value
     * @param type The type
     * @return The PDFObject, or null if the value can't be parsed as that type.
     */
    private PDFObject parseValueAs(final String value, final String type) {
        if ("string".equals(type)) {
            return new PDFString(value, StringEncoding.UCS);
        } else if ("name".equals(type)) {
            // "/Foo" and "Foo" give the same name.
            if (value.length() > 0 && value.charAt(0) == '/') {
                return new PDFName(value.substring(1));
            }
            return new PDFName(value);
        } else if ("boolean".equals(type)) {
            // Only lowercase "true" is true.
            if ("true".equals(value)) {
                return PDFBoolean.TRUE;
            }
            return PDFBoolean.FALSE;
        } else if ("number".equals(type)) {
            try {
                final double n = Double.parseDouble(value);
                return n == (int) n ? PDFNumber.ofNumber(n) : PDFNumber.ofNumber(n);
            } catch (final Exception e) {
                return null;
            }
        } else if ("int".equals(type)) {
            try {
                // "1.0" and values outside the int range give null.
                return PDFNumber.valueOf(Integer.parseInt(value));
            } catch (final Exception e) {
                return null;
            }
        } else if ("color".equals(type)) {
            // A colour must be bracketed, such as "[1 0 0.5]". "[1 0 2]" is rejected, and so are
            // null entries, which become NaN and fail the check.
            final PDFArray array = (PDFArray) parseValueAs(value, "array number");
            if (array == null || array.size() != 3)
                return null;
            for (int i = 0; i < array.size(); i++) {
                final float channel = array.get(i) instanceof PDFNumber ? array.getNumber(i).floatValue() : Float.NaN;
                if (channel != channel || channel < 0 || channel > 1) {
                    return null;
                }
            }
            return array;
        } else if ("rect".equals(type)) {
            // A rect needs four numeric entries of any range; null entries are rejected.
            final PDFArray array = (PDFArray) parseValueAs(value, "array number");
            if (array == null || array.size() != 4)
                return null;
            for (int i = 0; i < array.size(); i++) {
                if (!(array.get(i) instanceof PDFNumber))
                    return null;
            }
            return array;
        } else if ("element".equals(type)) {
            // The id must resolve to an ElementImpl in this same document. Its dictionary is built
            // on first use if absent.
            final Element element = getOwnerDocument().getElementById(value);
            if (!(element instanceof ElementImpl) || element.getOwnerDocument() != getOwnerDocument())
                return null;
            ElementImpl refeli = (ElementImpl) element;
            PDFDictionary dict = refeli.getDictionary();
            if (dict == null) {
                refeli.buildDictionary((DocumentImpl) getOwnerDocument());
                dict = refeli.getDictionary();
            }
            return dict;
        } else if ("name|number".equals(type)) {
            // Number is tried first, so "12" becomes a number, never a name.
            PDFObject result = parseValueAs(value, "number");
            if (result == null) {
                result = parseValueAs(value, "name");
            }
            return result;
        } else if (type.indexOf("|") > 0) {
            final String ttype1 = type.substring(0, type.indexOf("|"));
            final String ttype2 = type.substring(type.indexOf("|") + 1);
            if (ttype1.equals("array " + ttype2)) {
                PDFObject result = !value.isEmpty() && value.charAt(0) == '[' ? parseValueAs(value, ttype1) : null;
                if (result == null) {
                    result = parseValueAs(value, ttype2);
                }
                return result;
            }
            return null;
        }
        // Which leaves only starts-with-"array " types
        if (!(type.startsWith("array "))) {
            return null;
        }
        // Array values must be wrapped in square brackets.
        if (value.isEmpty() || value.charAt(0) != '[') {
            return null;
        }
        if (value.charAt(value.length() - 1) != ']') {
            return null;
        }
        // The outer brackets are stripped; "array int" gives a type2 of "int".
        final String v2 = value.substring(1, value.length() - 1);
        final String type2 = type.substring(6);
        final PDFArray array = new PDFArray(3);
        // "[[]]" yields an empty array.
        if (v2.equals("[]"))
            return array;

        // Subarray types are split at the top bracket level, and each balanced "[...]" group is
        // parsed as type2. Only bare null tokens may appear between groups; any other non-space
        // character fails the whole value.
        if (type2.equals("color") || type2.equals("rect") || type2.startsWith("array ")) {

            // Parse v2 as a collection of subarrays

            int start = 0;
            // Tracks bracket depth, so start moves only at an outermost '['.
            int bracketcount = 0;
            for (int i = 0; i < v2.length(); i++) {
                final char thisChar = v2.charAt(i);
                if (thisChar == '[') {
                    if (bracketcount == 0) {
                        start = i;
                    }
                    bracketcount++;
                } else if (thisChar == ']') {
                    bracketcount--;
                    if (bracketcount == 0) {
                        final PDFObject o = parseValueAs(v2.substring(start, i + 1), type2);
                        if (o == null)
                            return null;
                        array.add(o);
                    }
                } else if (bracketcount == 0 && thisChar != ' ') {
                    final String substring = v2.substring(i);
                    if (substring.equals("null") || substring.startsWith("null]") || substring.startsWith("null ")
                            || substring.startsWith("null[")) {
                        // A literal null entry instead of a subarray
                        array.add(PDFObject.NULL);
                        i += 3;
                    } else
                        return null;
                }
            }

        } else {

            // Parse v2 as a collection of whatever-this-array-should-contain

            final StringBuilder sb = new StringBuilder(); // the 'token' sans delimiters
            // The loop runs one step past the end, with ch set to -1, so the last token is flushed
            // without a trailing space. A backslash escapes the next character, so for "array
            // string" the value "[a\ b c]" gives "a b" and "c". A backslash at the very end is
            // kept as a literal character.
            for (int pos = 0; pos <= v2.length(); pos++) {
                final int ch = pos == v2.length() ? -1 : v2.charAt(pos);
                if (ch == '\\' && pos + 1 < v2.length()) {
                    sb.append(v2.charAt(++pos));
                } else if ((ch == ' ' || ch < 0)) {
                    if (sb.length() > 0) {
                        final String s = sb.toString();
                        PDFObject ao;
                        // A bare "null" token becomes PDFObject.NULL, except in string and name
                        // arrays, where it is kept as the text "null".
                        if (s.equals("null") && !type2.equals("string") && !type2.equals("name"))
                            ao = PDFObject.NULL;
                        else
                            ao = parseValueAs(sb.toString(), type2);
                        // In element arrays an id that does not resolve is dropped silently. For
                        // every other element type, one bad token makes the whole array null.
                        if (ao != null) {
                            array.add(ao);
                        } else if (!type2.equals("element"))
                            return null;
                        sb.setLength(0);
                    }
                } else {
                    sb.append(v2.charAt(pos));
                }
            }

        }
        return array;
    }

}
