package org.galteza.pdf2.viewer2;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Map;
import java.util.WeakHashMap;

import org.galteza.pdf2.JSCoreMethods;
import org.galteza.pdf2.JSEngine;
import org.galteza.pdf2.JSEvent;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.WidgetAnnotation;

/**
 * Runs the JavaScript of the documents in the viewer, and gives the scripts access to the viewer
 * (the page shown, the zoom, the mouse position).
 */
public class JSManager extends JSCoreMethods {
    private final PDFViewer viewer;
    private final Map mousePositions = new WeakHashMap();
    private JSEngine engine;

    JSManager(PDFViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Return the panel showing the PDF, or null
     */
    public DocumentPanel getDocumentPanel(PDF pdf) {
        return viewer.getDocumentPanel(pdf);
    }

    /**
     * Return the last position of the mouse over a page of the PDF, in the page's user space, or
     * null if the mouse has not been over it
     */
    public Point2D getLastMousePosition(PDF pdf) {
        synchronized (mousePositions) {
            return (Point2D)mousePositions.get(pdf);
        }
    }

    void setLastMousePosition(PDF pdf, Point2D point) {
        if (pdf != null) {
            synchronized (mousePositions) {
                mousePositions.put(pdf, point);
            }
        }
    }

    /**
     * Run the event, returning false if the script cancelled it
     */
    public synchronized boolean runEvent(JSEvent event) {
        if (engine == null) {
            engine = new JSEngine(this);
        }
        return engine.runEvent(event);
    }

    /**
     * Run the "mouse up" script of a form field's widget
     */
    public boolean runEventFieldMouseUp(DocumentPanel panel, WidgetAnnotation annotation, MouseEvent e) {
        boolean modifier = (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK)) != 0;
        return runEvent(JSEvent.createFieldMouseUp(annotation, modifier, e.isShiftDown()));
    }

    /**
     * Run the "focus" script of a form field's widget
     */
    public boolean runEventFieldFocus(DocumentPanel panel, WidgetAnnotation annotation, boolean shift, boolean modifier) {
        return runEvent(JSEvent.createFieldFocus(annotation, shift, modifier));
    }

    /**
     * Run the "blur" script of a form field's widget
     */
    public boolean runEventFieldBlur(DocumentPanel panel, WidgetAnnotation annotation, boolean shift, boolean modifier) {
        return runEvent(JSEvent.createFieldBlur(annotation, shift, modifier));
    }
}
