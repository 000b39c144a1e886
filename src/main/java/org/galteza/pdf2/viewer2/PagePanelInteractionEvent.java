package org.galteza.pdf2.viewer2;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import org.galteza.pdf2.PDFPage;

/**
 * A mouse action on a {@link PagePanel}: the type is the MouseEvent's, and the point is in the
 * page's user space (points from the bottom left corner).
 */
public class PagePanelInteractionEvent {
    private final PagePanel panel;
    private final MouseEvent event;
    private final Point2D point;

    PagePanelInteractionEvent(PagePanel panel, MouseEvent event, Point2D point) {
        this.panel = panel;
        this.event = event;
        this.point = point;
    }

    public PagePanel getPagePanel() {
        return panel;
    }

    public PDFPage getPage() {
        return panel.getPage();
    }

    public MouseEvent getMouseEvent() {
        return event;
    }

    /**
     * One of "mousePressed", "mouseReleased", "mouseClicked", "mouseMoved", "mouseDragged",
     * "mouseEntered" or "mouseExited"
     */
    public String getType() {
        switch (event.getID()) {
            case MouseEvent.MOUSE_PRESSED: return "mousePressed";
            case MouseEvent.MOUSE_RELEASED: return "mouseReleased";
            case MouseEvent.MOUSE_CLICKED: return "mouseClicked";
            case MouseEvent.MOUSE_DRAGGED: return "mouseDragged";
            case MouseEvent.MOUSE_ENTERED: return "mouseEntered";
            case MouseEvent.MOUSE_EXITED: return "mouseExited";
            default: return "mouseMoved";
        }
    }

    public Point2D getPagePoint() {
        return point;
    }

    public String toString() {
        return "[I:" + getType() + "]";
    }
}
