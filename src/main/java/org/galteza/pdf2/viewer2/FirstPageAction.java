/*
 * Action that moves the document panel to the first page of the PDF being shown.
 */
package org.galteza.pdf2.viewer2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.galteza.pdf2.PDFPage;

final class FirstPageAction extends AbstractAction {
    final DocumentPanel panel;

    FirstPageAction(String name, DocumentPanel panel) {
        super(name);
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent event) {
        PDFPage page = panel.getViewport().getRenderingPage();
        // Page numbers are 1-based and getPage takes a 0-based index, so page 1 is getPage(0).
        if (page != null && page.getPageNumber() != 1) {
            panel.setPage(page.getPDF().getPage(0));
        }
    }
}
