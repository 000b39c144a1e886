package org.galteza.pdf2.viewer2.feature;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.viewer2.SidePanel;
import org.galteza.pdf2.viewer2.SidePanelFactory;

/**
 * Side panel factory for the bookmarks pane, required when the document has bookmarks.
 */
public class OutlinePanel extends SidePanelFactory {

    /**
     * Builds a fresh factory on every call and never reuses this one.
     */
    public OutlinePanel getInstance() {
        return new OutlinePanel();
    }

    public OutlinePanel() {
        super("ShowHideBookmarks");
    }

    public boolean isSidePanelRequired(PDF pdf) {
        // An empty bookmark list means the document needs no outline panel.
        return pdf.getBookmarks().size() > 0;
    }

    public SidePanel createSidePanel() {
        return new OutlineSidePanel();
    }
}
