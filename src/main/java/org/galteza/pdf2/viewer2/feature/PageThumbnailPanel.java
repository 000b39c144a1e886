/*
 * Keeps one SinglePagePanel thumbnail per page of the current document in a wrapping, scrollable
 * panel, and lets the user reorder, delete, extract and drop in pages. setDocumentPanel starts a
 * daemon update thread that waits on this object's monitor; setHidden, requestRefresh,
 * refreshThumbnail and moveThumbnails clear upToDate or notify it, and it then syncs the child
 * list on the event thread and renders missing images in the background. Child order is kept equal
 * to the page order, which getThumbnail relies on. A drop either moves selected thumbnails from
 * this or another panel, or starts a PageImportTask for dropped files.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFParser;
import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.DocumentPanelEvent;
import org.galteza.pdf2.viewer2.DocumentPanelListener;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.ViewerFeature;

/**
 * The container for all the small page thumbnails. When the
 * DocumentPanel the thumbnails are relevant to is changed, the setDocumentPanel
 * method will be called, which in turn arranges for the actual rendering
 * code (by SinglePagePanel) to get called.
 */
class PageThumbnailPanel extends JPanel implements Scrollable, DropTargetListener, Runnable, DocumentPanelListener, ActionListener, MouseListener, Autoscroll {

    /**
     * Source of the PDF and of the current page; once null, the update thread's loop ends.
     */
    private DocumentPanel documentPanel;
    /**
     * Read by the update thread outside the lock, hence volatile; hidden starts true so nothing
     * renders until the panel is shown, and upToDate false means the next pass must sync and
     * render.
     */
    private volatile boolean hidden, upToDate;
    /**
     * True only when requested and the document has no encryption handler or grants the Assemble
     * right; it decides whether a popup menu exists, which in turn gates drags and drops.
     */
    private boolean editable;
    /**
     * Only the thread stored here keeps looping in run, so replacing it makes an older thread stop
     * once it next wakes.
     */
    private Thread updateThread;
    private SinglePagePanel selectedThumbnail; // The thumbnail of the current page
    /**
     * Changed by updateSelectedCount and moveThumbnails, and used to size the array of thumbnails
     * moved by a drop.
     */
    private int selectedCount; // The number selected
    /**
     * Null unless editable; holds Delete and, when the viewer has the MultiWindow feature,
     * Extract, which actionPerformed tells apart by their text.
     */
    private JPopupMenu popupMenu;
    
    /**
     * Registers itself as its own mouse listener and drop target; no update thread exists until
     * setDocumentPanel supplies a document.
     */
    PageThumbnailPanel() {
        super(new FlowLayout(FlowLayout.LEFT));
        super.addMouseListener(this);
        new DropTarget(this, this);
        hidden = true;
    }

    public synchronized void setDocumentPanel(DocumentPanel p, boolean editable) {
        documentPanel = p;
        PDF pdf = (p == null) ? null : p.getPDF();
        // With a document a fresh update thread is started; without one, waiters are woken and the
        // old thread interrupted so its loop sees the null panel and ends, and every thumbnail is
        // removed.
        if (pdf != null) {
            p.addDocumentPanelListener(this);
            upToDate = false;
            this.editable = editable && (pdf.getEncryptionHandler() == null || pdf.getEncryptionHandler().hasRight("Assemble"));
            // Assigning a new thread makes any earlier one fail the identity check in run and stop
            // after notifyAll wakes it.
            updateThread = new Thread(this);
            updateThread.setDaemon(true);
            // Two steps below normal priority, so thumbnail rendering yields to other threads.
            updateThread.setPriority(Thread.NORM_PRIORITY-2);
            updateThread.start();
            notifyAll();
            if (this.editable) {
                popupMenu = new JPopupMenu();
                JMenuItem mi = new JMenuItem(UIManager.getString("PDFViewer.Delete"));
                mi.addActionListener(this);
                popupMenu.add(mi);
                if (p.getViewer() != null && p.getViewer().hasFeature(MultiWindow.getInstance())) {
                    mi = new JMenuItem(UIManager.getString("PDFViewer.Extract"));
                    mi.addActionListener(this);
                    popupMenu.add(mi);
                }
            } else {
                popupMenu = null;
            }
        } else {
            this.notifyAll();
            if (updateThread != null) {
                updateThread.interrupt();
            }
            super.removeAll();
        }
        super.revalidate();
        super.repaint();
    }

