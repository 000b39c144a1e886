package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * A Node that draws nothing. Unusually for a Node, it has
 * all its dimensions forced to zero.
 */
class PageBreak extends AbstractBlock {
  String xmpData;
    public PageBreak(Map attribs) throws SAXException {
        super(attribs);
        // Every dimension is zero, so the node takes no space in layout.
        w = h = br = bl = bb = bt = pr = pl = pb = pt = mr = ml = mb = mt = 0f;
    }
    public void addKid(Node kid) throws SAXException {
      // Kids are discarded with a warning.
      document.warning("<" + getTag() + "> tag can't have kids: ignoring " + kid);
    }
    public void draw() { }
    public float setWidth(float w) { /* Width is always 0 */ return 0f; }
    public float setHeight() { /* Height is always 0f too */ return 0f; }
    public void setXMP(String data) {
      // The data is only stored here and is not applied to any page.
      this.xmpData = data;
    }
}
