package org.galteza.pdf2.viewer2;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * An example that hosts {@link PDFViewerApplet} as a browser did: this stub gives the applet its
 * parameters and document base, then the applet is put in a frame, initialised, started and shown.
 * <code>PDFViewerAppletHost file.pdf [file2.pdf ...]</code> loads each file as the "pdf" and
 * "pdfN" parameters.
 */
public class PDFViewerAppletHost implements AppletStub {
    private final URL base;
    private final Map params;

    public PDFViewerAppletHost(URL base, Map params) {
        this.base = base;
        this.params = params;
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return (String)params.get(name); }
    public AppletContext getAppletContext() { return null; }
    public void appletResize(int width, int height) { }

    /**
     * Show the applet in a new frame, as the browser's plug-in does: the applet is shown once it
     * has been started. Call on the event dispatch thread.
     */
    public JFrame show(PDFViewerApplet applet) {
        applet.setStub(this);
        JFrame frame = new JFrame("PDFViewerApplet");
        applet.setVisible(false);
        frame.setContentPane(applet);
        frame.setSize(800, 600);
        frame.setVisible(true);
        applet.init();
        applet.start();
        applet.setVisible(true);
        return frame;
    }

    public static void main(String[] args) throws Exception {
        Map params = new HashMap();
        for (int i = 0; i < args.length; i++) {
            params.put(i == 0 ? "pdf" : "pdf" + (i + 1), new File(args[i]).toURI().toString());
        }
        final PDFViewerAppletHost host = new PDFViewerAppletHost(new File(".").toURI().toURL(), params);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                host.show(new PDFViewerApplet()).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            }
        });
    }
}
