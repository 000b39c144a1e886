/*
 * Swing action that moves a DocumentPanel back one page, reading the current page from the panel's
 * viewport each time; it is enabled only while a page is shown and its number is above 1.
 */
package org.galteza.pdf2.viewer2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.galteza.pdf2.PDFPage;

final class PreviousPageAction extends AbstractAction {
    final DocumentPanel panel;

    PreviousPageAction(String name, DocumentPanel panel) {
        super(name);
        this.panel = panel;
    }

    /**
     * Recomputed on every call from the viewport's page rather than kept through setEnabled.
     */
    @Override
    public boolean isEnabled() {
        PDFPage page = panel.getViewport().getRenderingPage();
        return page != null && page.getPageNumber() > 1;
    }

    public void actionPerformed(ActionEvent event) {
        PDFPage page = panel.getViewport().getRenderingPage();
        // Same test as isEnabled, so a call on page 1 or with no page does nothing.
        if (page != null && page.getPageNumber() > 1) {
            // For page number n the previous page has 0-based index n-2, so page 3 gives index 1.
            panel.setPage(page.getPDF().getPage(page.getPageNumber()-2));
        }
    }
}
