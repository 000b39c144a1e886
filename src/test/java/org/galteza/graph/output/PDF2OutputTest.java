/*
 * Two tests draw a chart into a rectangle of a PDF page through PDF2Output, save the document to a
 * temporary file and run pdftotext on it as an outside process. The first checks that the title,
 * both series labels and the demo stamp come out as text. The second reads word boxes with -bbox
 * and checks that the two coloured keys sit far apart along the X axis. Each test sets the licence
 * key before building its graph.
 */
package org.galteza.graph.output;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galteza.graph.BarGraph;
import org.galteza.graph.DepthBarGraph;
import org.galteza.graph.Graph;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A bar chart drawn onto a PDF page through PDF2Output, in the graph's own demo mode,
 * read back with pdftotext (poppler-utils).
 */
class PDF2OutputTest {

    @Test
    void barChartOnPage(@TempDir File dir) throws Exception {
        Graph.setLicenseKey("demostamp");
        BarGraph g = new BarGraph();
        g.setColor("North", Color.blue);
        g.set("North", 12);
        g.set("South", 7);
        g.optionTitle("Quarterly sales");
        g.optionDisplayKey(Graph.KEY_BOXED_BOTTOM);
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage("A4");
        // The chart fills the page rectangle from 50,400 to 550,800, which lies inside an A4 page.
        new PDF2Output(page, 50, 400, 550, 800).render(g);
        File f = new File(dir, "chart.pdf");
        try (FileOutputStream out = new FileOutputStream(f)) {
            pdf.render(out);
        }
        // Folding stderr into stdout puts any pdftotext error into the assertion message, and "-"
        // sends the text to stdout instead of a file.
        Process p = new ProcessBuilder("pdftotext", f.getPath(), "-").redirectErrorStream(true).start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is read to its end before waitFor, so a full pipe cannot stall the child
        // process; the exit code must be 0.
        assertEquals(0, p.waitFor(), text);
        assertTrue(text.contains("Quarterly sales"), text);
        assertTrue(text.contains("North") && text.contains("South"), text);
        // The DEMO text is expected from the demo licence key set at the start of the test.
        assertTrue(text.contains("DEMO"), text);
    }

    @Test
    void depthBarsWithKeyOnXAreLabelledAlongX(@TempDir File dir) throws Exception {
        Graph.setLicenseKey("demostamp");
        DepthBarGraph g = new DepthBarGraph();
        g.optionKeyOnX(true);
        g.setColor("Ax", Color.red);
        g.setColor("Bx", Color.green);
        g.set("Ax", "Zd", 5);
        g.set("Bx", "Zd", 7);
        PDF pdf = new PDF();
        // The graph is drawn into the same page rectangle as in the first test, so both tests
        // place their charts alike.
        new PDF2Output(pdf.newPage("A4"), 50, 400, 550, 800).render(g);
        File f = new File(dir, "depth.pdf");
        try (FileOutputStream out = new FileOutputStream(f)) {
            pdf.render(out);
        }
        // With -bbox, pdftotext writes one element per word with its xMin, yMin, xMax and yMax,
        // and the regexes below read these.
        Process p = new ProcessBuilder("pdftotext", "-bbox", f.getPath(), "-").redirectErrorStream(true).start();
        String bbox = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), bbox);
        // the coloured keys label two columns across the X axis
        Matcher a = Pattern.compile("xMin=\"([\\d.]+)\"[^>]*>Ax<").matcher(bbox), b = Pattern.compile("xMin=\"([\\d.]+)\"[^>]*>Bx<").matcher(bbox);
        // Each regex captures the xMin of the word whose text is exactly the key name, so find
        // must succeed for both Ax and Bx.
        assertTrue(a.find() && b.find(), bbox);
        // The gap between the left edges must exceed 100 points; for example, Ax at 120 and Bx at
        // 260 give 140, which passes, while keys stacked in one column would give about 0.
        assertTrue(Float.parseFloat(b.group(1)) - Float.parseFloat(a.group(1)) > 100, bbox);
    }
}
