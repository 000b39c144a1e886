package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * A graph data node, which can have no children.
 */
class GraphData extends Node {
    public GraphData(Map atts) throws SAXException {
        super(atts);
    }

    /**
     * Rejects every child with an InternalError.
     */
    public void addKid(Node n) {
        throw new InternalError("<"+getTag()+"> can have no children");
    }

}
