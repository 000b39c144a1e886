package org.galteza.util.dom;

import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Represents an Element. The main class representing XML document content. 
 * 
 * @see NDocument
 * @see NText
 */
public class NElement extends NNode {

    private final Element element;

    NElement(org.galteza.util.dom.NDocument document, Element element) {
        super(document);
        this.element = element;
    }

    Node getNode() { return element; }

    public String getName() { return element.getNodeName(); }

    public String getLocalName() { 
        String s = element.getLocalName(); 
        return s==null || s.length()==0 ? getName() : s;
    }

    public String getTextDescendents() {
        StringBuffer sb = null;
        for (Node child = element.getFirstChild(); child!=null; child = child.getNextSibling()) {
            if (child instanceof Text) {
                if (sb==null)
                    sb = new StringBuffer();
                sb.append(child.getNodeValue());
            }
        }
        return sb==null ? null : sb.toString();
    }

    /**
     * Get the value of an attribute, or <code>null</code> if the attribute
     * is not set.
     */
    public String getAttribute(String localName) {
        Attr attr = element.getAttributeNode(localName);
        return attr==null ? null : attr.getValue();
    }

    /**
     * Returns a Map of all attributes for this element.
     */
    public Map getAttributes() {
        final NamedNodeMap attributes = element.getAttributes();
        return new AbstractMap() {
            public Set entrySet() {
                return new AbstractSet() {
                    public int size() {
                        return attributes.getLength();
                    }
                    public Iterator iterator() {
                        return new Iterator() {
                            int index;
                            public Object next() {
                                final Attr attr = (Attr)attributes.item(index++);
                                return new Map.Entry() {
                                    public Object getKey() { return attr.getName(); }
                                    public Object getValue() { return attr.getValue(); }
                                    public Object setValue(Object value) { throw new UnsupportedOperationException(); }
                                };
                            }
                            public boolean hasNext() { return index < attributes.getLength(); }
                            public void remove() { throw new UnsupportedOperationException(); }
                        };
                    }
                };
            }
        };
    }

    public String getAttribute(String namespaceURI, String localName) {
        Attr attr = element.getAttributeNodeNS(namespaceURI, localName);
        return attr==null ? null : attr.getValue();
    }

    public void setAttribute(String localName, String value) {
        if (value==null)
            element.removeAttribute(localName);
        else
            element.setAttribute(localName, value);
    }

    public void setAttribute(String namespaceURI, String localName, String value) {
        if (value==null)
            element.removeAttributeNS(namespaceURI, localName);
        else
            element.setAttributeNS(namespaceURI, localName, value);
    }

    public String getURI() { return element.getNamespaceURI(); }

    public String getPrefix() { return element.getPrefix(); }

    /**
     * Returns a <code>List</code> of all children of this element. This list is not
     * immutable - you can use the usual methods <code>List</code> methods such as
     * <code>remove()</code> and <code>add()</code> etc to change the children
     * of this element, provided you add only members of <code>NNode</code>.
     */
    public List getChildren() {
        return new FilteredChildList(this, new Matcher() {
            public boolean matches(NNode node) { return true; }
        });
    }

    public List getChildren(Matcher matcher) {
        return new FilteredChildList(this, matcher);
    }

    /**
     * Behaves just like getChildren(), but only returns children of this
     * element with the matching name.
     */
    public List getElements(final String name) {
        return new FilteredChildList(this, new Matcher() {
            public boolean matches(NNode node) {
                return node instanceof NElement && ((NElement)node).getName().equals(name);
            }
        });
    }

    /**
     * Behaves just like getChildren(), but only returns children of this
     * element which are <code>NElement</code> objects.
     */
    public List getElements() {
        return new FilteredChildList(this, new Matcher() {
            public boolean matches(NNode node) {
                return node instanceof NElement;
            }
        });
    }

    /**
     * Return a List of all descendent elements of this element with a 
     * given name.
     */
    public List getDescendentElements(final String name) {
        final NodeList kids = element.getElementsByTagName(name);
        return new AbstractList() {
            public int size() { return kids.getLength(); }
            public Object get(int i) { return document.wrapNode(kids.item(i)); }
        };
    }

    /**
     * Return the number of child nodes of the underlying element.
     */
    public int size() {
        return element.getChildNodes().getLength();
    }

    /**
     * Returns the ith child of this element as an NElement (ie the same as
     * <code>(NElement)getChildren().get(i)</code>).
     */
    public NElement getElement(int i) {
        return (NElement)getChildren().get(i);
    }

