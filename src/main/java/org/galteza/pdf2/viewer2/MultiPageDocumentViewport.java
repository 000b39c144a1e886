/*
 * Lays out every page of the document in a vertical column inside the scroll pane. Each PagePanel
 * is sized from its page's ViewBox at the panel's DPI and zoom, but is only asked to draw its page
 * once that page enters the view or becomes current. The pages and panels lists run in parallel,
 * and requested records which panels have been given their page. Viewport change events pick the
 * current page from the top of the view. setPage scrolls to a page and holds back that tracking
 * until its scroll has run.
 */
package org.galteza.pdf2.viewer2;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;

/**
 * A {@link DocumentViewport} that displays every page, one under the other. Pages are drawn when
 * they come into view; the current page is the one at the top of the view.
 */
public class MultiPageDocumentViewport extends DocumentViewport implements ChangeListener {
    /**
     * Parallel with pages: index i of each list refers to the same page, as built in
     * setDocumentPanel.
     */
    private final List panels = new ArrayList();
    private final List pages = new ArrayList();
    /**
     * Holds the panels whose setPage has been called; Set.add returning false stops a second draw
     * request for the same panel.
     */
    private final Set requested = new HashSet();
    private final PageTracker tracker = new PageTracker();
    private PDFPage page;
    private final JPanel column;
    /**
     * Set from setPage until one event-queue turn after its scroll, so that stateChanged does not
     * choose a page from an in-between view position.
     */
    private boolean pendingScroll;

    /**
     * Tracks the PagePanel of the current page: it becomes the current page once it is drawn.
     */
    class PageTracker {
        PagePanel pagePanel;
    }

    public MultiPageDocumentViewport() {
        super();
        column = new JPanel();
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        column.setBackground(Color.gray);
        scrollPane.setViewportView(column);
        // This listener makes stateChanged run whenever the view's position or size changes.
        scrollPane.getViewport().addChangeListener(this);
    }

