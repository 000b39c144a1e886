/*
 * Side panel titled "Pages" that wraps a PageThumbnailPanel in a scroll pane and forwards the
 * viewer's calls to it: document changes go to setDocumentPanel with the editable flag fixed at
 * construction, becoming visible unhides the thumbnails, and redraws of a PDF or one of its pages
 * mark thumbnails for re-rendering.
 */
package org.galteza.pdf2.viewer2.feature;

import javax.swing.JScrollPane;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.SidePanel;

/**
 * The "Pages" side panel. This panel shows an icon for each page of the
 * current document.
 */
class PageThumbnailSidePanel extends JScrollPane implements SidePanel {

    private final PageThumbnailPanel thumbnails;
    private final boolean editable;

    PageThumbnailSidePanel(boolean editable) {
        this.editable = editable;
        thumbnails = new PageThumbnailPanel();
        super.setViewportView(thumbnails);
    }
    
    public String getName() {
        return "Pages";
    }
    
    public void setDocumentPanel(DocumentPanel dp) {
        thumbnails.setDocumentPanel(dp, editable);
    }
    
    public void panelVisible() {
        thumbnails.setHidden(false);
    }
    public void panelHidden() {
    }
    
    public void redraw(Object obj) {
        if (obj instanceof PDF) {
            thumbnails.requestRefresh();
        }
        // Page redraws count only for the document shown; a page without a thumbnail yields null,
        // which refreshThumbnail ignores.
        if (obj instanceof PDFPage && ((PDFPage)obj).getPDF() == thumbnails.getPDF()) {
            thumbnails.refreshThumbnail(thumbnails.getThumbnail((PDFPage)obj));
        }
        
    }

}
