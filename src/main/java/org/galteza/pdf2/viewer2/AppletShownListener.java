/*
 * Waits until the applet is shown, then passes each startup file to PDFViewerApplet.loadPDF with
 * the password parameter that matches it.
 */
package org.galteza.pdf2.viewer2;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;

/*
 * Loads the PDFs named in the applet's "pdf" and "pdfN" parameters once the
 * applet is first shown, then stops listening.
 */
class AppletShownListener extends ComponentAdapter {
    private final PDFViewerApplet applet;
    AppletShownListener(PDFViewerApplet applet) {
        this.applet = applet;
    }
    ;

    public void componentShown(ComponentEvent e) {
        String file = applet.getProperty("pdf");
        if (file!=null) {
            try {
                applet.loadPDF(file, applet.getProperty("password"));
            } catch (IOException ex) {
                // The failure is shown to the user and does not stop the remaining files from
                // loading.
                Util.displayThrowable(ex, applet);
            }
        }
        // Numbering starts at 2 and stops at the first missing index, so with pdf2, pdf3 and pdf5
        // set, only pdf2 and pdf3 are loaded.
        for (int i=2; (file=applet.getProperty("pdf"+i))!=null; i++) {
            try {
                applet.loadPDF(file, applet.getProperty("password"+i));
            } catch (IOException ex) {
                Util.displayThrowable(ex, applet);
            }
        }
        // Removing the listener makes the loading happen only once, even if the applet is shown
        // again.
        applet.removeComponentListener(this);
    }
}
