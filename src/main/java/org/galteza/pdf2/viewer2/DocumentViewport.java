package org.galteza.pdf2.viewer2;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.galteza.pdf2.PDFPage;

/**
 * The part of a {@link DocumentPanel} that shows the pages, in {@link PagePanel}s inside a scroll
 * pane. Subclasses show one page at a time or all of them.
 */
public abstract class DocumentViewport extends JPanel {
    DocumentPanel docpanel;
    /** The thread animating the scroll bars now, if any */
    volatile Thread scrollThread;
    /** How long an animated scroll takes, in milliseconds */
    int animationLength = 300;
    final JScrollPane scrollPane;
    private final List pagePanelListeners = new ArrayList();
    private final List interactionListeners = new ArrayList();
    private final List pagePanels = new ArrayList();

    protected DocumentViewport() {
        super(new BorderLayout());
        scrollPane = new JScrollPane();
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Called by the DocumentPanel when this viewport is set on it, or when its PDF changes.
     */
    void setDocumentPanel(DocumentPanel docpanel) {
        this.docpanel = docpanel;
    }

    public DocumentPanel getDocumentPanel() {
        return docpanel;
    }

    /**
     * Return the page being displayed (or about to be), or null if there is none
     */
    public abstract PDFPage getRenderingPage();

    /**
     * Display the page
     */
    public abstract void setPage(PDFPage page);

    /**
     * Draw the page again, or every page if <code>page</code> is null
     */
    public abstract void redraw(PDFPage page);

    /**
     * Return the panel that displays the page, or null if the page is not displayed
     */
    public abstract PagePanel getPagePanel(PDFPage page);

    /**
     * Add a listener to every PagePanel of this viewport, now and later
     */
    public void addPagePanelListener(PagePanelListener l) {
        if (!pagePanelListeners.contains(l)) {
            pagePanelListeners.add(l);
            for (int i = 0; i < pagePanels.size(); i++) {
                ((PagePanel)pagePanels.get(i)).addPagePanelListener(l);
            }
        }
    }

    public void removePagePanelListener(PagePanelListener l) {
        pagePanelListeners.remove(l);
        for (int i = 0; i < pagePanels.size(); i++) {
            ((PagePanel)pagePanels.get(i)).removePagePanelListener(l);
        }
    }

    /**
     * Add a listener for the mouse on every PagePanel of this viewport, now and later
     */
    public void addPagePanelInteractionListener(PagePanelInteractionListener l) {
        if (!interactionListeners.contains(l)) {
            interactionListeners.add(l);
            for (int i = 0; i < pagePanels.size(); i++) {
                ((PagePanel)pagePanels.get(i)).addPagePanelInteractionListener(l);
            }
        }
    }

    public void removePagePanelInteractionListener(PagePanelInteractionListener l) {
        interactionListeners.remove(l);
        for (int i = 0; i < pagePanels.size(); i++) {
            ((PagePanel)pagePanels.get(i)).removePagePanelInteractionListener(l);
        }
    }

    /**
     * Create a PagePanel with this viewport's listeners
     */
    PagePanel createPagePanel() {
        PagePanel panel = new PagePanel(docpanel);
        for (int i = 0; i < pagePanelListeners.size(); i++) {
            panel.addPagePanelListener((PagePanelListener)pagePanelListeners.get(i));
        }
        for (int i = 0; i < interactionListeners.size(); i++) {
            panel.addPagePanelInteractionListener((PagePanelInteractionListener)interactionListeners.get(i));
        }
        pagePanels.add(panel);
        return panel;
    }

    /**
     * Forget every PagePanel made by {@link #createPagePanel}
     */
    void clearPagePanels() {
        pagePanels.clear();
    }

    /**
     * Scroll the view to (x, y), smoothly if <code>animate</code> is set
     */
    void scrollTo(int x, int y, boolean animate) {
        JScrollBar hsb = scrollPane.getHorizontalScrollBar();
        JScrollBar vsb = scrollPane.getVerticalScrollBar();
        if (animate && animationLength > 0) {
            Thread thread = new AnimatedScroller(this, System.currentTimeMillis(), hsb.getValue(), x, vsb.getValue(), y, vsb, hsb);
            scrollThread = thread;
            thread.setDaemon(true);
            thread.start();
        } else {
            scrollThread = null;
            SwingUtilities.invokeLater(new ScrollSetter(this, hsb, x, vsb, y));
        }
    }
}
