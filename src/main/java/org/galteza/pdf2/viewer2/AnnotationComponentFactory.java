package org.galteza.pdf2.viewer2;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.galteza.pdf2.PDFAnnotation;

/**
 * A feature that makes the component laid over the page for each annotation it
 * {@link #matches}. The page's own image shows the annotation; the component takes the mouse.
 */
public abstract class AnnotationComponentFactory extends ViewerFeature {

    public AnnotationComponentFactory(String name) {
        super(name);
    }

    /**
     * Whether this factory makes the component for the annotation
     */
    public abstract boolean matches(PDFAnnotation annotation);

    /**
     * Create the component of the annotation on the PagePanel: by default a transparent one,
     * which the PagePanel places over the annotation's rectangle.
     */
    public JComponent createComponent(PagePanel pagePanel, PDFAnnotation annotation) {
        JPanel c = new JPanel(null);
        c.setOpaque(false);
        return c;
    }

    /**
     * Let the user drag the component across the page: the annotation is moved where it is
     * dropped, and the document marked as changed. With <code>redraw</code>, the page is drawn
     * again after the move.
     */
    public void makeComponentDraggable(final JComponent component, final PDFAnnotation annotation, final boolean redraw) {
        component.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        MouseAdapter drag = new MouseAdapter() {
            Point start;
            Point origin;
            public void mousePressed(MouseEvent e) {
                start = e.getLocationOnScreen();
                origin = component.getLocation();
                component.setBorder(BorderFactory.createLineBorder(Color.blue));
            }
            public void mouseDragged(MouseEvent e) {
                if (start != null) {
                    Point p = e.getLocationOnScreen();
                    component.setLocation(origin.x + p.x - start.x, origin.y + p.y - start.y);
                }
            }
            public void mouseReleased(MouseEvent e) {
                if (start == null) {
                    return;
                }
                start = null;
                component.setBorder(null);
                PagePanel panel = (PagePanel)javax.swing.SwingUtilities.getAncestorOfClass(PagePanel.class, component);
                if (panel == null || component.getLocation().equals(origin)) {
                    return;
                }
                float[] r = annotation.getRectangle();
                Point2D p1 = panel.getPDFPoint(origin.x, origin.y);
                Point2D p2 = panel.getPDFPoint(component.getX(), component.getY());
                float dx = (float)(p2.getX() - p1.getX()), dy = (float)(p2.getY() - p1.getY());
                annotation.setRectangle(r[0] + dx, r[1] + dy, r[2] + dx, r[3] + dy);
                panel.getDocumentPanel().setDirty(true);
                if (redraw) {
                    panel.getDocumentPanel().redraw(annotation.getPage());
                }
            }
        };
        component.addMouseListener(drag);
        component.addMouseMotionListener(drag);
    }
}
