/*
 * Passes document panel events on to a ViewerHolder. "activated" or "redrawn" passes the event's
 * panel, so the window's modified mark follows that document. "deactivated" or "closing" passes
 * null, which clears the mark.
 */
package org.galteza.pdf2.viewer2.feature;

import org.galteza.pdf2.viewer2.DocumentPanelEvent;
import org.galteza.pdf2.viewer2.DocumentPanelListener;

/**
 * Tells the {@link ViewerHolder} which document is active
 */
class ViewerPanelListener implements DocumentPanelListener {
    final ViewerHolder holder;

    ViewerPanelListener(ViewerHolder holder) {
        this.holder = holder;
    }

    public void documentUpdated(DocumentPanelEvent event) {
        if (event.getType() == "activated" || event.getType() == "redrawn") {
            holder.setActive(event.getDocumentPanel());
        } else if (event.getType() == "deactivated" || event.getType() == "closing") {
            holder.setActive(null);
        }
    }
}
