package org.galteza.pdf2.viewer2.feature;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.ViewerEvent;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Save to a server on this machine, and a server refusing the upload.
 */
class NetworkSaveTest {

    @Test
    void postsDocument() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", x -> {
            x.getRequestBody().transferTo(received);
            byte[] b = "Stored".getBytes("UTF-8");
            x.getResponseHeaders().add("Content-Type", "text/plain");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        try {
            NetworkSave save = new NetworkSave();
            PDFViewer viewer = new PDFViewer(new ArrayList(Arrays.asList(save)));
            save.setURL(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/ok"));
            JFrame frame = new JFrame();
            PDF pdf = new PDF();
            pdf.getPages().add(new PDFPage("A4"));
            SwingUtilities.invokeAndWait(() -> {
                frame.setContentPane(viewer);
                frame.setSize(600, 400);
                frame.setVisible(true);
                viewer.loadPDF(pdf, "upload");
                save.action(new ViewerEvent(viewer, viewer.getActiveDocumentPanel()));
            });
            for (int i = 0; i < 100 && received.size() == 0; i++) {
                Thread.sleep(100);
            }
            assertTrue(new String(received.toByteArray(), "ISO-8859-1").startsWith("%PDF"));
            // The "Saved" message shows what the server answered
            javax.swing.JDialog[] saved = new javax.swing.JDialog[1];
            for (int i = 0; i < 100 && saved[0] == null; i++) {
                Thread.sleep(100);
                for (java.awt.Window w : java.awt.Window.getWindows()) {
                    if (w instanceof javax.swing.JDialog && w.isShowing()) {
                        saved[0] = (javax.swing.JDialog)w;
                    }
                }
            }
            assertNotNull(saved[0]);
            SwingUtilities.invokeAndWait(saved[0]::dispose);
            SwingUtilities.invokeAndWait(frame::dispose);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void refusedUpload() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/no", x -> {
            x.getRequestBody().readAllBytes();
            x.sendResponseHeaders(403, -1);
            x.close();
        });
        server.start();
        try {
            PDF pdf = new PDF();
            pdf.getPages().add(new PDFPage("A4"));
            NetworkSave save = new NetworkSave();
            save.setURL(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/no"));
            NetworkSave$0 action = new NetworkSave$0(save, null, null, new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/no"));
            DocumentPanel panel = new DocumentPanel(new PDFViewer(new ArrayList()));
            panel.setPDF(pdf);
            IOException e = assertThrows(IOException.class, () -> new NetworkSave$0$1(action, true, 0, panel).run());
            assertTrue(e.getMessage().contains("403"));
        } finally {
            server.stop(0);
        }
    }
}
