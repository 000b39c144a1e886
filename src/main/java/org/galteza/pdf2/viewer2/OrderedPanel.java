package org.galteza.pdf2.viewer2;

import java.awt.Component;
import java.awt.LayoutManager;
import java.util.Iterator;

import javax.swing.JPanel;

// Utility class to ensure a JPanel maintains Z-order order
class OrderedPanel extends JPanel {
  final PDFViewer viewer;

  OrderedPanel(PDFViewer viewer, LayoutManager layout) {
    super(layout);
    this.viewer = viewer;
  }

  /**
   * The index is the number of earlier viewer.componentMap entries already in this panel, so
   * children follow that order whatever order they are added in. -1 appends. Components not found
   * there keep the caller's index.
   */
  protected void addImpl(Component comp, Object constraints, int index) {
    int i = 0;
    for (Iterator it=viewer.componentMap.values().iterator();it.hasNext();) {
      Object o = it.next();
      if (o==comp) {
        if (i>=getComponentCount()) { // At end
          index = -1;
        }
        else {
          index = i;
        }
        break;
      }
      if (o instanceof Component && ((Component)o).getParent()==this) i++;
    }
    super.addImpl(comp, constraints, index);
  }
}
