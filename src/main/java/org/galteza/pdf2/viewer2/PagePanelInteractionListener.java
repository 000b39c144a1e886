package org.galteza.pdf2.viewer2;

/**
 * A listener for the mouse actions of the user on a {@link PagePanel}.
 */
public interface PagePanelInteractionListener {
    public void pageAction(PagePanelInteractionEvent event);
}
