package org.galteza.pdf2.viewer2;

import java.awt.GridBagLayout;

class PDFViewer$1 extends GridBagLayout {
   final PDFViewer viewer;
   PDFViewer$1(PDFViewer viewer) {
      this.viewer = viewer;
      // Every child fills its cell both ways and shares extra vertical space by default.
      this.defaultConstraints.fill = 1;
      this.defaultConstraints.weighty = 1.0D;
   }
}
