/*
 * Viewport that shows one PDF page at a time in a single PagePanel centred in the scroll pane.
 * setDocumentPanel must run before setPage or redraw, since it creates that panel and registers
 * this viewport as its listener. setPage and redraw render the page at the document panel's DPI
 * and zoom, and a "redrawn" event for the current page is passed on as a page-changed document
 * event.
 */
package org.galteza.pdf2.viewer2;

import java.awt.GridBagLayout;

import javax.swing.JPanel;

import org.galteza.pdf2.PDFPage;

/**
 * A {@link DocumentViewport} that displays one page at a time.
 */
public class SinglePageDocumentViewport extends DocumentViewport implements PagePanelListener {
    private PagePanel pagePanel;
    private PDFPage page;

    public SinglePageDocumentViewport() {
        super();
    }

    void setDocumentPanel(DocumentPanel docpanel) {
        super.setDocumentPanel(docpanel);
        clearPagePanels();
        page = null;
        pagePanel = createPagePanel();
        pagePanel.addPagePanelListener(this);
        // A GridBagLayout with default constraints keeps the page centred when it is smaller than
        // the view.
        JPanel center = new JPanel(new GridBagLayout());
        center.add(pagePanel);
        scrollPane.setViewportView(center);
    }

    public PDFPage getRenderingPage() {
        return page;
    }

    public void setPage(PDFPage page) {
        this.page = page;
        if (page != null) {
            pagePanel.setPage(page, docpanel.getDPI(), docpanel.getZoom());
            scrollTo(0, 0, false);
        }
    }

    public void redraw(PDFPage page) {
        // A null argument redraws whatever page is shown; any other page redraws only if it is the
        // current one.
        if (this.page != null && (page == null || page == this.page)) {
            pagePanel.setPage(this.page, docpanel.getDPI(), docpanel.getZoom());
        }
    }

    public PagePanel getPagePanel(PDFPage page) {
        return page == pagePanel.getPage() ? pagePanel : null;
    }

    public void pageUpdated(PagePanelEvent event) {
        if (event.getType() == "redrawn" && event.getPage() == page) {
            docpanel.raiseDocumentPanelEvent(DocumentPanelEvent.createPageChanged(docpanel));
        }
    }
}
