package org.galteza.pdf2.viewer2;

/**
 * The event passed to {@link ViewerWidget#action}: the viewer, and the active
 * {@link DocumentPanel} (which may be null).
 */
public class ViewerEvent {
    private final PDFViewer viewer;
    private final DocumentPanel panel;

    public ViewerEvent(PDFViewer viewer, DocumentPanel panel) {
        this.viewer = viewer;
        this.panel = panel;
    }

    public PDFViewer getViewer() {
        return viewer;
    }

    public DocumentPanel getDocumentPanel() {
        return panel;
    }
}
