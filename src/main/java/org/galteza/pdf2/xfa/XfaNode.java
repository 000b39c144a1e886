package org.galteza.pdf2.xfa;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** <p>A class that represents a node in the XFA data or form.
 */
public class XfaNode {

    final int schema;
    int nodeType;
    String name;
    String alias;
    XfaNode parent, firstChild, nextSibling;
    int minCount = 1, maxCount=1;
    String text;
    String namespace;
    
    XfaNode(int schema) {
        this.schema = schema;
    }

    /** Return the internal name of this node, or <code>null</code> if this
     does not have one */
    public String getName() {
        return name;
    }

    /** Return the display name of this node - this returns the alias
     * if there is one, otherwise it returns the internal name */
    public String getDisplayName() {
        return (alias!=null) ? alias : name;
    }

    /**
     * Return the format of this node's value: the name of the first child of a
     * <code>value</code> child, or "decimal" for a <code>ui/numericEdit</code> child.
     * @return the format string, or <code>null</code> if there is none
     */
    public String getValueFormat() {
        // The first child that has children of its own and matches wins; childless children are
        // skipped.
        for(XfaNode c=firstChild;c!=null;c=c.nextSibling) {
            if (c.firstChild != null) {
                if (c.name.equals("value")) 
                    return c.firstChild.name;
                if (c.name.equals("ui") && c.firstChild.name.equals("numericEdit"))
                    return "decimal";
            }
        }
        return null;
    }

    /**
     * Return true if this node has an alias, or is a <code>traverse</code>
     * node of schema 1 or 3 (template or form).
     * @return whether this node is bound
     */
    boolean isBound() {
        if ((schema==1 || schema==3)) {
	        if ("traverse".equals(name)) return true;
        }
        return alias != null;
    }

    /**
     * Return true if this node is rendered content in the PDF document
     */
    boolean isRendered() {
        // Attributes and pageSet never count as rendered, and a bound node counts only when named
        // area or variables.
        if ((schema==1 || schema==3) && nodeType!=2 && !"pageSet".equals(name)) {
            if (isBound()) return "area".equals(name) || "variables".equals(name);
            return true;
        }
        return false;
    }
    
    /** If this node has no child nodes, return its text contents, otherwise
     * concatenate all child text nodes together and return that */
    public String getText() {
        // The concatenation is cached in text and returned as is on later calls; only children
        // with nodeType 1 or 2 contribute.
        if (text == null) {
            StringBuilder sb = new StringBuilder();
            for(XfaNode n=firstChild;n!=null;n=n.nextSibling)
                appendText(n, sb);
            text = sb.toString();
        }
        return text;
    }
    
    private static void appendText(XfaNode node, StringBuilder text) {
        switch (node.nodeType) {
        case 1:
        case 2: // attribute
            text.append(node.getText());
            break;
        }
    }

    public String getInnerXml() {
    	// Only the first XHTML body child is written, and its own body tag is included in the
    	// result.
    	for (XfaNode c=firstChild;c!=null;c=c.nextSibling)
    		if ("body".equals(c.name) && "http://www.w3.org/1999/xhtml".equals(c.namespace)) {
    	        try {
        			StringWriter writer = new StringWriter();
    				c.writeXml(writer);
    				return writer.toString();    	        	
    	        } catch (IOException e) {
    	        	// StringWriter does not throw, so the checked exception is wrapped rather than
    	        	// declared.
    	        	throw (RuntimeException)new RuntimeException().initCause(e); // Should never happen
    	        }
    		}
    	return null;
    }

    /** Set the text contents of this node */
    public void setText(String text) {
        // Setting text drops all children, attributes included. Nodes with nodeType 0 ignore the
        // call.
        if(nodeType != 0) {
            firstChild = null;
            this.text = text;
        }
    }
    
    /** Append a node */
    void appendChild(XfaNode child) {
        // Only firstChild is stored, so appending walks the sibling chain to the end.
        child.parent = this;
        if (firstChild == null) 
            firstChild = child;
        else {
            XfaNode n = firstChild;
            while (n.nextSibling != null)
                n = n.nextSibling;
            n.nextSibling = child;
        }
    }

    /** Return this node's parent node */
    public XfaNode getParent() {
        return parent;
    }
    
    /** Return the first child node, or <code>null</code> if this node has no children */
    public XfaNode getFirstChild() {
        return firstChild;
    }
    
    public XfaNode getNextSibling() {
        return nextSibling;
    }
    
    /** Return true if this represents an XML attribute */
    public boolean isAttribute() {
        return nodeType == 2;
    }
    
    /** Return a path referencing this node */
    @Override
    public String toString() {
        return getPath(null);
    }

    public String getPath(XfaNode parentOnly) {
        String name = getDisplayName();
        boolean isBound = isBound();
        XfaNode siblingNode = parent;
        // A root node is always named "xfa" for a full path; reaching parentOnly ends the path
        // with the bare name.
        if (siblingNode == null || parent == parentOnly) return (parentOnly==null) ? "xfa" : name;
        // Rendered ancestors of the same schema are skipped, so the path and the index are taken
        // from the nearest ancestor that is not.
        while (siblingNode != null && siblingNode.isRendered() && siblingNode.schema == schema) {
            siblingNode = siblingNode.parent;
        }
        int index = (nodeType == 2 || siblingNode == null) ? -1 : countSiblings(siblingNode, 0, name, isBound, new boolean[] {false});
        StringBuilder sb = new StringBuilder();
        if (siblingNode != null) {
            sb.append(siblingNode.getPath(parentOnly));
            sb.append('.');
        }
        // Unbound nodes of schema 1 or 3 are marked with '#'.
        if (schema==1 || schema==3) {
        	if (!isBound) sb.append('#');
        }
        sb.append(name);
        // Index 0 is left out, so the first "a" prints as "a" and the second as "a[1]".
        if (index > 0) {
            sb.append('[');
            sb.append(index);
            sb.append(']');
        }
        return sb.toString();
    }

