package org.galteza.pdf2.viewer2.feature;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.galteza.pdf2.viewer2.DocumentPanelEvent;
import org.galteza.pdf2.viewer2.DocumentPanelListener;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.ViewerWidget;

/**
 * A ViewerWidget that displays the total number of pages in the document, in the
 * format '/ #pages'.
 *
 * @see PDF#getNumberOfPages()
 */
public class TotalPages extends ViewerWidget implements DocumentPanelListener {

    private JLabel pageCountLabel;

    /**
     * Create a new TotalPages ViewerWidget
     */
    public TotalPages() {
        super("TotalPages");
        pageCountLabel = new JLabel();
        // With a null font, the label uses its container's font.
        pageCountLabel.setFont(null);
        pageCountLabel.setOpaque(true);
        pageCountLabel.setHorizontalAlignment(SwingConstants.LEFT);
        // The padding spaces reserve room for the page count
        pageCountLabel.setText("/       ");
        setComponent("Navigation", pageCountLabel);
    }

    public void initialize(final PDFViewer v) {
        super.initialize(v);
        // The listener is registered here because the viewer is only available once initialize is
        // called.
        v.addDocumentPanelListener(this);
    }

    public void documentUpdated(final DocumentPanelEvent e) {
        // Other event types leave the label unchanged.
        if (e.getType() == "activated" || e.getType() == "redrawn" || e.getType() == "deactivated") {
            // A deactivated panel, or one without a PDF, shows the padded placeholder again so the
            // space stays reserved.
            if (e.getType() != "deactivated" && e.getDocumentPanel().getPDF() != null) {
                // For example, a 12-page document shows "/ 12".
                pageCountLabel.setText("/ " + e.getDocumentPanel().getPDF().getNumberOfPages());
            } else {
                pageCountLabel.setText("/       ");
            }
        }
    }

}
