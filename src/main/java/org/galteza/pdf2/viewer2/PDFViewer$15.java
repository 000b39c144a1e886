package org.galteza.pdf2.viewer2;

import java.awt.Component;
import java.awt.LayoutManager;
import java.util.Iterator;

import javax.swing.JPanel;

class PDFViewer$15 extends JPanel {
   final PDFViewer viewer;
   PDFViewer$15(PDFViewer viewer, LayoutManager layout) {
      super(layout);
      this.viewer = viewer;
   }

   @Override
   protected void addImpl(Component component, Object constraints, int index) {
      int position = 0;
      Iterator iterator = this.viewer.componentMap.values().iterator();

      // Keep components in the same order as they appear in the map
      while(iterator.hasNext()) {
         Object entry = iterator.next();
         if (entry == component) {
            // The number of earlier map entries already in this panel becomes its child index. If
            // there are fewer children than that, -1 appends it instead.
            index = position < this.getComponentCount() ? position : -1;
            break;
         }

         if (entry instanceof Component && ((Component) entry).getParent() == this) {
            ++position;
         }
      }

      // Components not found in the map keep the caller's index.
      super.addImpl(component, constraints, index);
   }

}