    /** Return the index of this node among the earlier nodes with the same
     * name, or -1 if it has none */
    public int getIndex() {
        String name = getDisplayName();
        boolean isBound = isBound();
        XfaNode siblingNode = parent;
        while (siblingNode != null && siblingNode.isRendered() && siblingNode.schema == schema) {
            siblingNode = siblingNode.parent;
        }
        return (nodeType == 2 || siblingNode == null) ? -1 : countSiblings(siblingNode, 0, name, isBound, new boolean[] {false});
    }

    /* Count the previous nodes before this node with the same name */
    private int countSiblings(XfaNode parent, int pos, String name, boolean dataOnly, boolean[] back) {
        for(XfaNode c = parent.firstChild;c!=null && !back[0];c=c.nextSibling) {
            if (c == this) {
                back[0] = true;
            } else if (c.nodeType != 2) {
                // Bound nodes compare display names (alias first), others compare internal names.
                // Attributes are never counted.
                if (dataOnly ? name.equals(c.getDisplayName()) : name.equals(c.name)) pos++;
                if (c.isRendered()) {
                    pos = countSiblings(c, pos, name, dataOnly, back);
                }
            }
        }
        return pos;
    }

    /** Convert this node to a DOM node */
    public Node toDomNode(Document doc) {
        if (name==null || name.length()==0) {
            return doc.createTextNode(getText());
        }
        else {
            XfaNode nsNode = this;
            String namespace = this.namespace;
            // The nearest ancestor that sets a namespace supplies it for this element.
            while (namespace==null) {
                nsNode = nsNode.parent;
                namespace = nsNode.namespace;
            }
            
            Element ele = doc.createElementNS(namespace, name);
            boolean onlyattrs = true;
            XfaNode child=firstChild;
            while(child != null) {
                if (child.nodeType==2) {
                    ele.setAttribute(child.name, child.getText());
                } else {
                    ele.appendChild(child.toDomNode(doc));
                    onlyattrs = false;
                }
                child = child.nextSibling;
            }
            // Own text is added only when every child is an attribute.
            if (onlyattrs && text != null) {
                ele.appendChild(doc.createTextNode(text));
            }
            return ele;
        }
    }

    /** Convert this node to an XML string */
    public void writeXml(Writer out) throws IOException {
        if (name==null || name.length()==0) {
            writeEscaped(getText(), out);
        }
        else {
            boolean onlyattrs = true;
            out.write('<');
            out.write(name);
            if (namespace!=null) {
                out.write(" xmlns='");
                writeEscaped(namespace, out);
                out.write('\'');
            }

            // Attributes must go into the start tag, so they are written in a first pass before
            // any content.
            XfaNode child=firstChild;
            while(child != null) {
                if (child.nodeType==2) {
                    out.write(' ');
                    out.write(child.name);
                    out.write("='");
                    writeEscaped(child.getText(), out);
                    out.write('\'');
                } else {
                    onlyattrs = false;
                }
                child = child.nextSibling;
            }
            boolean writetext = false;
            if (onlyattrs && text != null) {
                onlyattrs = false; writetext = true;
            }
            // No content children and no text gives a self-closing tag.
            if (onlyattrs) {
                out.write('/');
                out.write('>');
                return;
            }

            out.write('>');
            child=firstChild;
            while(child != null) {
                if (child.nodeType!=2) {
                    child.writeXml(out);
                }
                child = child.nextSibling;
            }

            if (writetext) writeEscaped(text, out);
            out.write('<');
            out.write('/');
            out.write(name);
            out.write('>');
        }
    }

    /**
     * Output is deferred until the first character needing an escape, then the untouched prefix is
     * flushed once and the rest goes out char by char; for "a<b" this writes "a", "&lt;", "b". A
     * string with nothing to escape is written whole at the end. Single quotes are escaped because
     * writeXml quotes attribute values with them.
     */
    static void writeEscaped(String s, Writer w) throws IOException {
        boolean wrote = false;
        for(int i=0;i<s.length();i++) {
            char c = s.charAt(i);
            if (c=='&') {
                if (!wrote) { w.write(s.substring(0,i)); wrote = true; }
                w.write("&amp;"); 
            } else if (c=='<') {
                if (!wrote) { w.write(s.substring(0,i)); wrote = true; }
                w.write("&lt;"); 
            } else if (c=='>') {
                if (!wrote) { w.write(s.substring(0,i)); wrote = true; }
                w.write("&gt;"); 
            } else if (c=='\'') {
                if (!wrote) { w.write(s.substring(0,i)); wrote = true; }
                w.write("&apos;"); 
            } else if (c=='"') {
                if (!wrote) { w.write(s.substring(0,i)); wrote = true; }
                w.write("&quot;"); 
            } else if (wrote)
                w.write(c);
            
        }
        if (!wrote)
            w.write(s);
    }

}
