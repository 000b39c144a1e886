package org.galteza.pdf2.viewer2.feature;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.PDFViewer;

/**
 * Holds the viewer for the macOS integration, and shows in its window whether the active
 * document has unsaved changes (the dot in the close button).
 */
class ViewerHolder {
    final PDFViewer viewer;

    ViewerHolder(PDFViewer viewer) {
        this.viewer = viewer;
    }

    void setActive(DocumentPanel panel) {
        JRootPane root = SwingUtilities.getRootPane(viewer);
        if (root != null) {
            root.putClientProperty("Window.documentModified", Boolean.valueOf(panel != null && panel.isDirty()));
        }
    }
}
