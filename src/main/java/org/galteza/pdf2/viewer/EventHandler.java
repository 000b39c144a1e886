package org.galteza.pdf2.viewer;

/**
 * <p>Handles mouse, keyboard and navigation events as they occur on a
 * {@link PDFViewport}. Subclasses override the methods for the events they
 * are interested in; the type mask passed to the constructor says which kinds
 * of event the handler wants to receive.</p>
 */

public class EventHandler {
	/**
	 * Indicates the handler should be notified of mouse events
	 */
	public final static int TYPE_MOUSE            = 0x0001;
	
	/**
	 * Indicates the handler should be notified of mouse motions
	 */
	public final static int TYPE_MOUSEMOTION      = 0x0002;

	/**
	 * Indicates the handler should be notified of keyboard events
	 */
	public final static int TYPE_KEYBOARD         = 0x0004;
	
	/**
	 * Bitmask of TYPE_ constants, combined with |, for example TYPE_MOUSE | TYPE_KEYBOARD =
	 * 0x0005.
	 */
	private final int type;
	private PDFViewport viewport;

	/**
	 * Create a new event handler, specifying which of the TYPE_ event masks
	 * the event handler is interested in receiving events for.
	 */
	public EventHandler(int type) {
		this.type = type;
	}

	/**
	 * Package-private so only code in this package can read the mask.
	 */
	final int getType() {
		return type;
	}

	/**
	 * Until this is called, getViewport returns null, so subclasses must not use the viewport from
	 * their constructor.
	 */
	final void setViewport(PDFViewport viewport) {
		this.viewport = viewport;
	}
	
	/**
	 * Return the viewport that this listener is watching, or <i>null</i>
	 * if it's not listening to one.
	 */
	public final PDFViewport getViewport() {
		return viewport;
	}

	/**
	 * Called by a viewport when the page it's containing has been displayed.
	 */
	public void pageDisplayed(PDFNavigationEvent e) {
	}
	
	/**
	 * Called by a viewport when the page it's containing has
	 * changed to another page.
	 */
	public void pageHidden(PDFNavigationEvent e) {
	}

	/**
	 * All event methods do nothing by default, so subclasses override only the events they handle.
	 */
	public void mousePressed(PDFMouseEvent e) {
	}
	
	public void mouseReleased(PDFMouseEvent e) {
	}

	public void mouseClicked(PDFMouseEvent e) {
	}
	
	public void mouseMoved(PDFMouseEvent e) {
	}
	
	public void mouseDragged(PDFMouseEvent e) {
	}
	
	public void keyPressed(PDFKeyEvent e) {
	}
	
	public void keyReleased(PDFKeyEvent e) {
	}
	
	public void keyTyped(PDFKeyEvent e) {
	}
}
