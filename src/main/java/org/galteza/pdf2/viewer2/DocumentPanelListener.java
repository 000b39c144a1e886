package org.galteza.pdf2.viewer2;

/**
 * A listener for {@link DocumentPanelEvent}s raised by a {@link DocumentPanel}, or by every
 * DocumentPanel of a {@link PDFViewer} when added to the viewer.
 */
public interface DocumentPanelListener {
    public void documentUpdated(DocumentPanelEvent event);
}