    public void documentUpdated(DocumentPanelEvent evt) {
        // Only "redrawn" events from the current document panel move the highlight to the
        // thumbnail of the current page.
        if (evt.getType() == "redrawn" && evt.getDocumentPanel() == documentPanel) {
            SinglePagePanel page = selectedThumbnail;
            // getThumbnail maps the page number to a child index, so this is null when the page
            // has no thumbnail at that index.
            selectedThumbnail = getThumbnail(evt.getDocumentPanel().getPage());
            // Selection flags are rewritten only when the current page changes, so repeated
            // redraws of the same page leave an existing multi-page selection alone.
            if (selectedThumbnail != page) {                
                for (int i=0;i<getComponentCount();i++) {
                    SinglePagePanel spp = (SinglePagePanel)getComponent(i);
                    spp.setSelected(spp == selectedThumbnail);
                }
            }
        }
    }
    
    /**
     * Run as a separate thread. This ensures a thumbnail exists for
     * every page in the current document, and that they're all
     * rendered in a background thread.
     */
    public void run() {
        // Each pass first blocks until notified, so work happens only after setDocumentPanel,
        // setHidden, a refresh request or a move.
        while (Thread.currentThread() == updateThread && documentPanel != null && documentPanel.getPDF() != null) {
            try {
                synchronized (this) {
                    // An interrupt from setDocumentPanel(null) is swallowed here; the loop
                    // condition then sees the null panel and exits.
                    wait();
                }
            } catch (InterruptedException e) { }

            // Copied to a local so a concurrent setDocumentPanel cannot swap it halfway through a
            // pass.
            final DocumentPanel p = documentPanel;
            if (p != null && Thread.currentThread() == updateThread) {
                PDFParser parser = p.getParser();
                PDF pdf = p.getPDF();
                if (!hidden && !upToDate && parser != null && pdf != null) {
                    boolean added = false;
                    final List pages = pdf.getPages();
                    try {
                        // Runs on the event thread because it edits the child list: it records
                        // which page indices already have thumbnails and drops any whose page
                        // number is below 1, adds one for each missing page, then moves each
                        // thumbnail to its page's index. Example: a panel holding only page 3 of 3
                        // becomes [3,1,2], and moving page 3 to index 2 gives [1,2,3].
                        final Runnable add = new Runnable() {
                            public void run() {
                                int pdftot = pages.size();
                                BitSet bs = new BitSet(pdftot);
                                for (int i=0;i<getComponentCount();i++) {
                                    // The i-- after a removal keeps the index on the child that
                                    // slid into the freed slot.
                                    int pdfno = ((SinglePagePanel)getComponent(i)).getPage().getPageNumber()-1;
                                    if (pdfno >= 0)
                                        bs.set(pdfno);
                                    else
                                        remove(i--);
                                }
                                for (int i=0;i<pdftot;i++) {
                                    if (!bs.get(i)) {
                                        SinglePagePanel spp = new SinglePagePanel((PDFPage)pages.get(i), 100);
                                        spp.setContainer(PageThumbnailPanel.this);
                                        add(spp);
                                    }
                                }
                                for (int i=0;i<getComponentCount();i++) {
                                    SinglePagePanel spp = (SinglePagePanel)getComponent(i);
                                    int pdfno = spp.getPage().getPageNumber()-1;
                                    if (pdfno != i) {
                                        add(spp, pdfno);
                                    }
                                }
                                revalidate();
                                repaint();
                            }
                        };
                        // invokeAndWait holds this thread until the child list is settled, so the
                        // rendering loop below sees the final order.
                        SwingUtilities.invokeAndWait(add);
                    } catch (InvocationTargetException ite) {
                        // An exception from the sync step is printed and the pass carries on to
                        // rendering.
                        ite.getCause().printStackTrace();
                    } catch (InterruptedException e) {
                    }
                    
                    // Now with the primary EventQueue work done, we can start on generating thumbnails
                    for (int i=0;documentPanel != null && i<getComponentCount();i++) {
                        SinglePagePanel spp = (SinglePagePanel)getComponent(i);
                        if (spp.getPage() == p.getPage()) {
                            selectedThumbnail = spp;
                        }
                        if (spp.hasNoImage()) {
                            spp.renderImage(100);
                            // A pass that rendered anything leaves upToDate false, so a later
                            // wake-up checks the pages again.
                            added = true;
                        }
                    }
                    
                    // This should mean every page in the list was processed. 
                    if (!added && pages.size() == getComponentCount()) {
                        upToDate = true;
                    }
                }
            }
        }
    }
    
