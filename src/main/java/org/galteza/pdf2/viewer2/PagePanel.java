/*
 * Shows one page of a PDF document in a Swing panel, rendering it on a background thread so the
 * event thread stays free. setPage marks any earlier PageUpdateTask inactive and starts a new one;
 * that task gets a painter from the document panel's parser, then hands each step to the event
 * thread through invokeAndWait or invokeLater: draw the image, add or restack one component per
 * annotation, place the components, and notify listeners. The shared state (page, image, box,
 * scale, annotationComponents and the children) is changed only inside those event-thread steps,
 * and each step checks the task's active flag so a superseded task stops. Mouse actions are
 * converted to page user-space points and passed to interaction listeners.
 */
package org.galteza.pdf2.viewer2;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.galteza.pdf2.PDFAnnotation;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFParser;
import org.galteza.pdf2.PagePainter;

/**
 * Displays one page of the document: the page is rendered in the background by a
 * {@link PageUpdateTask}, and each annotation gets a component over it from the viewer's
 * {@link AnnotationComponentFactory} features.
 */
public class PagePanel extends JPanel {
    /**
     * Supplies the viewer's features and JavaScript manager, the parser, and the current DPI and
     * zoom.
     */
    private final DocumentPanel docpanel;
    /** The page drawn now */
    PDFPage page;
    /** The component of each annotation on the page */
    final Map annotationComponents = new HashMap();
    /**
     * Guarded by its own lock because events can be fired from any thread; interaction listeners
     * are only touched on the event thread, so that list has no lock.
     */
    private final List listeners = new ArrayList();
    private final List interactionListeners = new ArrayList();
    /**
     * The last rendered image; it is painted at the panel's origin, with the annotation components
     * on top of it.
     */
    private BufferedImage image;
    /**
     * The user-space area {x1, y1, x2, y2} of the rendered image; while it is null, getPDFPoint
     * and getAWTPoint return the point unchanged.
     */
    private float[] box;
    /**
     * Pixels per PDF point, which is dpi * zoom / 72.
     */
    private float scale = 1;
    /**
     * The newest render task; setPage marks it inactive before replacing it.
     */
    private PageUpdateTask task;

    PagePanel(DocumentPanel docpanel) {
        // A null layout, because updateComponent places each annotation component itself with
        // setBounds.
        super(null);
        this.docpanel = docpanel;
        setBackground(Color.white);
        // Press, release, click, move and drag all go to interaction(); enter and exit events are
        // not forwarded.
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent e) { interaction(e); }
            public void mouseReleased(MouseEvent e) { interaction(e); }
            public void mouseClicked(MouseEvent e) { interaction(e); }
            public void mouseMoved(MouseEvent e) { interaction(e); }
            public void mouseDragged(MouseEvent e) { interaction(e); }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    public DocumentPanel getDocumentPanel() {
        return docpanel;
    }

    /**
     * Return the page displayed, or null if none has been drawn yet
     */
    public PDFPage getPage() {
        return page;
    }

