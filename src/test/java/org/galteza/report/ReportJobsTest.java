package org.galteza.report;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.galteza.graph.Graph;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFParser;
import org.galteza.pdf2.PDFReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import com.sun.net.httpserver.HttpServer;

/**
 * The report jobs: XML and CSS to PDF, charts in a report, the unlicensed path, and the
 * error paths (malformed XML, a missing image). Output is checked with pdftotext and pdfimages.
 */
class ReportJobsTest {

    @TempDir
    Path dir;

    private static byte[] png(Color c) throws Exception {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 8, 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String dataURL(Color c) throws Exception {
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png(c));
    }

    private PDF parse(String xml, ErrorHandler handler) throws Exception {
        Path f = dir.resolve("report.xml");
        Files.write(f, xml.getBytes(StandardCharsets.UTF_8));
        ReportParser parser = ReportParser.getInstance(null);
        if (handler != null)
            parser.setErrorHandler(handler);
        return parser.parse(new InputSource(f.toUri().toString()));
    }

    private String pdftotext(PDF pdf) throws Exception {
        File f = dir.resolve("out.pdf").toFile();
        try (OutputStream out = new FileOutputStream(f)) {
            pdf.render(out);
        }
        Process p = new ProcessBuilder("pdftotext", "-layout", f.getPath(), "-").redirectErrorStream(true).start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), text);
        return text;
    }

    @Test
    void xmlAndCssMakeAPdf() throws Exception {
        Files.write(dir.resolve("part.xml"), "<p>Included paragraph</p>".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("part.txt"), "Included text".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("red.png"), png(Color.red));
        byte[] green = png(Color.green);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "image/png");
            ex.sendResponseHeaders(200, green.length);
            ex.getResponseBody().write(green);
            ex.close();
        });
        server.start();
        List metas = new ArrayList();
        String xml = "<pdf xmlns:xi=\"http://www.w3.org/2003/XInclude\"><head>"
            + "<meta name=\"title\" content=\"Test report\"/><meta http-equiv=\"Servlet-FileName\" content=\"r.pdf\"/>"
            + "<style>.big { font-size:20pt; color:red } td { border:1pt solid black }</style>"
            + "<macrolist><macro id=\"hdr\"><p>Header text</p></macro><macro id=\"ftr\"><p>Footer text</p></macro></macrolist>"
            + "<bookmarklist><bookmark name=\"Start\" href=\"#top\"/></bookmarklist>"
            + "</head><body header=\"hdr\" header-height=\"30\" footer=\"ftr\" footer-height=\"30\">"
            + "<h1 id=\"top\">Hello Report</h1>"
            + "<p class=\"big\">A paragraph with <b>bold</b> and <i>italic</i> text.<br/>After a break.</p>"
            + "<table><tr><td>Cell A1</td><td>Cell B1</td></tr><tr><td>Cell A2</td><td>Cell B2</td></tr></table>"
            + "<ul><li>First item</li><li>Second item</li></ul>"
            + "<img src=\"" + dataURL(Color.blue) + "\" width=\"40\" height=\"40\"/><img src=\"red.png\" width=\"40\" height=\"40\"/>"
            + "<img src=\"http://127.0.0.1:" + server.getAddress().getPort() + "/green.png\" width=\"40\" height=\"40\"/>"
            + "<ellipse width=\"80\" height=\"40\" background-color=\"yellow\"/>"
            + "<xi:include href=\"part.xml\"/><p><xi:include href=\"part.txt\" parse=\"text\"/></p>"
            + "<xi:include href=\"nothere.xml\"><xi:failsafe><p>Failsafe used</p></xi:failsafe></xi:include>"
            + "<pagebreak/><p>Second page text</p></body></pdf>";
        Path f = dir.resolve("report.xml");
        Files.write(f, xml.getBytes(StandardCharsets.UTF_8));
        ReportParser parser = ReportParser.getInstance(null);
        parser.setMetaHandler((name, content) -> metas.add(name + "=" + content));
        PDF pdf;
        try {
            pdf = parser.parse(new InputSource(f.toUri().toString()));
        } finally {
            server.stop(0);
        }

        assertEquals(2, pdf.getNumberOfPages());
        assertEquals(List.of("Servlet-FileName=r.pdf"), metas);
        assertEquals(1, pdf.getBookmarks().size());
        String text = pdftotext(pdf);
        for (String s : new String[] { "Hello Report", "bold", "After a break.", "Cell A1", "Cell B2", "First item",
                "Second item", "Header text", "Footer text", "Included paragraph", "Included text", "Failsafe used", "Second page text" })
            assertTrue(text.contains(s), s + " in " + text);
        Process p = new ProcessBuilder("pdfimages", "-list", dir.resolve("out.pdf").toString()).redirectErrorStream(true).start();
        String images = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), images);
        assertEquals(3, images.split("\n").length - 2, images);
    }

    @Test
    void longTablesSplitBetweenRows() throws Exception {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 20; i++)
            rows.append("<tr><td rowspan=\"2\">Span").append(i).append("</td><td>R").append(i).append("a</td></tr><tr><td>R").append(i).append("b</td></tr>");
        PDF pdf = parse("<pdf><body width=\"300\" height=\"300\"><table><tbody>" + rows + "</tbody></table></body></pdf>", null);
        assertTrue(pdf.getNumberOfPages() > 1);
        String text = pdftotext(pdf);
        for (int i = 0; i < 20; i++)
            assertTrue(text.contains("R" + i + "a") && text.contains("R" + i + "b"), "row " + i + " in " + text);
    }

    @Test
    void chartsInAReport() throws Exception {
        Graph.setLicenseKey("demostamp");
        PDF pdf = parse("<pdf><body><p>Sales</p>"
            + "<bargraph width=\"300\" height=\"200\"><data name=\"North\" value=\"10\" color=\"red\"/><data name=\"South\" value=\"20\"/></bargraph>"
            + "<multibargraph width=\"300\" height=\"200\"><data name=\"Q1\" name2=\"A\" value=\"5\"/><data name=\"Q2\" name2=\"B\" value=\"7\"/></multibargraph>"
            + "<floatingbargraph width=\"300\" height=\"200\"><data name=\"F1\" min-value=\"1\" mid-value=\"3\" max-value=\"6\"/></floatingbargraph>"
            + "<linegraph width=\"300\" height=\"200\"><curve name=\"c1\" type=\"spline\"><data x=\"0\" value=\"1\"/><data x=\"1\" value=\"3\"/><data x=\"2\" value=\"2\"/></curve></linegraph>"
            + "</body></pdf>", null);
        String text = pdftotext(pdf);
        for (String s : new String[] { "North", "South", "Q1", "DEMO" })
            assertTrue(text.contains(s), s + " in " + text);
    }

    private static float[] box(String bbox, String word) {
        Matcher m = Pattern.compile("xMin=\"([\\d.]+)\" yMin=\"([\\d.]+)\" xMax=\"([\\d.]+)\"[^>]*>" + word + "<").matcher(bbox);
        assertTrue(m.find(), word + " in " + bbox);
        return new float[] { Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3)) };
    }

    @Test
    void blocksAndChartsAreLaidOutInTheirBoxes() throws Exception {
        Graph.setLicenseKey("demostamp");
        PDF pdf = parse("<pdf><head><macrolist><macro id=\"bg\"><p>Back</p></macro></macrolist></head>"
            + "<body width=\"400\" height=\"600\" background-macro=\"bg\" style=\"margin:0;padding:0;border:10 solid black\">"
            + "<p>First</p><p>Second</p><div position=\"absolute\" x=\"200\" y=\"10\"><p>Abs</p></div>"
            + "<div height=\"200\"><div height=\"50%\"><p>Half</p></div><p>Down</p></div>"
            + "<bargraph width=\"300\" height=\"200\" margin-left=\"100\"><data name=\"North\" value=\"10\"/><data name=\"South\" value=\"20\"/></bargraph>"
            + "</body></pdf>", null);
        pdftotext(pdf);
        Process p = new ProcessBuilder("pdftotext", "-bbox", dir.resolve("out.pdf").toString(), "-").redirectErrorStream(true).start();
        String bbox = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), bbox);
        // the page background starts at the page corner, outside the 10pt border
        assertTrue(box(bbox, "Back")[0] < 5 && box(bbox, "Back")[1] < 5, bbox);
        // an absolute block is offset from the top of the body content, not from the paragraphs before it
        assertEquals(10, box(bbox, "Abs")[1] - box(bbox, "First")[1], 2, bbox);
        // a 50% high block takes half of its parent's 200
        assertEquals(100, box(bbox, "Down")[1] - box(bbox, "Half")[1], 2, bbox);
        // the chart spans its 300 wide box right of its 100pt margin
        assertTrue(box(bbox, "South")[2] > 310, bbox);
    }

    @Test
    void unlicensedReportsScrambleExtraction() throws Exception {
        ReportParser.setLicenseKey("not-a-key");
        PDF pdf = ReportParser.getInstance(null).parse(new InputSource(new StringReader("<pdf><body><p>Hello sweet report here</p></body></pdf>")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.render(out);
        PDF back = new PDF(new PDFReader(new ByteArrayInputStream(out.toByteArray())));
        String text = new PDFParser(back).getPageExtractor(0).getTextAsStringBuffer().toString();
        assertTrue(text.contains("Hallo swaat raport hara"), text);
    }

    @Test
    void malformedXmlIsReported() {
        SAXParseException e = assertThrows(SAXParseException.class, () -> parse("<pdf><body><p>unclosed</body></pdf>", null));
        assertTrue(e.getLineNumber() > 0);
    }

    @Test
    void missingImageWarnsAndIsReplaced() throws Exception {
        String xml = "<pdf><body><img src=\"nothere.png\" width=\"20\" height=\"20\"/><p>After</p></body></pdf>";
        // the default handler stops on the warning
        SAXParseException e = assertThrows(SAXParseException.class, () -> parse(xml, null));
        assertTrue(e.getMessage().contains("nothere.png"), e.getMessage());
        // a handler that lets warnings pass gets the report with a placeholder
        List warnings = new ArrayList();
        PDF pdf = parse(xml, new ErrorHandler() {
            public void warning(SAXParseException x) { warnings.add(x.getMessage()); }
            public void error(SAXParseException x) throws SAXParseException { throw x; }
            public void fatalError(SAXParseException x) throws SAXParseException { throw x; }
        });
        assertEquals(1, warnings.size());
        assertTrue(pdftotext(pdf).contains("After"));
    }
}
