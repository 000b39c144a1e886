/*
 * Reads the pdf, password and filename properties, then numbered copies from 2 upward, and hands
 * each set to the applet's loadPDF.
 */
package org.galteza.pdf2.viewer2;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;

// Triggered by Applet when component becomes visible;
// loads the PDFs named in the applet parameters
class AppletLoadListener extends ComponentAdapter {
  final PDFViewerApplet applet;

  AppletLoadListener(PDFViewerApplet applet) {
    this.applet = applet;
  }

  public void componentShown(ComponentEvent e) {
    String url = applet.getProperty("pdf");
    if (url != null) {
      // A failed load is shown to the user, and the documents after it still load.
      try {
        String filename = applet.getProperty("filename");
        applet.loadPDF(url, applet.getProperty("password"), filename==null ? null : new File(filename));
      }
      catch (IOException exception) {
        Util.displayThrowable(exception, applet);
      }
    }
    String pdf2;
    // Counting stops at the first missing index, so if pdf2 is absent, pdf3 is never read.
    for (int i=2;(pdf2=applet.getProperty("pdf"+i))!=null;i++) {
      try {
        String filename = applet.getProperty("filename"+i);
        applet.loadPDF(pdf2, applet.getProperty("password"+i), filename==null ? null : new File(filename));
      }
      catch (IOException exception) {
        Util.displayThrowable(exception, applet);
      }
    }
    // Unregistering here keeps later showings from loading the documents again.
    applet.removeComponentListener(this);
  }
}
