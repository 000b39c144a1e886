/*
 * Shows a java.util.List as a DOM NodeList; item casts each element to Node, and an out-of-range
 * index throws from List.get instead of returning null.
 */
package org.galteza.pdf2;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ListNodeList implements NodeList {
    final DomProfileHelper owner;
    final java.util.List acc;
    ListNodeList(DomProfileHelper owner, java.util.List acc) {
        this.owner = owner;
        this.acc = acc;
    }
    public int getLength() {
        return acc.size();
    }
    public Node item(int index) {
        return (Node)acc.get(index);
    }
}
