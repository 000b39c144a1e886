package org.galteza.pdf2.viewer2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFParser;

/**
 * The panel showing one document in the viewer (the content pane of its internal frame): its
 * {@link DocumentViewport} with the pages, and the side panels the document needs.
 */
public class DocumentPanel extends JPanel {
    private final PDFViewer viewer;
    private PDF pdf;
    private PDFParser parser;
    private DocumentViewport viewport;
    private final List listeners = new ArrayList();
    private final List sidePanels = new ArrayList();
    private final JTabbedPane sideTabs;
    private final JSplitPane split;
    private boolean dirty;
    private float zoom = 1;

    public DocumentPanel(PDFViewer viewer) {
        super(new BorderLayout());
        this.viewer = viewer;
        sideTabs = new JTabbedPane();
        sideTabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                showSidePanel(sideTabs.getSelectedComponent());
            }
        });
        split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        split.setOneTouchExpandable(true);
        split.setLeftComponent(sideTabs);
        setViewport(new SinglePageDocumentViewport());
        add(split, BorderLayout.CENTER);
        sideTabs.setVisible(false);

        InputMap im = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap am = getActionMap();
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_DOWN_MASK), "FirstPage");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK), "LastPage");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "NextPage");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "PreviousPage");
        am.put("FirstPage", new FirstPageAction("FirstPage", this));
        am.put("LastPage", new LastPageAction("LastPage", this));
        am.put("NextPage", new NextPageAction("NextPage", this));
        am.put("PreviousPage", new PreviousPageAction("PreviousPage", this));
    }

    public PDFViewer getViewer() {
        return viewer;
    }

    /**
     * Return the document shown, or null
     */
    public PDF getPDF() {
        return pdf;
    }

    /**
     * Return the parser that renders the document, or null if there is no document
     */
    public PDFParser getParser() {
        return parser;
    }

    /**
     * Show the document, or with null release the one shown (a "closing" event is raised first).
     */
    public void setPDF(PDF pdf) {
        if (this.pdf != null) {
            raiseDocumentPanelEvent(DocumentPanelEvent.closingEvent(this));
            for (int i = 0; i < sidePanels.size(); i++) {
                ((SidePanel)sidePanels.get(i)).setDocumentPanel(null);
            }
            sidePanels.clear();
            sideTabs.removeAll();
        }
        this.pdf = pdf;
        this.parser = pdf == null ? null : new PDFParser(pdf);
        viewport.setDocumentPanel(this);
        if (pdf != null) {
            ViewerFeature[] features = viewer.getFeatures();
            for (int i = 0; i < features.length; i++) {
                if (features[i] instanceof SidePanelFactory && ((SidePanelFactory)features[i]).isSidePanelRequired(pdf)) {
                    SidePanel side = ((SidePanelFactory)features[i]).createSidePanel();
                    if (side instanceof Component) {
                        sidePanels.add(side);
                        side.setDocumentPanel(this);
                        sideTabs.addTab(PDFViewer.getLabel(side.getName()), (Component)side);
                    }
                }
            }
            sideTabs.setVisible(sideTabs.getTabCount() > 0);
            // Once the side panels have settled (their workers may not have been waiting when first
            // told), they are asked to draw the document
            final PDF loaded = pdf;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (DocumentPanel.this.pdf == loaded) {
                        for (int i = 0; i < sidePanels.size(); i++) {
                            ((SidePanel)sidePanels.get(i)).redraw(loaded);
                        }
                    }
                }
            });
            split.setDividerLocation(sideTabs.getTabCount() > 0 ? 180 : 0);
            raiseDocumentPanelEvent(DocumentPanelEvent.loadedEvent(this));
            if (pdf.getNumberOfPages() > 0) {
                setPage(pdf.getPage(0));
            }
        }
    }

    private void showSidePanel(Component selected) {
        for (int i = 0; i < sidePanels.size(); i++) {
            SidePanel side = (SidePanel)sidePanels.get(i);
            if (side == selected) {
                side.panelVisible();
            } else {
                side.panelHidden();
            }
        }
    }

    public DocumentViewport getViewport() {
        return viewport;
    }

    /**
     * Show the pages in another viewport (single page or multiple pages)
     */
    public void setViewport(DocumentViewport viewport) {
        PDFPage page = this.viewport == null ? null : this.viewport.getRenderingPage();
        this.viewport = viewport;
        split.setRightComponent(viewport);
        viewport.setDocumentPanel(this);
        raiseDocumentPanelEvent(DocumentPanelEvent.viewportChangedEvent(this));
        if (page != null) {
            viewport.setPage(page);
        }
    }

    /**
     * Return the page displayed now, or null
     */
    public PDFPage getPage() {
        return viewport.getRenderingPage();
    }

    /**
     * Display the page, which must be in this document
     */
    public void setPage(PDFPage page) {
        viewport.setPage(page);
    }

    /**
     * Return the number of the page displayed now, counting from 0
     */
    public int getPageNumber() {
        PDFPage page = getPage();
        return page == null ? 0 : page.getPageNumber() - 1;
    }

    /**
     * Display the page with this number, counting from 0
     */
    public void setPageNumber(int pageNumber) {
        if (pdf != null && pageNumber >= 0 && pageNumber < pdf.getNumberOfPages()) {
            setPage(pdf.getPage(pageNumber));
        }
    }

    /**
     * Return the zoom: 1 shows the page at its size
     */
    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        if (zoom > 0 && zoom != this.zoom) {
            this.zoom = zoom;
            PDFPage page = getPage();
            viewport.setDocumentPanel(this);
            if (page != null) {
                viewport.setPage(page);
            }
        }
    }

    /**
     * Return the resolution the pages are shown at when the zoom is 1
     */
    float getDPI() {
        return 72;
    }

    /**
     * Whether the document has changes that have not been saved
     */
    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Draw again what shows <code>o</code>: a page of the document, or everything for the
     * document itself (or null). The side panels get the hint too.
     */
    public void redraw(Object o) {
        if (pdf == null) {
            return;
        }
        viewport.redraw(o instanceof PDFPage ? (PDFPage)o : null);
        for (int i = 0; i < sidePanels.size(); i++) {
            ((SidePanel)sidePanels.get(i)).redraw(o);
        }
    }

    /**
     * Run the action with the first of the viewer's {@link ActionHandler}s that matches it, and
     * return false if there is none
     */
    public boolean runAction(PDFAction action) {
        ViewerFeature[] features = viewer.getFeatures();
        for (int i = 0; i < features.length; i++) {
            if (features[i] instanceof ActionHandler && ((ActionHandler)features[i]).matches(this, action)) {
                ((ActionHandler)features[i]).run(this, action);
                return true;
            }
        }
        return false;
    }

    /**
     * Return the viewer's JavaScript manager
     */
    public JSManager getJSManager() {
        return viewer.getJSManager();
    }

    public void addDocumentPanelListener(DocumentPanelListener l) {
        synchronized (listeners) {
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }

    public void removeDocumentPanelListener(DocumentPanelListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Send the event to this panel's listeners, then to the viewer's
     */
    void raiseDocumentPanelEvent(DocumentPanelEvent event) {
        Object[] l;
        synchronized (listeners) {
            l = listeners.toArray();
        }
        for (int i = 0; i < l.length; i++) {
            ((DocumentPanelListener)l[i]).documentUpdated(event);
        }
        viewer.raiseDocumentPanelEvent(event);
    }
}
