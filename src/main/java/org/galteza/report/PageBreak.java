/*
 * Marks a page break in the flow as a block whose sizes, margins, padding and borders are all
 * zero. It refuses kids with a warning, draws nothing and only stores XMP metadata.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

class PageBreak extends AbstractBlock {

    String xmp;
    
    public PageBreak(Map params) throws SAXException {
        super(params);
        br = bl = bb = bt = h = w = pr = pl = pb = pt = mr = ml = mb = mt = 0f;
    }

    @Override
    public void addKid(Node n) throws SAXException {
        document.warning("<"+getTag()+"> tag can't have kids: ignoring " + n);
    }

    @Override
    public void draw() {}

    @Override
    public float setWidth(float w) { return 0f; }
    
    @Override
    public float setHeight() { return 0f; }

    @Override
    public void setXMP(String xmp) {
        this.xmp = xmp;
    }
}
