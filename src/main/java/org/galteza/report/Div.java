package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * General purpose wrapper element for nesting of other block elements.
 */
class Div extends AbstractBlock {
    public Div(Map atts) throws SAXException {
        super(atts);
    }

    /**
     * Never split: the whole block is kept together.
     */
    public AbstractBlock split(float remainingHeight) {
        return this;
    }

}
