/*
 * Recognises graph markup by its namespace, checks whether the graph library can be loaded, and
 * hands embedding to GraphFilterEmbedder.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Support for embedded graphs, which requires the org.galteza.graph2
 * classes in the classpath.
 */
class GraphFilter {
	static boolean isGraphNamespace(String uri) {
		return uri.equals("http://bfo.co.uk/ns/graph?version=2") || uri.equals("http://big.galteza.org/products/graph/2.0");
	}
	
	static boolean isGraphAvailable() {
		try {
			// Catching Throwable also turns linkage errors into false, not just a missing class.
			Class.forName("org.galteza.graph2.Graph");
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	static void embedGraph(DefaultHandler h, String data, String systemId, Map imgmap, Map fontmap, Document doc) throws SAXException {
		GraphFilterEmbedder.embedInto(h, data, systemId, imgmap, fontmap, doc);
	}

}
