package org.galteza.pdf2.viewer2;

/**
 * A listener for {@link PagePanelEvent}s raised by a {@link PagePanel}.
 */
public interface PagePanelListener {
    public void pageUpdated(PagePanelEvent event);
}