    public void addPagePanelListener(PagePanelListener l) {
        synchronized (listeners) {
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }

    public void removePagePanelListener(PagePanelListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    public void addPagePanelInteractionListener(PagePanelInteractionListener l) {
        if (!interactionListeners.contains(l)) {
            interactionListeners.add(l);
        }
    }

    public void removePagePanelInteractionListener(PagePanelInteractionListener l) {
        interactionListeners.remove(l);
    }

    /**
     * Listeners are copied while the lock is held and called after it is released, so a listener
     * can add or remove listeners without a ConcurrentModificationException.
     */
    void firePagePanelEvent(PagePanelEvent event) {
        Object[] l;
        synchronized (listeners) {
            l = listeners.toArray();
        }
        for (int i = 0; i < l.length; i++) {
            ((PagePanelListener)l[i]).pageUpdated(event);
        }
    }

    /**
     * Ignored until a page has been rendered, because the point conversion needs its box.
     */
    private void interaction(MouseEvent e) {
        if (page == null) {
            return;
        }
        Point2D point = getPDFPoint(e.getX(), e.getY());
        // The JavaScript manager gets the position before the listeners run.
        docpanel.getViewer().getJSManager().setLastMousePosition(docpanel.getPDF(), point);
        PagePanelInteractionEvent event = new PagePanelInteractionEvent(this, e, point);
        // A snapshot, so a listener may remove itself while the event is being dispatched.
        Object[] l = interactionListeners.toArray();
        for (int i = 0; i < l.length; i++) {
            ((PagePanelInteractionListener)l[i]).pageAction(event);
        }
    }

    /**
     * Convert a point on this panel to a point in the page's user space
     */
    public Point2D getPDFPoint(int x, int y) {
        // Before the first render there is no scale to apply.
        if (box == null) {
            return new Point2D.Float(x, y);
        }
        // The y axis flips: panel y grows downward and page y grows upward from box[1]. For
        // example, with box {0,0,612,792} and scale 2, the panel point (100,200) becomes (50,692).
        return new Point2D.Float(box[0] + x / scale, box[3] - y / scale);
    }

    /**
     * Convert a point in the page's user space to a point on this panel
     */
    public Point2D getAWTPoint(float x, float y) {
        if (box == null) {
            return new Point2D.Float(x, y);
        }
        // The inverse of getPDFPoint; with the same box and scale, the page point (50,692) maps
        // back to (100,200).
        return new Point2D.Float((x - box[0]) * scale, (box[3] - y) * scale);
    }

    /**
     * Draw <code>page</code> at <code>dpi</code> times <code>zoom</code>, in the background. A
     * "visible" event follows once it is shown (and "hidden" for the page shown before), then
     * "redrawn".
     */
    void setPage(PDFPage page, float dpi, float zoom) {
        // The old task stops at its next check, so it cannot draw its page over this one.
        if (task != null) {
            task.active = false;
        }
        float[] b = page.getBox("ViewBox");
        float s = dpi * zoom / 72;
        // Normalises negative angles as well; -90 gives (-90 + 180) % 180 = 90, which counts as
        // sideways.
        boolean sideways = (page.getPageOrientation() % 180 + 180) % 180 == 90;
        float w = (b[2] - b[0]) * s, h = (b[3] - b[1]) * s;
        // The size is reserved before rendering starts. A 612x792 box at 72 dpi and zoom 1.5 gives
        // s = 1.5, so 918x1188, or 1188x918 when the page is rotated by 90 or 270 degrees.
        setPreferredSize(new Dimension(Math.round(sideways ? h : w), Math.round(sideways ? w : h)));
        revalidate();
        // The "redrawing" event is fired on the caller's thread, before the background thread
        // starts.
        firePagePanelEvent(PagePanelEvent.createRedrawingEvent(this, page));
        task = new PageUpdateTask(this, page, b, dpi, zoom);
        Thread thread = new Thread(task, "PageUpdateTask");
        // A daemon thread, so an unfinished render does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Render the area (x1,y1)-(x2,y2) of the page with the painter, and show it. Annotation
     * components of a previous page are removed.
     */
    void renderPage(PDFPage page, PagePainter painter, float x1, float y1, float x2, float y2, float dpi, float zoom) {
        // The painter is given pixels per inch (dpi * zoom), not the per-point scale.
        BufferedImage img = painter.getSubImage(x1, y1, x2, y2, dpi * zoom);
        // With no image, everything shown before is left unchanged.
        if (img == null) {
            return;
        }
        // A different page makes all the old children and their map entries stale; when the same
        // page is redrawn, its components are kept and only moved.
        if (page != this.page) {
            removeAll();
            annotationComponents.clear();
        }
        this.page = page;
        this.image = img;
        this.box = new float[] { x1, y1, x2, y2 };
        this.scale = dpi * zoom / 72;
        // The actual image size replaces the estimate made in setPage.
        setPreferredSize(new Dimension(img.getWidth(), img.getHeight()));
        revalidate();
        repaint();
    }

    /**
     * Return a new component for the annotation, from the first AnnotationComponentFactory of the
     * viewer that matches it, or null if there is none.
     */
    JComponent createAnnotationComponent(PDFAnnotation annotation) {
        ViewerFeature[] features = docpanel.getViewer().getFeatures();
        for (int i = 0; i < features.length; i++) {
            // Only the first factory whose matches() is true is used. If it creates null, null is
            // returned and later factories are not tried.
            if (features[i] instanceof AnnotationComponentFactory && ((AnnotationComponentFactory)features[i]).matches(annotation)) {
                JComponent c = ((AnnotationComponentFactory)features[i]).createComponent(this, annotation);
                if (c != null) {
                    // updateComponent finds the annotation again through this client property.
                    c.putClientProperty("pdf.annotation", annotation);
                    updateComponent(c, page);
                }
                return c;
            }
        }
        return null;
    }

    /**
     * Move the annotation's component to where its annotation is on the page
     */
    void updateComponent(JComponent component, PDFPage page) {
        // A component without the property, or any component before the first render, is left
        // where it is.
        Object o = component.getClientProperty("pdf.annotation");
        if (o instanceof PDFAnnotation && box != null) {
            float[] r = ((PDFAnnotation)o).getRectangle();
            if (r != null) {
                // Corners may be stored in either order, so the top-left is min x with max y. With
                // r {100,700,200,650}, box {0,0,612,792} and scale 2, p1 is (200,184) and p2 is
                // (400,284), giving bounds (200,184,200,100).
                Point2D p1 = getAWTPoint(Math.min(r[0], r[2]), Math.max(r[1], r[3]));
                Point2D p2 = getAWTPoint(Math.max(r[0], r[2]), Math.min(r[1], r[3]));
                component.setBounds((int)Math.floor(p1.getX()), (int)Math.floor(p1.getY()), (int)Math.ceil(p2.getX() - p1.getX()), (int)Math.ceil(p2.getY() - p1.getY()));
            }
        }
    }

    /**
     * Redraw the page shown now
     */
    public void redraw() {
        if (page != null) {
            // The same page is drawn again at the document panel's current DPI and zoom, for
            // example after a zoom change.
            setPage(page, docpanel.getDPI(), docpanel.getZoom());
        }
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image != null) {
            g.drawImage(image, 0, 0, null);
        }
    }

    /**
     * Draws a page in the background, then shows it and its annotations on the event thread.
     * Setting <code>active</code> to false stops it.
     */
    static class PageUpdateTask implements Runnable {
        final PagePanel panel;
        final PDFPage page;
        final float[] box;
        final float dpi, zoom;
        /**
         * Volatile, because setPage writes it on one thread and the background thread and
         * event-thread steps read it.
         */
        volatile boolean active = true;

        PageUpdateTask(PagePanel panel, PDFPage page, float[] box, float dpi, float zoom) {
            this.panel = panel;
            this.page = page;
            this.box = box;
            this.dpi = dpi;
            this.zoom = zoom;
        }

        /**
         * Return the index among the panel's children for the annotation's component: annotations
         * later on the page are drawn over the ones before them, and children with a lower index
         * are drawn on top.
         */
        int zOrder(PDFAnnotation annotation) {
            // Children with a lower index are painted on top, so the index is the number of later
            // annotations that already have components. With annotations [A,B,C] and components
            // for B and C, zOrder(A) is 2.
            List annotations = panel.page == null ? new ArrayList() : panel.page.getAnnotations();
            int index = 0;
            // An annotation not in the list gives indexOf of -1, so i starts at 0 and the result
            // is 0.
            for (int i = annotations.indexOf(annotation) + 1; i > 0 && i < annotations.size(); i++) {
                if (panel.annotationComponents.get(annotations.get(i)) != null) {
                    index++;
                }
            }
            // Capped so that add and setComponentZOrder get a valid position.
            return Math.min(index, panel.getComponentCount());
        }

        public void run() {
            try {
                SwingUtilities.invokeLater(new WaitCursorSetter(this));
                PDFParser parser = panel.docpanel.getParser();
                if (parser == null || !active) {
                    return;
                }
                // The painter is obtained on this background thread; only drawing the image and
                // changing the panel happen on the event thread.
                PagePainter painter = parser.getPagePainter(page);
                // invokeAndWait blocks until the image is shown, so the annotation steps below see
                // the new page, box and scale.
                SwingUtilities.invokeAndWait(new PageRenderer(this, page, painter, box[0], box[1], box[2], box[3], dpi, zoom));
                if (!active) {
                    return;
                }
                // Annotations added since the page was last shown get their components, and the
                // others are moved to their place in the stacking order.
                List annotations = page.getAnnotations();
                for (int i = 0; active && i < annotations.size(); i++) {
                    PDFAnnotation annotation = (PDFAnnotation)annotations.get(i);
                    JComponent component = (JComponent)panel.annotationComponents.get(annotation);
                    if (component == null) {
                        SwingUtilities.invokeAndWait(new AnnotationAdder(this, annotation, null, null));
                    } else {
                        SwingUtilities.invokeAndWait(new AnnotationReorderer(this, annotation, component));
                    }
                }
                // Run after every annotation has been added, so all components get their final
                // bounds.
                SwingUtilities.invokeAndWait(new ComponentPlacer(this, page));
                if (active) {
                    SwingUtilities.invokeLater(new RedrawnNotifier(this, page));
                }
            } catch (Exception e) {
                if (active) {
                    // invokeAndWait wraps an event-thread exception in InvocationTargetException,
                    // so the cause is shown instead. A superseded task stays silent.
                    Util.displayThrowable(e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e, panel);
                }
            } finally {
                // Reached on every exit, including early returns, so the wait cursor is always
                // taken down.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        panel.setCursor(Cursor.getDefaultCursor());
                    }
                });
            }
        }
    }

    static class WaitCursorSetter implements Runnable {
        final PagePanel.PageUpdateTask task;

        WaitCursorSetter(PagePanel.PageUpdateTask task) {
            this.task = task;
        }

        public void run() {
            this.task.panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
    }

    static class AnnotationReorderer implements Runnable {
        final PDFAnnotation annotation;
        final JComponent target;
        final PagePanel.PageUpdateTask task;

        AnnotationReorderer(PagePanel.PageUpdateTask task, PDFAnnotation annotation, JComponent target) {
            this.task = task;
            this.annotation = annotation;
            this.target = target;
        }

        public void run() {
            int index = this.task.zOrder(this.annotation);

            try {
                // setComponentZOrder needs the target to already be a child of the panel.
                this.task.panel.setComponentZOrder(this.target, index);
            } catch (Throwable e) {
                // Reordering failed, so add the component at that position instead
                PagePanel panel = this.task.panel;
                JComponent component = this.target;
                int position = index;

                try {
                    // -1 tells Container.add to append at the end.
                    if (index == this.task.panel.getComponentCount()) {
                        position = -1;
                    }
                } catch (Throwable e2) {
                    throw e2;
                }

                panel.add(component, position);
            }

            this.target.repaint();
        }
    }

    static class AnnotationAdder implements Runnable {
        final PDFAnnotation annotation;
        final BufferedImage[] images;
        final Composite[] composites;
        final PagePanel.PageUpdateTask task;

        AnnotationAdder(PagePanel.PageUpdateTask task, PDFAnnotation annotation, BufferedImage[] images, Composite[] composites) {
            this.task = task;
            this.annotation = annotation;
            this.images = images;
            this.composites = composites;
        }

        public void run() {
            JComponent component = (JComponent)this.task.panel.annotationComponents.get(this.annotation);
            // Checked again on the event thread because an earlier step may have created the
            // component already.
            if (this.task.active && component == null) {
                component = this.task.panel.createAnnotationComponent(this.annotation);
            }

            // Only annotations still attached to a page get a component.
            if (this.task.active && component != null && this.annotation.getPage() != null) {
                this.task.panel.annotationComponents.put(this.annotation, component);
                int index = this.task.zOrder(this.annotation);
                this.task.panel.add(component, index == this.task.panel.getComponentCount() ? -1 : index);
                component.putClientProperty("images", this.images);
                component.putClientProperty("imagecomposites", this.composites);
            }

        }
    }

    static class ComponentPlacer implements Runnable {
        final PDFPage page;
        final PagePanel.PageUpdateTask task;

        ComponentPlacer(PagePanel.PageUpdateTask task, PDFPage page) {
            this.task = task;
            this.page = page;
        }

        public void run() {
            // Goes from the last child to the first and stops as soon as a newer setPage
            // deactivates the task.
            for(int i = this.task.panel.getComponentCount() - 1; this.task.active && i >= 0; --i) {
                this.task.panel.updateComponent((JComponent)this.task.panel.getComponent(i), this.page);
            }

        }
    }

    static class PageRenderer implements Runnable {
        final PDFPage page;
        final PagePainter painter;
        final float x1;
        final float y1;
        final float x2;
        final float y2;
        final float dpi;
        final float zoom;
        final PagePanel.PageUpdateTask task;

        PageRenderer(PagePanel.PageUpdateTask task, PDFPage page, PagePainter painter, float x1, float y1, float x2, float y2, float dpi, float zoom) {
            this.task = task;
            this.page = page;
            this.painter = painter;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.dpi = dpi;
            this.zoom = zoom;
        }

        public void run() {
            // A task made inactive by a newer setPage must not draw its page over the newer one.
            if (!this.task.active) {
                return;
            }

            // Taken before renderPage replaces panel.page; it decides whether the annotations must
            // be rebuilt and which page gets the "hidden" event.
            PDFPage previousPage = this.task.panel.page;
            this.task.panel.renderPage(this.page, this.painter, this.x1, this.y1, this.x2, this.y2, this.dpi, this.zoom);
            int index = this.task.panel.getComponentCount() - 1;

            // Existing children are moved to match the new box and scale.
            while(this.task.active && index >= 0) {
                this.task.panel.updateComponent((JComponent)this.task.panel.getComponent(index), this.page);
                --index;
            }

            if (this.task.active && this.page != previousPage) {
                // After a page change, renderPage has removed all the children, so the annotations
                // are given components again here.
                List annotations = this.task.panel.page.getAnnotations();
                int i = 0;

                addAnnotations:
                while(true) {
                    while(true) {
                        // The events are fired only after every annotation has its component; an
                        // inactive task returns without firing them.
                        if (!this.task.active || i >= annotations.size()) {
                            if (!this.task.active) {
                                return;
                            }

                            this.task.panel.repaint();
                            this.task.panel.firePagePanelEvent(PagePanelEvent.createPageVisible(this.task.panel, this.page));
                            if (previousPage != null) {
                                this.task.panel.firePagePanelEvent(PagePanelEvent.createPageHidden(this.task.panel, previousPage));
                            }
                            break addAnnotations;
                        }

                        PDFAnnotation annotation = (PDFAnnotation)annotations.get(i);
                        JComponent component = (JComponent)this.task.panel.annotationComponents.get(annotation);
                        if (component == null) {
                            component = this.task.panel.createAnnotationComponent(annotation);
                        }

                        if (component != null) {
                            // Appended in page order; the reorder pass in PageUpdateTask.run later
                            // puts them in stacking order.
                            this.task.panel.add(component);
                            this.task.panel.annotationComponents.put(annotation, component);
                        }

                        ++i;
                    }
                }
            }

        }
    }

    static class RedrawnNotifier implements Runnable {
        final PDFPage page;
        final PagePanel.PageUpdateTask task;

        RedrawnNotifier(PagePanel.PageUpdateTask task, PDFPage page) {
            this.task = task;
            this.page = page;
        }

        public void run() {
            // Posted with invokeLater after the placement step, so listeners hear "redrawn" only
            // once everything is in place.
            this.task.panel.firePagePanelEvent(PagePanelEvent.createPageRedrawn(this.task.panel, this.page));
        }
    }
}
