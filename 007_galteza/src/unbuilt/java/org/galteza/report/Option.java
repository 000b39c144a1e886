/*
 * Collects the text of an element that takes no child elements. Any kid is dropped with a warning,
 * and text chunks are appended in the order they arrive.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

class Option extends Node {
	private String content = "";

	public Option(Map atts) throws SAXException {
		super(atts);
	}
	
	public void addKid(Node node) throws SAXException {
		document.warning("<"+getTag()+"> kid is <"+node.getTag()+">: ignoring");
	}
	
	public void addContent(String s) {
		content = (content==null) ? s : content+s;
	}
	
	public String getContent() {
		return content;
	}
}
