package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Holds a macro's attributes; HeadContainer accepts it only under a macrolist.
 */
class Macro extends Node {

	public Macro(Map atts) throws SAXException {
		super(atts);
	}
	
	// A macro draws nothing itself
	public void draw() {}
	
}
