/*
 * Keeps only the child elements allowed in a head, bookmarklist or macrolist container and drops
 * any other with a warning. A head takes meta, style, script, macrolist and bookmarklist kids, a
 * bookmarklist takes bookmark, a macrolist takes macro, and any other tag accepts nothing.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

class HeadContainer extends Node {
	
    public HeadContainer(Map atts) throws SAXException {
    	super(atts);
    }

    public void addKid(Node node) throws SAXException {
    	String tag = node.getTag();
    	boolean accept;
    	if (getTag().equals("head"))
    		accept = tag.equals("meta") || tag.equals("style") || tag.equals("script") || tag.equals("macrolist") || tag.equals("bookmarklist");
    	else if (getTag().equals("bookmarklist"))
    		accept = tag.equals("bookmark");
    	else if (getTag().equals("macrolist"))
    		accept = tag.equals("macro");
    	else
    		accept = false;
    	if (accept) {
    		super.addKid(node);
    	} else {
    		document.warning("<"+getTag()+"> kid is <"+tag+">: ignoring");
    	}
    }
}
