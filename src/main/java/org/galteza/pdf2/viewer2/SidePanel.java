package org.galteza.pdf2.viewer2;

/**
 * This is an interface for a plugin to the side panel.
 */
public interface SidePanel {
    /**
     * Passes the {@link DocumentPanel} to the side panel.
     * @param dp the {@link DocumentPanel} relative to this PDF. May be <code>null</code>.
     */
    void setDocumentPanel(DocumentPanel dp);

    /**
     * Called when this panel is about to be displayed.
     */
    public void panelVisible();

    /**
     * Called when this panel has been hidden.
     */
    public void panelHidden();

    /**
     * A hint to the panel to redraw itself, which may or may not be acted on.
     *
     * @param document the object to redraw for
     */
    public void redraw(Object document);

    /**
     * Return the name of this side panel
     */
    public String getName();
}