    /**
     * Returns the ith NText child of this element (ie the same as
     * <code>(NText)getChildren().get(i)</code>).
     */
    public NText getText(int i) {
        return (NText)getChildren().get(i);
    }

    /**
     * Returns -1 if this element doesn't have a parent, or 0 or greater
     * representing the position of this element among its parent's child nodes.
     */
    public int getIndex() {
        Node parent = element.getParentNode();
        if (parent!=null) {
            NodeList kids = parent.getChildNodes();
            for(int i=0;i<kids.getLength();i++) {
                if (kids.item(i)==element)
                    return i;
            }
        }
        return -1;
    }

    /**
     * Get the first Element child
     */
    public NElement getFirstElement() {
        Node node = element.getFirstChild();
        while (node!=null && !(node instanceof Element))
            node = node.getNextSibling();
        return (NElement)(node==null ? null : document.wrapNode(node));
    }
    
    /**
     * Get the last Element child
     */
    public NElement getLastElement() {
        Node node = element.getLastChild();
        while (node!=null && !(node instanceof Element))
            node = node.getPreviousSibling();
        return (NElement)(node==null ? null : document.wrapNode(node));
    }
    
    /**
     * Return the underlying W3C Element.
     */
    public Element getWrapped() {
        return element;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<");
        if (getPrefix()!=null)
            sb.append(getPrefix()+":");
        sb.append(getLocalName());
        NamedNodeMap map = element.getAttributes();
        if (map.getLength()>0) {
            for (int i=0;i<map.getLength();i++) {
                Attr attr = (Attr)map.item(i);
                sb.append(" ");
                if (attr.getPrefix()!=null)
                    sb.append(attr.getPrefix()+":");
                sb.append(attr.getPrefix()!=null ? attr.getLocalName() : attr.getNodeName());
                sb.append("=\"");
                sb.append(attr.getNodeValue());
                sb.append("\"");
            }
        }
        sb.append(">");
        return sb.toString();
    }

    public interface Matcher { 
        public boolean matches(NNode node);
    }

    /**
     * List view of the child nodes of an element that are accepted by a Matcher.
     */
    private static final class FilteredChildList extends AbstractList {
        private final NElement element;
        private final NodeList nodes;
        private final Matcher matcher;

        FilteredChildList(NElement element, Matcher matcher) { 
            this.element = element;
            this.nodes = element.element.getChildNodes();
            this.matcher = matcher;
        } 

        boolean accepts(NNode node) {
            return node!=null && matcher.matches(node);
        }

        public int size() {
            int i=0,j=0;
            while (i<nodes.getLength()) {
                NNode node = element.document.wrapNode(nodes.item(i));
                if (accepts(node)) 
                    j++;
                i++;
            }
            return j;
        }

        public Object get(int index) {
            int accepted = index;
            if (index<0) {
                throw new ArrayIndexOutOfBoundsException(index);
            }
            int i=0;
            while (i<nodes.getLength()) {
                Node nodei = nodes.item(i);
                NNode node = element.document.wrapNode(nodei);
                if (accepts(node) && (index--)==0) { return node; }
                i++;
            }
            throw new ArrayIndexOutOfBoundsException(accepted);
        }

        public Object set(int index, Object o) {
            int i=0;
            while (i<nodes.getLength()) {
                Node nodei = nodes.item(i);
                NNode node = element.document.wrapNode(nodei);
                if (accepts(node) && (index--)==0) { 
                    element.element.replaceChild(((NNode)o).getNode(), nodei);
                    return node;
                }
                i++;
            }
            throw new ArrayIndexOutOfBoundsException();
        }

        public void add(int index, Object o) {
            int i=0;
            while (i<nodes.getLength()) {
                Node nodei = nodes.item(i);
                NNode node = element.document.wrapNode(nodei);
                if (accepts(node) && (index--)==0) {
                    element.element.insertBefore(((NNode)o).getNode(), nodei); 
                    return;
                }
                i++;
            }
            if (index==0) {
                element.element.appendChild(((NNode)o).getNode());
            } else {
                throw new ArrayIndexOutOfBoundsException();
            }
        }

        public Object remove(int index) {
            int i=0;
            while (i<nodes.getLength()) {
                Node nodei = nodes.item(i);
                NNode node = element.document.wrapNode(nodei);
                if (accepts(node) && (index--)==0) { 
                    element.element.removeChild(nodei);
                    return node;
                }
                i++;
            }
            throw new ArrayIndexOutOfBoundsException();
        }
    }
}
