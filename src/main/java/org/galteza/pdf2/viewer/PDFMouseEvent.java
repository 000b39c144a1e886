package org.galteza.pdf2.viewer;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import org.galteza.pdf2.PDFAnnotation;
import org.galteza.pdf2.PDFPage;

/**
 * An object that encapsulates a mouse event on a {@link PDFViewport PDFViewport}. Several
 * of the methods on <code>MouseEvent</code> are available here too, and the position
 * on the PDF Page being viewed is available from {@link #getPageX} and {@link #getPageY}.
 * To convert the position to a point relative to some particular annotation, use
 * {@link #getAnnotationPoint getAnnotationPoint()}, for example :
 * <pre>
 *   public void mouseReleased(PDFMouseEvent e) {
 *      PDFAnnotation a = e.getAnnotation();
 *      Point2D p = e.getAnnotationPoint(a);
 *   }
 * </pre>
 *
 * @see MouseEvent
 */
public final class PDFMouseEvent {
	private final MouseEvent mouseEvent;
	private final PDFPage page;
	private final PDFViewport viewport;
	private final float pageX, pageY;

	/**
	 * Package-private. The page coordinates are computed by the caller and stored as given.
	 */
	PDFMouseEvent(MouseEvent mouseEvent, PDFViewport viewport, PDFPage page, float pageX, float pageY) {
		this.mouseEvent = mouseEvent;
		this.viewport = viewport;
		this.page = page;
		this.pageX = pageX;
		this.pageY = pageY;
	}

	/**
	 * Return the AWT MouseEvent that caused this event
	 */
	public MouseEvent getMouseEvent() {
		return mouseEvent;
	}

	/** As in {@link MouseEvent} */
	public int getButton() {
		return mouseEvent.getButton();
	}

	/** As in {@link MouseEvent} */
	public int getClickCount() {
		return mouseEvent.getClickCount();
	}

	/** As in {@link MouseEvent} */
	public Point getPoint() {
		return mouseEvent.getPoint();
	}

	/** As in {@link MouseEvent} */
	public int getX() {
		return mouseEvent.getX();
	}

	/** As in {@link MouseEvent} */
	public int getY() {
		return mouseEvent.getY();
	}

	/** As in {@link MouseEvent} */
	public int getModifiers() {
		return mouseEvent.getModifiers();
	}
	
	/**
	 * Return a Point that represents the position on the page that this
	 * event occured at
	 */
	public Point2D getPagePoint() {
		// Builds a new point on each call, so callers may change it freely.
		return new Point2D.Float(pageX, pageY);
	}
	
	/**
	 * Return the X position on the page that this event occured at
	 */
	public float getPageX() {
		return pageX;
	}
	
	/**
	 * Return the Y position on the page that this event occured at
	 */
	public float getPageY() {
		return pageY;
	}
	
	/**
	 * Return a PDFPage object for the page that this
	 * event occured on.
	 */
	public PDFPage getPage() {
		return page;
	}
	
	/**
	 * Return a PDFAnnotation object for the annotation
	 * that this event occured on, or <i>null</i> if the event
	 * occured outside an annotation.
	 */
	public PDFAnnotation getAnnotation() {
		// Not cached: every call asks the viewport again for the annotation under this event.
		return viewport.getAnnotationAt(this);
	}
	
	/**
	 * Return a point relative to the provided annotation that this mouse event
	 * occured at.
	 * @param annotation an annotation on the page returned by {@link #getPage()}
	 * @throws IllegalArgumentException if the annotation is null or not on the current page
	 */
	public Point2D getAnnotationPoint(PDFAnnotation annotation) {
		// Pages are compared by identity, not equals().
		if (annotation == null || annotation.getPage() != page)
			throw new IllegalArgumentException();
		float[] f = annotation.getRectangle();
		// Offset from the first two rectangle values. For example, page point (150,220) and
		// rectangle origin (100,200) give (50,20).
		return new Point2D.Float(getPageX() - f[0], getPageY() - f[1]);
	}
}
