package org.galteza.pdf2.viewer2;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Hosts the applet in a frame as a browser would: parameters from a stub, then init and start.
 * The "pdf" parameter is loaded once the applet is shown.
 */
class PDFViewerAppletTest {

    @TempDir
    Path dir;

    @Test
    void loadsPdfParameter() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        File file = dir.resolve("applet.pdf").toFile();
        try (OutputStream out = new FileOutputStream(file)) {
            PDFViewerTest.threePages().render(out);
        }
        Map<String,String> params = new HashMap<>();
        params.put("pdf", "applet.pdf");
        URL base = dir.toUri().toURL();
        PDFViewerApplet applet = new PDFViewerApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        JFrame frame = new JFrame("applet host");
        SwingUtilities.invokeAndWait(() -> {
            // As the browser's plug-in does: the applet is shown once it has been started
            applet.setVisible(false);
            frame.setContentPane(applet);
            frame.setSize(800, 600);
            frame.setVisible(true);
            applet.init();
            applet.start();
            applet.setVisible(true);
        });
        PDFViewerTest.waitFor(() -> applet.getViewer().getActiveDocumentPanel() != null);
        assertEquals(3, applet.getViewer().getActiveDocumentPanel().getPDF().getNumberOfPages());
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}
