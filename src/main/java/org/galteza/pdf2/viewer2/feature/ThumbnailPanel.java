package org.galteza.pdf2.viewer2.feature;

import org.galteza.pdf2.viewer2.SidePanel;
import org.galteza.pdf2.viewer2.SidePanelFactory;

/**
 * Feature that adds a Side Panel showing thumbnails of the pages.
 */
public class ThumbnailPanel  extends SidePanelFactory {

    /**
     * Read only when createSidePanel runs, so changing it afterwards does not affect panels
     * already created.
     */
    private boolean editable;

    /**
     * Get's an instance of this feature
     *
     * @return an instance of this feature
     */
    public ThumbnailPanel getInstance() {
        // Each call returns a new instance, which starts out editable, rather than this one.
        return new ThumbnailPanel();
    }

    /**
     * Creates a ThumbnailPanel
     */
    public ThumbnailPanel() {
        super("ShowHideThumbnails");
        // Thumbnails are editable by default. Call setEditable(false) before the panel is created
        // to prevent editing.
        setEditable(true);
    }

    /**
     * Sets whether editing the page thumbnails is supported
     *
     * @param v <B>true</B> to make the thumbnails editable.
     */
    public void setEditable(final boolean v) {
        editable = v;
    }

    /**
     * Creates the thumbnail SidePanel
     */
    public SidePanel createSidePanel() {
        return new PageThumbnailSidePanel(editable);
    }

}
