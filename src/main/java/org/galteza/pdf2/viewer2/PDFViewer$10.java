package org.galteza.pdf2.viewer2;

import java.util.Iterator;

import javax.swing.JComponent;

class PDFViewer$10 implements DocumentPanelListener {
   final PDFViewer viewer;
   PDFViewer$10(PDFViewer viewer) {
      this.viewer = viewer;
   }

   public void documentUpdated(DocumentPanelEvent event) {
      // Only activation changes matter. Every document component is enabled while a document is
      // active, and disabled when it is deactivated.
      if (event.getType() == "activated" || event.getType() == "deactivated") {
         boolean active = event.getType() == "activated";
         Iterator iterator = this.viewer.documentComponents.iterator();

         while (iterator.hasNext()) {
            JComponent component = (JComponent)iterator.next();
            component.setEnabled(active);
         }
      }

   }
}
