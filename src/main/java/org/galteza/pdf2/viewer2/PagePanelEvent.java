package org.galteza.pdf2.viewer2;

import org.galteza.pdf2.PDFPage;

/**
 * An event indicating that a {@link PagePanel} has changed somehow.
 */
public class PagePanelEvent {
    private final PagePanel panel;
    private final String type;
    private final PDFPage page;

    /**
     * Events are created only through these factories, so the type is always one of the four
     * strings listed on getType.
     */
    static PagePanelEvent createRedrawingEvent(PagePanel panel, PDFPage page) {
        return new PagePanelEvent("redrawing", panel, page);
    }

    static PagePanelEvent createPageRedrawn(PagePanel panel, PDFPage page) {
        return new PagePanelEvent("redrawn", panel, page);
    }

    static PagePanelEvent createPageVisible(PagePanel panel, PDFPage page) {
        return new PagePanelEvent("visible", panel, page);
    }

    static PagePanelEvent createPageHidden(PagePanel panel, PDFPage page) {
        return new PagePanelEvent("hidden", panel, page);
    }

    /**
     * Private so no caller can create an event with any other type string.
     */
    private PagePanelEvent(String type, PagePanel panel, PDFPage page) {
        this.type = type;
        this.panel = panel;
        this.page = page;
    }

    /**
     * Return a string representation of this event
     */
    public String toString() {
        // Only the type is shown; the panel and page are left out, so two events can print the
        // same.
        return "[P:"+type+"]";
    }

    /**
     * Return the PagePanel this event relates to
     */
    public PagePanel getPagePanel() {
        return panel;
    }

    /**
     * Return the type of the event; one of "redrawing", "redrawn",
     * "hidden" or "visible"
     */
    public String getType() {
        return type;
    }

    /**
     * Return the {@link PDFPage} that was affected
     */
    public PDFPage getPage() {
        return page;
    }
}