    /**
     * Clears all state before rebuilding, so a null panel or PDF leaves an empty column. Each
     * PagePanel sits in a centred FlowLayout holder with 5-pixel vertical gaps; the holder's
     * bounds are what the scrolling and visibility tests read.
     */
    void setDocumentPanel(DocumentPanel docpanel) {
        super.setDocumentPanel(docpanel);
        clearPagePanels();
        panels.clear();
        pages.clear();
        requested.clear();
        column.removeAll();
        page = null;
        tracker.pagePanel = null;
        PDF pdf = docpanel == null ? null : docpanel.getPDF();
        if (pdf != null) {
            List l = pdf.getPages();
            for (int i = 0; i < l.size(); i++) {
                PagePanel panel = createPagePanel();
                JPanel holder = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 5));
                holder.setOpaque(false);
                holder.add(panel);
                panel.setBorder(BorderFactory.createLineBorder(Color.darkGray));
                pages.add(l.get(i));
                panels.add(panel);
                panel.setPreferredSize(size((PDFPage)l.get(i)));
                column.add(holder);
            }
            // The glue takes the spare height, so the pages stay at the top when the column is
            // shorter than the view.
            column.add(Box.createVerticalGlue());
        }
        column.revalidate();
        column.repaint();
    }

    private java.awt.Dimension size(PDFPage page) {
        float[] b = page.getBox("ViewBox");
        // Pixels per PDF point: 96 DPI at zoom 1 gives 96/72 ≈ 1.333, so a 612x792 box becomes
        // 816x1056.
        float s = docpanel.getDPI() * docpanel.getZoom() / 72;
        int w = Math.round((b[2] - b[0]) * s), h = Math.round((b[3] - b[1]) * s);
        // Handles negative orientations too: -90 gives (-90%180+180)%180 = 90, so width and height
        // swap; 180 gives 0.
        boolean sideways = (page.getPageOrientation() % 180 + 180) % 180 == 90;
        return sideways ? new java.awt.Dimension(h, w) : new java.awt.Dimension(w, h);
    }

    public PDFPage getRenderingPage() {
        return page;
    }

    public void setPage(PDFPage page) {
        int i = pages.indexOf(page);
        if (i < 0) {
            // The document's pages have changed: lay them out again
            setDocumentPanel(docpanel);
            i = pages.indexOf(page);
            if (i < 0) {
                return;
            }
        }
        final PagePanel panel = (PagePanel)panels.get(i);
        // Animates only when a page was already shown and the viewport is on screen; otherwise the
        // view jumps straight to the page.
        final boolean animate = this.page != null && isShowing();
        track(page, panel);
        // Scroll once the pages are laid out; until then the view's moves do not change the page
        pendingScroll = true;
        // Deferred so the layout has settled before the holder's Y is read; the nested invokeLater
        // clears pendingScroll only after events queued meanwhile have run.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                scrollPane.validate();
                scrollTo(0, panel.getParent().getY(), animate);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        pendingScroll = false;
                    }
                });
            }
        });
    }

    /**
     * If the panel already shows the page, the page change is announced now. Otherwise a
     * PageRedrawListener on the tracker announces it after drawing, and drawing is requested
     * unless it already was.
     */
    private void track(PDFPage page, PagePanel panel) {
        this.page = page;
        tracker.pagePanel = panel;
        if (panel.getPage() == page) {
            docpanel.raiseDocumentPanelEvent(DocumentPanelEvent.createPageChanged(docpanel));
        } else {
            panel.addPagePanelListener(new PageRedrawListener(tracker, docpanel));
            if (requested.add(panel)) {
                panel.setPage(page, docpanel.getDPI(), docpanel.getZoom());
            }
        }
    }

    /**
     * A null page means every page. Matching panels are resized, but only those already requested
     * are redrawn; the others draw when they scroll into view.
     */
    public void redraw(PDFPage page) {
        for (int i = 0; i < pages.size(); i++) {
            PagePanel panel = (PagePanel)panels.get(i);
            if (page == null || page == pages.get(i)) {
                panel.setPreferredSize(size((PDFPage)pages.get(i)));
            }
            if ((page == null || page == pages.get(i)) && requested.contains(panel)) {
                // Only the tracked panel gets a listener, so the page-changed event follows the
                // current page's redraw.
                if (panel == tracker.pagePanel) {
                    panel.addPagePanelListener(new PageRedrawListener(tracker, docpanel));
                }
                panel.setPage((PDFPage)pages.get(i), docpanel.getDPI(), docpanel.getZoom());
            }
        }
        column.revalidate();
    }

    public PagePanel getPagePanel(PDFPage page) {
        int i = pages.indexOf(page);
        return i < 0 ? null : (PagePanel)panels.get(i);
    }

    /**
     * When the view moves, draw the pages that came into view, and make the page at the top of
     * the view the current one (unless an animated scroll is running).
     */
    public void stateChanged(ChangeEvent e) {
        if (docpanel == null || panels.isEmpty()) {
            return;
        }
        Rectangle view = scrollPane.getViewport().getViewRect();
        PagePanel top = null;
        int topIndex = -1;
        for (int i = 0; i < panels.size(); i++) {
            PagePanel panel = (PagePanel)panels.get(i);
            Rectangle r = panel.getParent().getBounds();
            if (r.y + r.height > view.y && r.y < view.y + view.height) {
                // Top is the first visible holder with more than 20 px below the view's top edge;
                // a holder showing only its last 10 px loses to the next one.
                if (top == null && r.y + r.height > view.y + 20) {
                    top = panel;
                    topIndex = i;
                }
                if (requested.add(panel)) {
                    panel.setPage((PDFPage)pages.get(i), docpanel.getDPI(), docpanel.getZoom());
                }
            }
        }
        // Tracking is skipped while scrollThread is set or pendingScroll is true, and when the top
        // panel is already the tracked one.
        if (scrollThread == null && !pendingScroll && top != null && top != tracker.pagePanel) {
            track((PDFPage)pages.get(topIndex), top);
        }
    }
}
