/*
 * Turns a graph's XML markup into content for the report being built, and writes it to a SAX
 * handler as an element. The PDF path draws the graph with this class as the embedder. That gives
 * a PDFCanvas, which is registered with the Document under a generated id. A div is then emitted
 * that names that id as its background-pdf and carries the graph's width and height. The PNG path
 * encodes the rendered bytes as the src of an img element instead. convert() builds the canvas,
 * wiring the graph's page font resources to the caller's fonts map.
 */
package org.galteza.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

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

    static void embedGraph(DefaultHandler dh, String output, String mimetype, Map images, Map fonts, Document doc) throws SAXException {
        try {
            EmbeddedXMLGraph graph = new EmbeddedXMLGraph();
            InputSource gsource = new InputSource(new StringReader(output));
            gsource.setSystemId(mimetype);
            graph.parse(gsource);
            // The PNG path turns each image map value from a string into a URL before rendering.
            if ("png".equalsIgnoreCase(null)) {
                for (Map.Entry entry : (Set<Map.Entry>) images.entrySet()) {
                    try {
                        // Values that can't be parsed as a URL stay as they were, because the
                        // exception is ignored.
                        entry.setValue(new URL((String) entry.getValue()));
                    } catch (Exception e) {
                    }
                }
                StringWriter sw = new StringWriter();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                graph.doEmbed(new PNGEmbedder(), null, null, images, new HashMap(), sw, baos);
                byte[] data = baos.toByteArray();
                // The PNG bytes become the img src value through DataStreamHandler, so the image
                // is carried inline instead of as a separate file.
                String src = DataStreamHandler.encode(data, "image/png");
                AttributesImpl atts = new AttributesImpl();
                atts.addAttribute("", "src", "", "CDATA", src);
                dh.startElement("", "img", "", atts);
                dh.endElement("", "img", "");
            } else {
                StringWriter sw = new StringWriter();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GraphFilterEmbedder embedder = new GraphFilterEmbedder(fonts);
                graph.doEmbed(embedder, null, null, images, null, sw, baos);
                // The canvas only exists if doEmbed led to convert() on this embedder; otherwise
                // getCanvas() returns null.
                PDFCanvas canvas = embedder.getCanvas();
                // Pre-increment makes the first id "pdfcanvas:1", then "pdfcanvas:2", and so on;
                // the static counter is shared by every call.
                String id = "pdfcanvas:" + (++canvasCount);
                doc.addCanvas(id, canvas);
                AttributesImpl atts = new AttributesImpl();
                atts.addAttribute("", "background-pdf", "", "CDATA", id);
                atts.addAttribute("", "width", "", "CDATA", Integer.toString(graph.getWidth()));
                atts.addAttribute("", "height", "", "CDATA", Integer.toString(graph.getHeight()));
                dh.startElement("", "div", "", atts);
                dh.endElement("", "div", "");
            }
        } catch (IOException e) {
            // I/O failures are wrapped so callers inside a SAX handler only need to deal with
            // SAXException.
            throw new SAXException(e);
        }
    }

    /**
     * Counter behind the canvas ids; it is never reset.
     */
    private static int canvasCount;

    private PDFCanvas canvas;

    /**
     * Looked up by the values of the graph's page font map in convert(); entries that are not
     * PDFFont are skipped.
     */
    private Map fonts;

    GraphFilterEmbedder(Map fonts) {
        this.fonts = fonts;
    }

    public String getMIMEType() {
        return "application/pdf";
    }

    public void convert() throws IOException {
        // The canvas is recreated on every convert(), so getCanvas() returns the most recent
        // drawing.
        canvas = new PDFCanvas(getWidth(), getHeight());
        PDFOutput pdf = new PDFOutput(canvas);
        Map fontmap = getPageResources();
        if (fontmap != null) {
            // Each key is the font name used inside the graph, and each value is the key into the
            // fonts map. A resource whose value maps to nothing, or to a non-PDFFont, is left
            // unset.
            for (Map.Entry entry : (Set<Map.Entry>) fontmap.entrySet()) {
                String name = (String) entry.getKey();
                Object ref = fonts.get(entry.getValue());
                if (ref instanceof PDFFont) {
                    pdf.setFont(name, (PDFFont) ref);
                }
            }
        }
        getGraph().draw(pdf);
        // Any foreign XML found with the graph is attached to the canvas as its XMP metadata.
        String xmp = getForeignXML();
        if (xmp != null) {
            canvas.setMetaData(xmp);
        }
    }

    PDFCanvas getCanvas() {
        return canvas;
    }

}
