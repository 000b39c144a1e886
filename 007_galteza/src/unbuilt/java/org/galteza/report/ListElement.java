/*
 * A list item block that is given one line of font leading plus its edges when it has no kids.
 * After drawing itself, it asks its parent HtmlList to draw its marker.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

class ListElement extends AbstractBlock {
	int order = Integer.MAX_VALUE;
	private boolean handled;

	public ListElement(Map atts) throws SAXException {
		super(atts);
	}
	
	void markHandled() {
		this.handled = true;
	}
	
	public float setHeight() throws SAXException {
		super.setHeight();
		if (kids.size()==0) 
			h = getTextStyle(0).getFontLeading() + edgeh();
		return h;
	}

	void draw() throws SAXException {
		if (debug) debugLog("in ListElement.draw()");
		super.draw();
		// No marker is drawn once markHandled was called or when the first kid is a nested list.
		// The parent must be an HtmlList for the cast to work.
		if (!handled && (kids.size()==0 || !(kids.get(0) instanceof HtmlList))) {
			((HtmlList)getParent()).drawMarker(this);
		}
		if (debug) debugLog("out ListElement.draw()");
	}

}
