/*
 * Action that advances the document panel one page, enabled only while a page is shown and it is
 * not the last.
 */
package org.galteza.pdf2.viewer2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;

final class NextPageAction extends AbstractAction {
    final DocumentPanel panel;

    NextPageAction(String name, DocumentPanel panel) {
        super(name);
        this.panel = panel;
    }

    /**
     * Worked out from the current page on each call rather than kept as a stored flag.
     */
    @Override
    public boolean isEnabled() {
        PDFPage page = panel.getViewport().getRenderingPage();
        return page != null && page.getPageNumber() < page.getPDF().getNumberOfPages();
    }

    public void actionPerformed(ActionEvent event) {
        PDFPage page = panel.getViewport().getRenderingPage();
        PDF pdf;
        if (page != null && page.getPageNumber() < (pdf = page.getPDF()).getNumberOfPages()) {
            // Passing the 1-based current number as a 0-based index gives the next page: on page
            // 3, getPage(3) is page 4.
            panel.setPage(pdf.getPage(page.getPageNumber()));
        }
    }
}
