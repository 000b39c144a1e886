/*
 * Action that moves the document panel to the last page of the PDF being shown.
 */
package org.galteza.pdf2.viewer2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;

final class LastPageAction extends AbstractAction {
    final DocumentPanel panel;

    LastPageAction(String name, DocumentPanel panel) {
        super(name);
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent event) {
        PDFPage page = panel.getViewport().getRenderingPage();
        PDF pdf;
        // pdf is assigned inside the condition only when page is non-null. With 10 pages the last
        // is page 10, fetched as getPage(9).
        if (page != null && page.getPageNumber() != (pdf = page.getPDF()).getNumberOfPages()) {
            panel.setPage(pdf.getPage(pdf.getNumberOfPages()-1));
        }
    }
}
