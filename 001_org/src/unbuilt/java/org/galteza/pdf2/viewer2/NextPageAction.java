/*
 * Swing action that shows the page after the viewport's current one; enabled only while a page is
 * shown and it is not the last.
 */
package org.galteza.pdf2.viewer2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;

final class NextPageAction extends AbstractAction {
	final DocumentPanel panel;

	NextPageAction(String actionName, DocumentPanel panel) {
		super(actionName);
		this.panel = panel;
	}

	/**
	 * Enabled state is worked out from the viewport each time it is asked, not stored.
	 */
	public boolean isEnabled() {
		PDFPage page = panel.getViewport().getRenderingPage();
		return (page!=null && page.getPageNumber()<page.getPDF().getNumberOfPages());
	}

	public void actionPerformed(ActionEvent e) {
		DocumentViewport p = panel.getViewport();
		PDFPage page = p.getRenderingPage();
		PDF pdf;
		if (page!=null && page.getPageNumber()<(pdf=page.getPDF()).getNumberOfPages()) {
			// Page numbers count from 1 and getPage indexes from 0 here, so on page 3 this passes
			// 3 and gets the fourth page.
			panel.setPage(pdf.getPage(page.getPageNumber()));
		}
	}
}
