package org.galteza.pdf2.viewer2;

import java.awt.Component;
import java.awt.LayoutManager;
import java.util.Iterator;

import javax.swing.JPanel;

class OrderedPanel extends JPanel
{
    final PDFViewer viewer;

    OrderedPanel(PDFViewer viewer, LayoutManager lm) {
        super(lm);
        this.viewer = viewer;
    }
    @Override
    protected void addImpl(Component c, Object constraints, int index) {
        // place the component at its position in the viewer's ordered components
        int j = 0;
        // The number of earlier orderedComponents entries already in this panel becomes the insert
        // index. Past the current child count it appends (-1). Unlisted components keep the
        // caller's index.
        for (Iterator it = viewer.orderedComponents.values().iterator();it.hasNext();) {
            Object x = it.next();
            if (x==c) {
                index = (j>=getComponentCount()) ? -1 : j;
                break;
            }
            if (x instanceof Component && ((Component)x).getParent()==this) j++;
        }
        super.addImpl(c, constraints, index);
    }
}
