package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * A graph data element, which can have no children.
 */
class GraphData extends Node {

    public GraphData(Map atts) throws SAXException {
        super(atts);
    }

    /**
     * A graph data element can't have children, so adding one throws instead of warning.
     */
    public void addKid(Node node) {
        throw new InternalError("<" + getTag() + "> can have no children");
    }

}
