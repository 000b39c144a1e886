package org.galteza.pdf2.viewer;

import java.awt.event.KeyEvent;

/**
 * An object that encapsulates a keyboard event on a PDF viewport.
 */
public final class PDFKeyEvent {
	private final KeyEvent keyEvent;
	private final PDFViewport viewport;

	/**
	 * Package-private, so only this package creates key events. The AWT event is exposed
	 * unchanged.
	 */
	PDFKeyEvent(KeyEvent keyEvent, PDFViewport viewport) {
		this.keyEvent = keyEvent;
		this.viewport = viewport;
	}

	/**
	 * Return the AWT KeyEvent that caused this event
	 */
	public KeyEvent getKeyEvent() {
		return keyEvent;
	}

}
