/*
 * Tests the NetworkSave feature against an HttpServer on 127.0.0.1. `save` copies the uploaded
 * body into a buffer and answers "Stored" with the chosen status. It shows a viewer in a frame
 * with the feature pointed at that server and runs the action. It then polls for the JOptionPane
 * dialog and returns its message. A 200 answer must deliver a PDF and show the server's text, and
 * a 403 must show the code; both tests are skipped without a display.
 */
package org.galteza.pdf2.viewer2.feature;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.ViewerEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Save to a server on this machine (File, Save to Server), and a server refusing the upload.
 */
class NetworkSaveTest {

    @BeforeEach
    void needsDisplay() {
        org.junit.jupiter.api.Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    }

    /** Runs the feature's action on a one-page document against a server answering with status; returns the message shown */
    private static String save(int status, ByteArrayOutputStream received) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/save", x -> {
            // The body is copied before the answer is sent, so `received` already holds the whole
            // upload when the message shows.
            x.getRequestBody().transferTo(received);
            byte[] b = "Stored".getBytes("UTF-8");
            x.getResponseHeaders().add("Content-Type", "text/plain");
            x.sendResponseHeaders(status, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        JFrame frame = new JFrame();
        try {
            NetworkSave save = new NetworkSave();
            PDFViewer viewer = new PDFViewer(new ArrayList(Arrays.asList(save)));
            save.setURL(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/save"));
            PDF pdf = new PDF();
            pdf.getPages().add(new PDFPage("A4"));
            // The frame is shown, the document loaded and the action run in one task on the event
            // thread, so the action sees the panel just loaded as the active one.
            SwingUtilities.invokeAndWait(() -> {
                frame.setContentPane(viewer);
                frame.setSize(600, 400);
                frame.setVisible(true);
                viewer.loadPDF(pdf, "upload");
                save.action(new ViewerEvent(viewer, viewer.getActiveDocumentPanel()));
            });
            // Polls up to 100 times, 100 ms apart (about ten seconds). It takes the first showing
            // JDialog whose first content component is a JOptionPane, closes it and returns its
            // message; it returns null if none appears.
            for (int i = 0; i < 100; i++) {
                Thread.sleep(100);
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && ((JDialog)w).getContentPane().getComponent(0) instanceof JOptionPane) {
                        JOptionPane pane = (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
                        String msg = String.valueOf(pane.getMessage());
                        SwingUtilities.invokeAndWait(w::dispose);
                        return msg;
                    }
                }
            }
            return null;
        } finally {
            // The frame is disposed and the server stopped even when no message appeared.
            SwingUtilities.invokeAndWait(frame::dispose);
            server.stop(0);
        }
    }

    @Test
    void postsDocument() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        String msg = save(200, received);
        // ISO-8859-1 maps each byte to one character, so the check reads the upload's first bytes
        // exactly.
        assertTrue(new String(received.toByteArray(), "ISO-8859-1").startsWith("%PDF"));
        assertTrue(msg.contains("Stored"), msg);     // the "Saved" message shows what the server answered
    }

    @Test
    void refusedUpload() throws Exception {
        String msg = save(403, new ByteArrayOutputStream());
        // The refusal message must carry the server's status code.
        assertTrue(msg.contains("403"), msg);
    }
}
