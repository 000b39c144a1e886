/*
 * Supplies the viewer's outline side panel, building a new OutlineSidePanel on each request and
 * asking for one only when the document has bookmarks.
 */
package org.galteza.pdf2.viewer2.feature;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.viewer2.SidePanel;
import org.galteza.pdf2.viewer2.SidePanelFactory;

/**
 * Allows showing and hiding of {@link OutlineSidePanel} widgets.
 */
public class OutlinePanel extends SidePanelFactory {

    public OutlinePanel getInstance() {
        return new OutlinePanel();
    }

    public OutlinePanel() {
        super("ShowHideBookmarks");
    }

    public boolean isSidePanelRequired(PDF pdf) {
        // A document with an empty bookmark list gets no outline panel.
        return pdf.getBookmarks().size()>0;
    }

    public SidePanel createSidePanel() {
        return new OutlineSidePanel();
    }

}
