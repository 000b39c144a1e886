package org.galteza.pdf2.viewer2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PDFViewer$12 implements ActionListener {
   final PDFViewer viewer;

   PDFViewer$12(PDFViewer viewer) {
      this.viewer = viewer;
   }

   /**
    * Every action only triggers a recomputation of the menu state.
    */
   public void actionPerformed(ActionEvent event) {
      this.viewer.updateMenuState();
   }
}