    /**
     * Show or hide all the thumbnails (used when the panel becomes
     * visible or hidden)
     */
    synchronized void setHidden(boolean b) {
        // Only a real change notifies the update thread; since hidden starts true, showing the
        // panel is what lets the first render pass run.
        if (hidden != b) {
            hidden = b;
            notifyAll();
        }
    }
    
    /**
     * Clear an image in the document panel so it can be regenerated
     */
    synchronized void refreshThumbnail(SinglePagePanel spp) { 
        // A null thumbnail, as getThumbnail returns for a page outside the child range, is
        // ignored.
        if (spp != null) {
            spp.clearImage();
            upToDate = false;
            notifyAll();
        }
    }
    
    /**
     * A new PDF object has been loaded into the viewer - process it
     */
    synchronized void requestRefresh() { 
        upToDate = false;
        notifyAll();
    }
    
    /**
     * Requires an attached document panel; with none this throws NullPointerException.
     */
    public PDF getPDF() {
        return documentPanel.getPDF();
    }
    
    boolean hasPopupMenu() {
        return popupMenu != null;
    }
    
    public DocumentPanel getDocumentPanel() {
        return documentPanel;
    }

    /**
     * Relies on child order matching page order: page number n maps to child n-1, e.g. page 4 to
     * child 3; null for a null page or a number outside the child range.
     */
    SinglePagePanel getThumbnail(PDFPage page) {
        if (page != null) {
            int no = page.getPageNumber()-1;
            if (no >= 0 && no < getComponentCount()) {
                return (SinglePagePanel)getComponent(no);
            }
        }
        return null;
    }
    
    /**
     * Returns the index of the thumbnail under the point. If there is none, returns the component
     * count (append) when the point lies below the last thumbnail or right of it on its row, and
     * -1 otherwise. For example, with the last thumbnail at y=200, height 120, a drop at y=330
     * appends. A panel with no thumbnails takes every drop as an append.
     */
    private int getDropIndex(Point p) {
        SinglePagePanel thumb = null;
        // This technically loops over the wrong components - it should be components whose horizontal range AND vertical offset
        // match, and that takes into account that there's a width/height not literally based on the coordinates of the panel.
        for (int i=0;i<getComponentCount();i++) {
            // After the loop thumb holds the last child, which the append test below measures
            // against.
            thumb = (SinglePagePanel)getComponent(i);
            if (thumb.getBounds().contains(p)) {
                return i;
            }
        }
        if (thumb == null)
            return 0;
        Rectangle r = thumb.getBounds();
        return (p.y > r.y + r.height || (p.x > r.x + r.width && p.y >= r.y)) ? getComponentCount() : -1;
    }
    
    /*
     * RECEIVE OBJECTS FROM FELLOW PageThumbnailPanel, OR POSSIBLY FROM
     * ELSEWHERE.
     */
    public void dragEnter(DropTargetDragEvent dtde) {
        // Drags are accepted only on editable panels (those with a popup menu), only for copy or
        // move actions, and only when some flavour is an in-JVM object or one DragAndDrop can
        // import.
        if (hasPopupMenu() && (dtde.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) != 0) {
            DragAndDrop dd = new DragAndDrop();
            DataFlavor[] dfs = dtde.getCurrentDataFlavors();
            for (int i=0;i<dfs.length;i++) {
                if (dfs[i].isMimeTypeEqual(DataFlavor.javaJVMLocalObjectMimeType) || dd.canImport(dfs[i])) {
                    dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
                    return;
                }
            }
        }        
        dtde.rejectDrag();
    }

