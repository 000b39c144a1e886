/*
 * Parses graph XML, renders it, and feeds the result back into the document's SAX handler as an
 * ordinary element. On the PDF path, convert() draws the graph onto a new PDFCanvas. The canvas is
 * then registered on the Document under a generated name, and an empty div is emitted whose
 * background-pdf names that canvas and whose size is taken from the graph.
 */
package org.galteza.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.galteza.graph2.PDFOutput;
import org.galteza.graph2.tag.EmbeddedXMLGraph;
import org.galteza.graph2.tag.Embedder;
import org.galteza.graph2.tag.PNGEmbedder;
import org.galteza.pdf2.PDFCanvas;
import org.galteza.pdf2.PDFFont;
import org.galteza.util.DataStreamHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

class GraphFilterEmbedder extends Embedder {
	private static int embedCount = 0;
	
	static void embedInto(DefaultHandler h, String data, String systemId, Map imgmap, Map fontmap, Document doc) throws SAXException {
		try {
			EmbeddedXMLGraph graph = new EmbeddedXMLGraph();
			InputSource in = new InputSource(new StringReader(data));
			// The system id lets the parser resolve relative references in the data.
			in.setSystemId(systemId);
			graph.parse(in);
			String mime = null;
			if ("png".equalsIgnoreCase(mime)) {
				// Image map values are replaced in place by URL objects, and a value that is not a
				// valid URL is left as it was.
				for (Iterator i=imgmap.entrySet().iterator();i.hasNext();) {
					Map.Entry entry = (Map.Entry)i.next();
					try {
						entry.setValue(new URL((String)entry.getValue()));
					} catch (Exception e) {
					}
				}
				StringWriter warnings = new StringWriter();
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				graph.doEmbed(new PNGEmbedder(), null, null, imgmap, new HashMap(), warnings, output);
				String datauri = DataStreamHandler.encode(output.toByteArray(), "image/png");
				AttributesImpl attr = new AttributesImpl();
				attr.addAttribute("", "src", "", "CDATA", datauri);
				h.startElement("", "img", "",attr);
				h.endElement("", "img", "");
			} else {
				StringWriter warnings = new StringWriter();
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				GraphFilterEmbedder embedder = new GraphFilterEmbedder(fontmap);
				graph.doEmbed(embedder, null, null, imgmap, null, warnings, output);
				PDFCanvas canvas = embedder.getCanvas();
				// The static counter is incremented before use, so the first name is pdfcanvas:1
				// and later calls get higher numbers.
				String pdf = "pdfcanvas:"+(++embedCount);
				doc.addCanvas(pdf, canvas);
				AttributesImpl attr = new AttributesImpl();
				attr.addAttribute("", "background-pdf", "", "CDATA", pdf);
				attr.addAttribute("", "width", "", "CDATA", Integer.toString(graph.getWidth()));
				attr.addAttribute("", "height", "", "CDATA", Integer.toString(graph.getHeight()));
				h.startElement("", "div", "", attr);
				h.endElement("", "div", "");
			}
		} catch (IOException e) {
			// I/O failures from parsing or rendering reach the SAX caller as a SAXException.
			throw new SAXException(e);
		}
	}

	private Map resources;
	private PDFCanvas canvas;

	GraphFilterEmbedder(Map resources) {
		this.resources = resources;
	}

	public String getMIMEType() {
		return "application/pdf";
	}
	
	public void convert() throws IOException {
		canvas = new PDFCanvas(getWidth(), getHeight());
		PDFOutput ctxt = new PDFOutput(canvas);
		Map map = getPageResources();
		if (map != null) {
			for (Iterator i=map.entrySet().iterator();i.hasNext();) {
				Map.Entry e = (Map.Entry)i.next();
				String name = (String)e.getKey();
				// Each page resource value is looked up in the document's font map. Only entries
				// that resolve to a PDFFont are passed to the output, under the resource name.
				Object obj = resources.get(e.getValue());
				if (obj instanceof PDFFont)
					ctxt.setFont(name, (PDFFont)obj);
			}
		}
		getGraph().draw(ctxt);
		String xml;
		if ((xml = getForeignXML()) != null) {
			canvas.setMetaData(xml);
		}
	}
	
	/**
	 * Returns null until convert() has run.
	 */
	PDFCanvas getCanvas() {
		return canvas;
	}
	
}
