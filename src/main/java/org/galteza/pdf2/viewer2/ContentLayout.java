/*
 * Grid-bag layout whose components by default fill their cells both ways and share extra vertical
 * space.
 */
package org.galteza.pdf2.viewer2;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

class ContentLayout extends GridBagLayout
{
    final PDFViewer viewer;

    ContentLayout(PDFViewer viewer) {
        this.viewer = viewer;
        defaultConstraints.fill = GridBagConstraints.BOTH;
        defaultConstraints.weighty = 1.0;
    }
}
