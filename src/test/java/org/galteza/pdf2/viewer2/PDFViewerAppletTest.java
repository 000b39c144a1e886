/*
 * Tests the applet as PDFViewerAppletHost hosts it in a frame with a map of parameters: it opens
 * the document named by "pdf" and hands "feature.NetworkSave.url" to a feature. The shared show
 * helper first writes a three-page document into the temporary directory. It names that document
 * relative to the directory's URL, which it gives the host as the base. It then shows the applet
 * on the event thread and polls until a document panel is active. Each test disposes the frame
 * that show hands back through a one-element array.
 */
package org.galteza.pdf2.viewer2;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Hosts the applet in a frame as a browser would, through the example host: parameters from a
 * stub, then init and start. The "pdf" parameter is loaded once the applet is shown.
 */
class PDFViewerAppletTest {

    /**
     * JUnit gives each test a fresh directory, which also serves as the host's base URL, so
     * "applet.pdf" resolves inside it.
     */
    @TempDir
    Path dir;

    /**
     * Skipped, not failed, without a display; the frame comes back through a one-element array
     * because the lambda below cannot assign a local variable.
     */
    private PDFViewerApplet show(Map<String,String> params, JFrame[] frame) throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        File file = dir.resolve("applet.pdf").toFile();
        try (OutputStream out = new FileOutputStream(file)) {
            PDFViewerTest.threePages().render(out);
        }
        // A relative name, so it is found only through the base URL passed to the host below.
        params.put("pdf", "applet.pdf");
        PDFViewerApplet applet = new PDFViewerApplet();
        PDFViewerAppletHost host = new PDFViewerAppletHost(dir.toUri().toURL(), params);
        // invokeAndWait returns only after the event task has run, so frame[0] is set before the
        // wait below starts.
        SwingUtilities.invokeAndWait(() -> frame[0] = host.show(applet));
        // The document is loaded only after the applet is shown, so its panel turns up some time
        // after show returns.
        PDFViewerTest.waitFor(() -> applet.getViewer().getActiveDocumentPanel() != null);
        return applet;
    }

    @Test
    void loadsPdfParameter() throws Exception {
        JFrame[] frame = new JFrame[1];
        PDFViewerApplet applet = show(new HashMap<>(), frame);
        // Three pages, as threePages writes them.
        assertEquals(3, applet.getViewer().getActiveDocumentPanel().getPDF().getNumberOfPages());
        SwingUtilities.invokeAndWait(frame[0]::dispose);
    }

    @Test
    void featureReadsAppletParameter() throws Exception {
        // The queue holds one body; add on a full ArrayBlockingQueue throws, so a second post
        // arriving before the first is read would fail inside the handler.
        BlockingQueue<byte[]> posted = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system choose a free port, read back below to build the URL; backlog 0
        // means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/save", exchange -> {
            posted.add(exchange.getRequestBody().readAllBytes());
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        Map<String,String> params = new HashMap<>();
        params.put("feature.NetworkSave.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/save");
        JFrame[] frame = new JFrame[1];
        PDFViewerApplet applet = show(params, frame);
        // invokeLater leaves the test thread free to wait on the queue while the action runs.
        SwingUtilities.invokeLater(() -> applet.runWidgetAction("NetworkSave"));
        // poll gives null after 20 seconds, so a missing post ends in the assertNotNull message
        // rather than a hang.
        byte[] body = posted.poll(20, TimeUnit.SECONDS);
        // The server is stopped before the assertions so that a failing one does not leave it
        // running.
        server.stop(0);
        assertNotNull(body, "nothing was posted to feature.NetworkSave.url");
        // ISO-8859-1 maps each byte to one character, so the first four bytes compare directly
        // with the PDF header.
        assertEquals("%PDF", new String(body, 0, 4, "ISO-8859-1"));
        SwingUtilities.invokeAndWait(frame[0]::dispose);
    }
}
