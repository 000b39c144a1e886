/*
 * Lets DOM code read a java.util.List as a NodeList: the length and index lookups go straight to
 * the list, and each element is cast to Node.
 */
package org.galteza.pdf2;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/* 
 * NodeList implementation backed by a List of Nodes
 */
class ListNodeList implements NodeList {
    
    final XMLProfileSupport owner;
    final List acc;
        
    ListNodeList(XMLProfileSupport owner,List acc) {
        this.owner = owner;
        this.acc = acc;
    }

    public int getLength() {
        return acc.size();
    }
    
    public Node item(int index) {
        // A non-Node element throws ClassCastException here, and an index outside 0..size-1 throws
        // from List.get.
        return (Node)acc.get(index);
    }
}
