package org.galteza.pdf2.viewer2;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;

class PDFViewerApplet$0 extends ComponentAdapter {
   final PDFViewerApplet applet;

   @Override
   public void componentShown(ComponentEvent event) {
      // Loads documents when the applet is first shown. A failed load is reported, and the
      // remaining documents still load.
      String property = applet.getProperty("pdf");
      if(property != null) {
         try {
            applet.loadPDF(property, applet.getProperty("password"));
         } catch(IOException e) {
            Util.displayThrowable(e, applet);
         }
      }
      // Further documents are given as pdf2, pdf3, ... until one is missing
      for(int index=2;;index++) {
         property = applet.getProperty("pdf" + index);
         if (property == null) break;
         try {
            applet.loadPDF(property, applet.getProperty("password" + index));
         } catch(IOException e) {
            Util.displayThrowable(e, applet);
         }
      }
      // Unregistering means the loading happens only on the first showing.
      applet.removeComponentListener(this);
   }

   PDFViewerApplet$0(PDFViewerApplet applet) {
      this.applet = applet;
   }
}
