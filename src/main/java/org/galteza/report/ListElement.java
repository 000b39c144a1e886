package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * An element belonging to an HtmlList.
 */
class ListElement extends AbstractBlock
{
    int sortIndex = Integer.MAX_VALUE;
    private boolean suppressed;

    public ListElement(Map attributes) throws SAXException
    {
        super(attributes);
    }
    
    void suppress()
    {
        suppressed = true;
    }
    
    /**
     * Set the height of the Node. An empty element is one line high.
     */
    public float setHeight() throws SAXException
    {
        super.setHeight();
        if (kids.size()==0)
            h = getTextStyle(0).getFontLeading()+edgeh();
        return h;
    }
    
    void draw() throws SAXException
    {
        if (debug) debugLog("in ListElement.draw()");
        // Drawing happens before registration with the parent list.
        super.draw();
        // Register with the parent list unless suppressed or holding a nested list.
        if (!suppressed) {
            if (kids.size()==0 || !(kids.get(0) instanceof HtmlList))
                ((HtmlList)getParent()).addElement(this);
        }
        if (debug) debugLog("out ListElement.draw()");
    }
}
