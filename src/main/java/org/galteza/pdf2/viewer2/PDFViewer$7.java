package org.galteza.pdf2.viewer2;

import java.io.File;

import org.galteza.pdf2.viewer2.util.KeyStoreTrustManager;

final class PDFViewer$7 implements Runnable {
   final File file;
   final int pageNumber;

   PDFViewer$7(File file, int pageNumber) {
      this.file = file;
      this.pageNumber = pageNumber;
   }

   public void run() {
      PDFViewer viewer = PDFViewer.newPDFViewer();

      try {
         // Failing to install the trust manager is only printed, and the viewer still opens.
         KeyStoreTrustManager.install(viewer);
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         // A null file leaves the new viewer without a document.
         if (this.file != null) {
            viewer.loadPDF(this.file, this.pageNumber);
         }

      } catch (Exception e) {
         throw e;
      }
   }
}
