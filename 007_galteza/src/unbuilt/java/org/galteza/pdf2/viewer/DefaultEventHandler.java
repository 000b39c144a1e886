package org.galteza.pdf2.viewer;

import java.awt.Cursor;

import org.galteza.pdf2.AnnotationLink;
import org.galteza.pdf2.Event;
import org.galteza.pdf2.PDFAnnotation;
import org.galteza.pdf2.WidgetAnnotation;

/**
 * The default EventHandler holds the behaviour that should
 * occur when the user interacts with the viewport with the mouse -
 * clicking on links and widget annotations - and changing
 * the cursor appropriately.
 */
public class DefaultEventHandler extends EventHandler {
	private PDFAnnotation hoveredAnnotation;

	/**
	 * Create a new DefaultEventHandler. Note a DefaultEventHandler currently takes no
	 * configuration options
	 */
	public DefaultEventHandler() {
		// Subscribes to mouse and mouse-motion events only, so no key methods are called on this
		// handler.
		super(EventHandler.TYPE_MOUSE | EventHandler.TYPE_MOUSEMOTION);
	}

	/**
	 * Runs the widget's MOUSEDOWN action. Links get nothing on press; they act only in
	 * mouseClicked.
	 */
	public void mousePressed(PDFMouseEvent e) {
		PDFAnnotation annot = e.getAnnotation();
		if (annot!=null && (annot instanceof WidgetAnnotation)) {
			getViewport().runAction(((WidgetAnnotation)annot).getAction(Event.MOUSEDOWN));
		}
	}

	public void mouseReleased(PDFMouseEvent e) {
		PDFAnnotation annot = e.getAnnotation();
		if (annot!=null && (annot instanceof WidgetAnnotation)) {
			getViewport().runAction(((WidgetAnnotation)annot).getAction(Event.MOUSEUP));
		}
	}

	/**
	 * Compares by identity, so moving within the same annotation does nothing. On a change,
	 * MOUSEOUT for the old widget runs before MOUSEOVER for the new one. The field is updated
	 * last, so both actions see the change once.
	 */
	public void mouseMoved(PDFMouseEvent e) {
		PDFAnnotation newannot = e.getAnnotation();
		if (hoveredAnnotation!=newannot) {
			PDFViewport viewport = getViewport();
			// Resets first so leaving every annotation restores the default cursor; any
			// annotation, not only widgets, then gets the hand.
			viewport.setCursor(Cursor.getDefaultCursor());
			if (hoveredAnnotation instanceof WidgetAnnotation) {
				viewport.runAction(((WidgetAnnotation)hoveredAnnotation).getAction(Event.MOUSEOUT));
			}
			if (newannot!=null) {
				viewport.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				if (newannot instanceof WidgetAnnotation) {
					viewport.runAction(((WidgetAnnotation)newannot).getAction(Event.MOUSEOVER));
				}
			}
			hoveredAnnotation = newannot;
		}
	}

	/**
	 * Links run their single action on click, not on press or release.
	 */
	public void mouseClicked(PDFMouseEvent e) {
		PDFAnnotation annot = e.getAnnotation();
		if (annot != null) {
			e.getAnnotationPoint(annot);
			if (annot instanceof AnnotationLink) {
				getViewport().runAction(((AnnotationLink)annot).getAction());
			}
		}
	}
}
