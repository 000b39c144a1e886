package org.galteza.pdf2.viewer2;

import org.galteza.pdf2.PDF;

/**
 * A feature that gives documents a {@link SidePanel}, shown beside the pages.
 */
public abstract class SidePanelFactory extends ViewerFeature {

    public SidePanelFactory(String name) {
        super(name);
    }

    /**
     * Whether the document needs the side panel. True by default.
     */
    public boolean isSidePanelRequired(PDF pdf) {
        return true;
    }

    /**
     * Create a new side panel for one document. It should be a Component to be shown.
     */
    public abstract SidePanel createSidePanel();
}
