/*
 * Turns viewer mouse events into annotation actions run through the viewport. Presses and releases
 * on widget annotations run their MOUSEDOWN and MOUSEUP actions, and clicks on link annotations
 * run the link's action. The only state is the last hovered annotation, which mouseMoved compares
 * with the current one so that MOUSEOUT and MOUSEOVER fire once per change and not on every move.
 */
package org.galteza.pdf2.viewer;

import java.awt.Cursor;

import org.galteza.pdf2.AnnotationLink;
import org.galteza.pdf2.Event;
import org.galteza.pdf2.PDFAnnotation;
import org.galteza.pdf2.WidgetAnnotation;

/**
 * Default {@link EventHandler} - provides default behaviour for
 * clicking on {@link AnnotationLink} and {@link WidgetAnnotation}.
 */
public class DefaultEventHandler extends EventHandler 
{
    
    /** The annotation the mouse was over during the last mouseMoved event **/
    private PDFAnnotation lastAnnotation;

    /**
     * Create an EventHandler
     */
    public DefaultEventHandler()
    {
        super(3);
    }

    /**
     * Called when the mouse is pressed
     */
    public void mousePressed(PDFMouseEvent event)
    {
        PDFAnnotation annot = event.getAnnotation();
        if (annot != null)
        {
            if (annot instanceof WidgetAnnotation)
            {
                getViewport().runAction(((WidgetAnnotation)annot).getAction(Event.MOUSEDOWN));
            }
        }
        
    }

    public void mouseReleased(PDFMouseEvent event)
    {
        PDFAnnotation annot = event.getAnnotation();
        if (annot != null)
        {
            if (annot instanceof WidgetAnnotation)
            {
                getViewport().runAction(((WidgetAnnotation)annot).getAction(Event.MOUSEUP));
            }
        }
    }

    public void mouseMoved(PDFMouseEvent event)
    {
        PDFAnnotation annot = event.getAnnotation();
        // Nothing runs while the pointer stays over the same annotation, or over none; work
        // happens only when the annotation under it changes, including to or from null.
        if (lastAnnotation != annot)
        {
            PDFViewport viewport = getViewport();
            // The cursor is reset first so that leaving an annotation for empty space restores the
            // default, and it becomes a hand again below only when a new annotation is entered.
            viewport.setCursor(Cursor.getDefaultCursor());
            if (lastAnnotation instanceof WidgetAnnotation)
            {
                // Exit lastAnnot
                viewport.runAction(((WidgetAnnotation)lastAnnotation).getAction(Event.MOUSEOUT));
            }
            if (annot != null)
            {
                // Enter 
                viewport.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                if (annot instanceof WidgetAnnotation)
                {
                    viewport.runAction(((WidgetAnnotation)annot).getAction(Event.MOUSEOVER));
                }
            }
            lastAnnotation = annot;
        }
    }

    public void mouseClicked(PDFMouseEvent event)
    {
        PDFAnnotation annot = event.getAnnotation();
        if (annot != null)
        {
            event.getAnnotationPoint(annot);
            // Only links act on a click; widget annotations get their actions from press and
            // release instead.
            if (annot instanceof AnnotationLink)
            {
                getViewport().runAction(((AnnotationLink)annot).getAction());
            }
        }
    }

}