    public void drop(final DropTargetDropEvent dtde) {
        // A result of -1 means the point is off every thumbnail and not past the last one, and the
        // drop is rejected.
        final int target = getDropIndex(dtde.getLocation());
        if (hasPopupMenu() && target != -1) {
            try {
                Transferable tr = dtde.getTransferable();
                // The dragged thumbnail may belong to this panel or to another document's panel.
                if (tr.isDataFlavorSupported(SinglePagePanel.dataFlavor)) {
                    final SinglePagePanel page = (SinglePagePanel)tr.getTransferData(SinglePagePanel.dataFlavor);
                    // Dropping a thumbnail onto itself changes nothing but still completes the
                    // drop.
                    if (target < getComponentCount() && getComponent(target) == page) {
                        // doing nothing!
                    } else {
                        dtde.acceptDrop(dtde.getDropAction());
                        final PageThumbnailPanel otherthumbpanel = page.getContainer();
                        // Deferred onto the event queue, so the move runs after dropComplete
                        // below.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // Every selected thumbnail of the source panel moves, not just the
                                // dragged one; the array is sized from the source's selectedCount,
                                // and only the dragged thumbnail stays selected.
                                SinglePagePanel[] pages = new SinglePagePanel[otherthumbpanel.selectedCount];
                                int i, j = 0;
                                // These get moved so unselect in other window
                                for (i=0;i<otherthumbpanel.getComponentCount();i++) {
                                    SinglePagePanel spp = (SinglePagePanel)otherthumbpanel.getComponent(i);
                                    if (spp.isSelected()) {
                                        pages[j++] = spp;
                                        spp.setSelected(spp == page);
                                    }
                                }
                                moveThumbnails(pages, target);
                                revalidate();
                                repaint();
                                // Shows the dragged page, or redraws when that page was already
                                // displayed.
                                if (getDocumentPanel().getPage() != page.getPage()) {
                                    getDocumentPanel().setPage(page.getPage());
                                } else {
                                    getDocumentPanel().redraw(PageThumbnailPanel.this.getPDF()); // Need to redraw *something* on the new document
                                }
                                // A source document left with no pages has its document panel
                                // closed by the viewer.
                                if (otherthumbpanel.getDocumentPanel().getPDF().getNumberOfPages() == 0) {
                                    PDFViewer v = otherthumbpanel.getDocumentPanel().getViewer();
                                    if (v != null) {
                                        v.closeDocumentPanel(otherthumbpanel.getDocumentPanel());
                                    }
                                }
                            }
                        });
                    }
                    dtde.dropComplete(true);
                } else {                    
                    // Anything else is treated as files: DragAndDrop collects dropped files and
                    // ignores URLs, and a PageImportTask inserts their pages at the drop index in
                    // the background.
                    dtde.acceptDrop(dtde.getDropAction());
                    List files = new ArrayList();
                    DragAndDrop dd = new DragAndDrop() {
                        public void action(File f) {
                            files.add(f);
                        }
                        public void action(URL f) {
                        }
                    };
                    if (dd.processTransferable(tr) && files.size() > 0) {
                        PDFViewer viewer = getDocumentPanel().getViewer();
                        ViewerFeature[] features = viewer.getFeatures();
                        new PageImportTask(this, features, viewer, target, files).start(viewer, UIManager.getString("PDFViewer.Loading"));                   
                        dtde.dropComplete(true);
                    }
                }
            } catch (Exception e) {
                // A failure while reading the transfer or starting the import is shown to the user
                // and the drop rejected.
                Util.displayThrowable(e, getDocumentPanel());
                dtde.rejectDrop();
            }
        } else {
            dtde.rejectDrop();
        }

    }
    
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }
    public void dragExit(DropTargetEvent dte) {
    }
    public void dragOver(DropTargetDragEvent dtde) {
    }
    
    /**
     * Move selected thumbnails to the specified location.
     * @param target The target index. Any SPP's being moved into an earlier index
     * don't affect this, but if it's being moved within the same thumbnail panel to
     * a later index, then it doesn't count this thumbnail being removed from it's current
     * place.
     */
    void moveThumbnails(SinglePagePanel spp[], int target) {
                                 
        // An empty array is treated as a caller error.
        if (spp.length == 0) {
            throw new IllegalStateException();
        }
        
        // Move them with an animation
        Map animate = new HashMap();        
        Component[] before = getComponents();
        boolean redraw = false;
        for (int i=0;i<spp.length;i++) {
            SinglePagePanel page = spp[i];
            PDFPage pdfPage = page.getPage();
            // Any thumbnail without an image forces a render pass once the move is done.
            redraw |= page.hasNoImage();
            // A page from another document is removed from that document's page list, and a
            // selected one moves its count from the source panel to this one.
            if (pdfPage.getPDF() != getPDF()) {
                pdfPage.getPDF().getPages().remove(pdfPage);
                if (page.isSelected()) {
                    page.getContainer().selectedCount--;
                    selectedCount++;
                }
            }
            // Example: moving the last of 5 own thumbnails to target 5 adjusts target to 4, since
            // add removes it first and index 5 would then exceed the 4 remaining children.
            if (target + i  == getComponentCount() && page.getContainer() == this) {
                // A thumbnail already in this panel is removed before being re-added at the end, so step back one
                target--;
            }
            // The thumbnail goes to index target+i and its page to the same position in this
            // document's page list, keeping child order equal to page order.
            add(page, target+i);
            getPDF().getPages().add(target+i, pdfPage);
        }
        if (redraw) {
            upToDate = false;
            // notifyAll requires holding this object's monitor, hence the synchronized block.
            synchronized (this) {
                notifyAll();
            }
        }
        // Layout hasn't run yet, so a moved child still has its old bounds: x,y store that start
        // and width,height the offset to the slot's previous occupant, where it will end up.
        // Example: start (120,10), slot at (10,130) gives (120,10,-110,120). Slots beyond the old
        // count are not animated, but every changed slot gets this panel as its container.
        Component[] after = getComponents();
        for (int i=0;i<after.length;i++) {
            Component b = i < before.length ? before[i] : null;
            Component a = after[i];
            if (b != a) {
                if (b != null) {
                    Rectangle rb = b.getBounds();
                    Rectangle ra = a.getBounds();                    
                    animate.put(a, new Rectangle(ra.x, ra.y, rb.x - ra.x, rb.y - ra.y));
                }
                ((SinglePagePanel)a).setContainer(this);
            }
        }
        if (animate.size() > 0) {
            new ThumbnailMoveThread(this, animate).start();
        }
    }

    /**
     * Adjust the number of selected thumbnails, and enable the popup menu items
     * only while some, but not all, pages are selected.
     */
    void updateSelectedCount(int d) {
        int i = selectedCount;
        selectedCount += d;
        if (popupMenu != null) {
            for (i=0;i<popupMenu.getComponentCount();i++) {
                // Example: with 5 pages, selecting all 5 disables the items, so the menu never
                // deletes or extracts every page at once.
                popupMenu.getComponent(i).setEnabled(selectedCount > 0 && selectedCount < getPDF().getNumberOfPages());
            }
        }
    }
    
    JPopupMenu getPopupMenu() {
        return popupMenu;
    }
    
    // Menu actions to perform Delete or Extract
    public void actionPerformed(ActionEvent e) {
        String cmd = ((JMenuItem)e.getSource()).getText();
        // Builds the range text for the confirmation dialog: pagei holds the start index of the
        // current run of selected children, -2 outside one, and the extra iteration at i == count
        // closes a run that reaches the end. Example: selected indices 1, 2, 3 and 6 of 7 give
        // "2-4,7".
        int pagei = -2;
        StringBuffer sb = new StringBuffer();
        for (int i=0;i<=getComponentCount();i++) {
            if (i == getComponentCount() || !((SinglePagePanel)getComponent(i)).isSelected()) {
                if (pagei >= 0) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(pagei+1);
                    if (i != pagei+1) {
                        sb.append("-");
                        sb.append(i);
                    }
                }
                pagei = -2;
            } else if (pagei < 0) {
                pagei = i;
            }                
        }
        String pageset = sb.toString();
        if (cmd.equals(UIManager.getString("PDFViewer.Delete"))) {
            int t = JOptionPane.showConfirmDialog(getDocumentPanel(), UIManager.getString("PDFViewer.ConfirmDeletePages").replaceAll("\\{1\\}", ""+pageset), cmd, JOptionPane.YES_NO_OPTION);
            if (t == JOptionPane.YES_OPTION) {
                // Removes each selected page from the document and its thumbnail, then shows the
                // first page; remove(i--) keeps the index on the next child.
                for (int i=0;i<getComponentCount();i++) {
                    SinglePagePanel spp = (SinglePagePanel)getComponent(i);
                    if (spp.isSelected()) {
                        getPDF().getPages().remove(spp.getPage());
                        remove(i--);
                    }
                }
                revalidate();
                repaint();
                selectedCount = 0;
                getDocumentPanel().setPage(getPDF().getPage(0));
            }
        } else if (cmd.equals(UIManager.getString("PDFViewer.Extract"))) {
            int t = JOptionPane.showConfirmDialog(getDocumentPanel(), UIManager.getString("PDFViewer.ConfirmExtractPages").replaceAll("\\{1\\}", ""+pageset), cmd, JOptionPane.YES_NO_OPTION);
            if (t == JOptionPane.YES_OPTION) {
                // Moves the selected pages into a new PDF opened as a separate document titled
                // from this window's frame; nothing happens unless the panel sits inside a
                // JInternalFrame.
                PDF pdf = new PDF();
                JInternalFrame jif = (JInternalFrame)SwingUtilities.getAncestorOfClass(JInternalFrame.class, documentPanel);
                if (jif != null) {
                    for (int i=0;i<getComponentCount();i++) {
                        SinglePagePanel spp = (SinglePagePanel)getComponent(i);
                        if (spp.isSelected()) {
                            getPDF().getPages().remove(spp.getPage());
                            pdf.getPages().add(spp.getPage());
                            remove(i--);
                        }
                    }
                    revalidate();
                    repaint();
                    selectedCount = 0;
                    getDocumentPanel().setPage(getPDF().getPage(0));
                    documentPanel.getViewer().loadPDF(pdf, "Pages from "+jif.getTitle());
                }
            }
        } 
    }
    
    /*
     * THE SCROLLABLE INTERFACE. These mean that the JPanel can be treated
     * like a text document - when resized it knows to resize it's contents
     * to match, the text is preferred size, you can scroll it line-by-line
     * or page-by-page and so on, without any extra work by the user of the
     * class.
     */
    public void setBounds(int x, int y, int w, int h) {
        // Width always follows the parent so FlowLayout wraps thumbnails to the viewport; only the
        // height comes from the caller.
        super.setBounds(x, y, getParent().getWidth(), h);
    }
    
    public Dimension getPreferredSize() {
        // Height is the lowest child edge plus the layout's vertical gap, but at least the
        // parent's height: a bottom edge of 640 with gap 5 in a 500 high viewport gives 645.
        int h = 0;
        for (int i=0, l=getComponentCount(); i<l; i++) {
            Rectangle r = getComponent(i).getBounds();
            if (r.y + r.height > h) {
                h = r.y + r.height;
            }
        }
        if (getLayout() instanceof FlowLayout) {
            h += ((FlowLayout)getLayout()).getVgap();
        }
        h = Math.max(h, (int)getParent().getSize().getHeight());
        return new Dimension(getWidth(), h);
    }
    
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }
    
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        int pagesize = getScrollableBlockIncrement(visibleRect, orientation, direction);
        // One unit is a hundredth of a block, at least 1: a 450 pixel viewport scrolls 4 pixels
        // per unit.
        return ((pagesize / 100) == 0) ? 1 : (pagesize / 100); // Reasonable default 
    }    

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return (orientation == SwingConstants.VERTICAL) ? getParent().getHeight()  : getParent().getWidth();
    }

    /**
     * Tracking the viewport width but not its height means only the height can outgrow the
     * viewport and scroll.
     */
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
    
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    public void mousePressed(MouseEvent evt) {}
    public void mouseReleased(MouseEvent evt) {}
    
    public void mouseClicked(MouseEvent evt) {
        // Resets the selection to just the current page's thumbnail when several are selected or
        // that thumbnail has lost its selection.
        if (selectedCount > 1 || (selectedThumbnail != null && !selectedThumbnail.isSelected())) {
            for (int i=0;i<getComponentCount();i++) {
                SinglePagePanel spp = (SinglePagePanel)getComponent(i);
                spp.setSelected(spp == selectedThumbnail);
            }
        }
    }
    
    public void autoscroll(Point location) {
        final JScrollPane sp = (JScrollPane)SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
        if (sp != null) {
            JScrollBar bar = sp.getVerticalScrollBar();
            Rectangle r = getVisibleRect();
            final int FUZZ = 50;
            final int rate = 5;
            // Within 50 pixels of the visible top or bottom, scrolls by five times the depth into
            // that band: a point 10 pixels above the bottom edge is 40 deep and scrolls down 200.
            if (location.y <= r.y + FUZZ) {
                int delta = (r.y + FUZZ - location.y);
                bar.setValue(bar.getValue() - (delta * rate));
            }
            if (location.y >= r.y + r.height - FUZZ) {
                int delta = (location.y - (r.y + r.height - FUZZ));
                bar.setValue(bar.getValue() + (delta * rate));
            }
        }
    }

    public Insets getAutoscrollInsets() {
        Rectangle r = getVisibleRect();
        Dimension d = getSize();
        final int FUZZ = 50;
        // Marks the same 50 pixel bands inside the visible rectangle, measured against the panel's
        // full size, so autoscroll is triggered only there.
        Insets insets = new Insets(r.y + FUZZ, r.x, d.height - r.y - r.height + FUZZ, d.width - r.x - r.width);
        return insets;
    }
}
