package org.galteza.pdf2.viewer;

import org.galteza.pdf2.PDFPage;

/**
 * An object that encapsulates a navigation event on a {@link PDFViewport PDFViewport}.
 */
public final class PDFNavigationEvent {
	private final PDFPage page;
	private final PDFViewport viewport;

	/**
	 * Package-private. The page is fixed when the event is created.
	 */
	PDFNavigationEvent(PDFViewport viewport, PDFPage page) {
		this.viewport = viewport;
		this.page = page;
	}

	/**
	 * Returns the PDFPage object that this navigation event relates to.
	 */
	public PDFPage getPage() {
		return page;
	}
	
}
