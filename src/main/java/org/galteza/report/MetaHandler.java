package org.galteza.report;

import org.xml.sax.SAXException;

/**
 * Receives the name and content of a <samp>META</samp> tag.
 */
public interface MetaHandler {
	/**
	 * Implementations may report failure by throwing SAXException.
	 */
	public void handleMetaTag(String name, String content) throws SAXException;
}
