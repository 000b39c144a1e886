/*
 * A thumbnail of one page. It paints the rendered image, or a white box until there is one, then a
 * selection border and the page number, and it is its own drag-and-drop Transferable. renderImage
 * may run off the event thread, so the image field is volatile and paintComponent reads it once
 * into a local. Clicks and popups work through the container: a plain click makes this the only
 * selected thumbnail and moves the document panel to its page, and a click with a modifier toggles
 * selection. Each selection change adjusts the container's count. Dragging starts only when the
 * container has a popup menu.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFParser;

/**
 * The thumbnail of one page in a {@link PageThumbnailPanel}. Clicking it goes to its page (with
 * Control or Shift it is added to the selection); it can be dragged to another place, or to the
 * thumbnails of another document.
 */
class SinglePagePanel extends JComponent implements Transferable, DragGestureListener {

    /** The flavor a dragged thumbnail is transferred as, within this JVM */
    static final DataFlavor dataFlavor;
    static {
        DataFlavor f = null;
        try {
            // A JVM-local flavor naming this class, so a drop target in the same JVM receives the
            // panel object itself.
            f = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + SinglePagePanel.class.getName());
        } catch (ClassNotFoundException e) {
            // The class named is this one, so this exception makes the class fail to initialize
            // instead of leaving a null flavor.
            throw new NoClassDefFoundError(e.getMessage());
        }
        dataFlavor = f;
    }

    private static final int MARGIN = 4;
    private final PDFPage page;
    private final int size;
    private volatile BufferedImage image;
    private PageThumbnailPanel container;
    private boolean selected;

    /**
     * @param page the page
     * @param size the width and height of the square the thumbnail fits in, in pixels
     */
    SinglePagePanel(PDFPage page, int size) {
        this.page = page;
        this.size = size;
        // With MARGIN 4 and size 100, the preferred size is 108 by 108.
        setPreferredSize(new Dimension(size + 2 * MARGIN, size + 2 * MARGIN));
        // The default DragSource throws HeadlessException in a headless environment, so drag
        // support is skipped there.
        if (!java.awt.GraphicsEnvironment.isHeadless()) {
            DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
        }
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // The popup trigger comes on press on some platforms and on release on others, so
                // both are checked.
                popup(e);
            }
            public void mouseReleased(MouseEvent e) {
                popup(e);
            }
            public void mouseClicked(MouseEvent e) {
                if (container == null || e.isPopupTrigger()) {
                    return;
                }
                if (e.isControlDown() || e.isMetaDown() || e.isShiftDown()) {
                    setSelected(!selected);
                } else {
                    for (int i = 0; i < container.getComponentCount(); i++) {
                        // The cast assumes the container holds only SinglePagePanel components.
                        SinglePagePanel other = (SinglePagePanel)container.getComponent(i);
                        other.setSelected(other == SinglePagePanel.this);
                    }
                    // setPage is skipped when the panel already shows this page.
                    if (container.getDocumentPanel() != null && container.getDocumentPanel().getPage() != page) {
                        container.getDocumentPanel().setPage(page);
                    }
                }
            }
        });
    }

    private void popup(MouseEvent e) {
        if (e.isPopupTrigger() && container != null && container.getPopupMenu() != null) {
            // A popup on an unselected thumbnail adds it to the selection without clearing the
            // others, so the menu acts on it.
            if (!selected) {
                setSelected(true);
            }
            container.getPopupMenu().show(this, e.getX(), e.getY());
        }
    }

    /**
     * Return the page of this thumbnail
     */
    PDFPage getPage() {
        return page;
    }

    boolean hasNoImage() {
        return image == null;
    }

    /**
     * Render the thumbnail so that it fits in a square of the size in pixels. Called outside the
     * event thread.
     */
    void renderImage(int size) {
        float[] box = page.getBox("ViewBox");
        float longest = Math.max(box[2] - box[0], box[3] - box[1]);
        // For a 612 by 792 point ViewBox and size 100, dpi = 72 * 100 / 792 ≈ 9.09, giving an
        // image about 77 by 100 pixels. An empty box falls back to 72.
        float dpi = longest <= 0 ? 72 : 72f * size / longest;
        // The container is read once into a local, since the event thread may change it while this
        // runs.
        PageThumbnailPanel c = container;
        // The document panel's parser is reused only when the page belongs to the PDF that panel
        // shows; otherwise a new parser is made for the page's PDF.
        PDFParser parser = c != null && c.getDocumentPanel() != null && c.getDocumentPanel().getPDF() == page.getPDF() ? c.getDocumentPanel().getParser() : null;
        if (parser == null) {
            parser = new PDFParser(page.getPDF());
        }
        image = parser.getPagePainter(page).getImage(dpi);
        repaint();
    }

    /**
     * Drop the image, so it is rendered again
     */
    void clearImage() {
        image = null;
        repaint();
    }

    PageThumbnailPanel getContainer() {
        return container;
    }

    void setContainer(PageThumbnailPanel container) {
        this.container = container;
    }

    boolean isSelected() {
        return selected;
    }

    /**
     * Select or unselect this thumbnail, keeping the count of its container
     */
    void setSelected(boolean selected) {
        // Only a real change is counted, so repeated calls with the same value leave the
        // container's count alone.
        if (selected != this.selected) {
            this.selected = selected;
            if (container != null) {
                container.updateSelectedCount(selected ? 1 : -1);
            }
            repaint();
        }
    }

    protected void paintComponent(Graphics g) {
        BufferedImage img = image;
        int w = getWidth() - 2 * MARGIN, h = getHeight() - 2 * MARGIN;
        int x = MARGIN, y = MARGIN;
        if (img != null) {
            // Centres the image: with a 108 by 108 panel and a 77 by 100 image, w = h = 100, x = 4
            // + 23 / 2 = 15 and y = 4.
            x = MARGIN + (w - img.getWidth()) / 2;
            y = MARGIN + (h - img.getHeight()) / 2;
            w = img.getWidth();
            h = img.getHeight();
            g.drawImage(img, x, y, null);
        } else {
            g.setColor(Color.white);
            g.fillRect(x, y, w, h);
        }
        Graphics2D g2 = (Graphics2D)g;
        g2.setColor(selected ? Color.blue : Color.gray);
        g2.setStroke(new BasicStroke(selected ? 3 : 1));
        // The border is drawn one pixel outside the image or the white box.
        g2.drawRect(x - 1, y - 1, w + 1, h + 1);
        String label = Integer.toString(page.getPageNumber());
        g.setColor(Color.black);
        // The label sits at the bottom left, inside the drawn area.
        g.drawString(label, x + 3, y + h - 4);
    }

    public void dragGestureRecognized(DragGestureEvent e) {
        // Drags start only when the container has a popup menu.
        if (container != null && container.hasPopupMenu()) {
            e.startDrag(DragSource.DefaultMoveDrop, this);
        }
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { dataFlavor };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return dataFlavor.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        // Transfers itself, so the drop side gets this panel and its page.
        return this;
    }
}
