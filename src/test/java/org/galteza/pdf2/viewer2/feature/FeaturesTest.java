/*
 * Exercises single features against a bare DocumentPanel or a shown viewer. It covers
 * anticlockwise rotation and its lock on a restricted document, outline bookmarks, page thumbnails
 * with their delete and extract menu, notes and their editor, dragging a stamp, and opening a
 * dropped file. Helpers build an n-page A4 document and a DocumentPanel whose viewer has just the
 * given features, made on the event thread; find searches a component tree depth-first. Tests that
 * open windows skip without a display, while the others run without one. Dialogs are found by
 * scanning the showing windows and are answered through setValue on their option pane.
 */
package org.galteza.pdf2.viewer2.feature;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.galteza.pdf2.AnnotationStamp;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.PDFBookmark;
import org.galteza.pdf2.PDFCanvas;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFStyle;
import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.PagePanel;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.ViewerEvent;
import org.junit.jupiter.api.Test;

/**
 * Rotation, bookmarks, thumbnails, TIFF export, a stamp annotation dragged and a file dropped
 * (those under a display).
 */
class FeaturesTest {

    /**
     * Also used by ExtrasTest.
     */
    static PDF pages(int n) {
        PDF pdf = new PDF();
        for (int i = 0; i < n; i++) {
            pdf.getPages().add(new PDFPage("A4"));
        }
        return pdf;
    }

    /**
     * The features go into a raw list for the viewer; the panel is never placed in a frame.
     */
    static DocumentPanel panel(PDF pdf, Object... features) throws Exception {
        PDFViewer viewer = new PDFViewer(new ArrayList(Arrays.asList(features)));
        DocumentPanel[] panel = new DocumentPanel[1];
        // invokeAndWait, so panel[0] is set before this returns.
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = new DocumentPanel(viewer);
            panel[0].setPDF(pdf);
        });
        return panel[0];
    }

    @Test
    void rotateAntiClockwise() throws Exception {
        RotateAntiClockwise rotate = new RotateAntiClockwise();
        DocumentPanel panel = panel(pages(1), rotate);
        PDFPage page = panel.getPDF().getPage(0);
        int before = page.getPageOrientation();
        // The action is called directly with an event naming the viewer and panel, with no button
        // involved.
        rotate.action(new ViewerEvent(panel.getViewer(), panel));
        // Java's % can be negative, so both sides are brought into 0 to 359: from 0, (0 - 90) %
        // 360 is -90, plus 360 gives 270, and % 360 leaves 270.
        assertEquals(((before - 90) % 360 + 360) % 360, (page.getPageOrientation() % 360 + 360) % 360);
    }

    @Test
    void rotationNeedsAssembleRight() throws Exception {
        org.junit.jupiter.api.Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless(), "needs a display");
        PDF locked = pages(1);
        org.galteza.pdf2.StandardEncryptionHandler h = new org.galteza.pdf2.StandardEncryptionHandler();
        h.setUserPassword("user");
        // User and owner passwords differ, and CHANGE_NONE is set among the permissions.
        h.setOwnerPassword("owner");
        h.setAcrobat6Level(org.galteza.pdf2.StandardEncryptionHandler.PRINT_HIGHRES, org.galteza.pdf2.StandardEncryptionHandler.CHANGE_NONE, org.galteza.pdf2.StandardEncryptionHandler.EXTRACT_ALL, true);
        locked.setEncryptionHandler(h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Rendered and read back so that the opened copy carries the encryption and its
        // permissions.
        locked.render(out);
        // Opened with the user password rather than the owner's, so the permissions apply.
        PDF opened = new PDF(new org.galteza.pdf2.PDFReader(new java.io.ByteArrayInputStream(out.toByteArray()), "user"));
        RotateAntiClockwise rotate = new RotateAntiClockwise();
        PDFViewer viewer = new PDFViewer(new ArrayList(Arrays.asList(Menus.getInstance(), rotate)));
        javax.swing.JFrame frame = new javax.swing.JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.setContentPane(viewer);
            frame.setSize(800, 600);
            frame.setVisible(true);
            // An unrestricted document is loaded first to show the control enabled.
            viewer.loadPDF(pages(1), "open");
        });
        // An empty invokeAndWait runs whatever the load queued, so the enabled state below is
        // current.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(rotate.getComponent().isEnabled());
        SwingUtilities.invokeAndWait(() -> viewer.loadPDF(opened, "locked"));
        SwingUtilities.invokeAndWait(() -> { });
        // Loading the restricted document disables the rotate control.
        assertFalse(rotate.getComponent().isEnabled());
        // nor does View > Rotate Anti-clockwise turn it
        SwingUtilities.invokeAndWait(((javax.swing.JMenuItem)viewer.getNamedComponent("MenuRotateAntiClockwise"))::doClick);
        // The page's orientation stays 0 after the menu click.
        assertEquals(0, opened.getPage(0).getPageOrientation());
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void bookmarkGoesToItsPage() throws Exception {
        PDF pdf = pages(3);
        // The bookmark goes to index 2, the third page.
        pdf.getBookmarks().add(new PDFBookmark("Third", PDFAction.goTo(pdf.getPage(2))));
        // With a bookmark present, the outline feature reports that a side panel is needed.
        assertTrue(new OutlinePanel().isSidePanelRequired(pdf));
        DocumentPanel panel = panel(pdf);
        // The side panel is built and tied to the document panel without any window.
        OutlineSidePanel side = (OutlineSidePanel)new OutlinePanel().createSidePanel();
        SwingUtilities.invokeAndWait(() -> {
            side.setDocumentPanel(panel);
            javax.swing.JTree tree = (javax.swing.JTree)side.getViewport().getView();
            // Row 0 is the only bookmark; selecting it moves the panel to its page.
            tree.setSelectionRow(0);
        });
        assertEquals(2, panel.getPageNumber());
        // and a click on it, already selected, goes there again
        SwingUtilities.invokeAndWait(() -> panel.setPageNumber(0));
        SwingUtilities.invokeAndWait(() -> {
            javax.swing.JTree tree = (javax.swing.JTree)side.getViewport().getView();
            java.awt.Rectangle row = tree.getRowBounds(0);
            // A button-1 press 2 pixels inside row 0, with one click.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, row.x + 2, row.y + 2, 1, false, MouseEvent.BUTTON1));
        });
        assertEquals(2, panel.getPageNumber());
    }

    /**
     * Returns the first match in child order, checking each child before its descendants, or null
     * when none is found; the raw Class accepts any type.
     */
    static java.awt.Component find(java.awt.Container c, Class type) {
        for (java.awt.Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return child;
            }
            java.awt.Component found = child instanceof java.awt.Container ? find((java.awt.Container)child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void thumbnailsDrawnAndPageExtracted() throws Exception {
        org.junit.jupiter.api.Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless(), "needs a display");
        PDF pdf = pages(3);
        PDFViewer viewer = new PDFViewer(new ArrayList(Arrays.asList(Menus.getInstance(), MultiWindow.getInstance(), new ThumbnailPanel())));
        javax.swing.JFrame frame = new javax.swing.JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.setContentPane(viewer);
            frame.setSize(800, 600);
            frame.setVisible(true);
            viewer.loadPDF(pdf, "thumbs");
        });
        DocumentPanel panel = viewer.getActiveDocumentPanel();
        PageThumbnailPanel[] thumbs = new PageThumbnailPanel[1];
        // Up to 100 tries, 50 ms apart, until the thumbnail panel exists, holds three thumbnails
        // and the third has its image.
        for (int i = 0; i < 100 && (thumbs[0] == null || thumbs[0].getComponentCount() < 3 || ((SinglePagePanel)thumbs[0].getComponent(2)).hasNoImage()); i++) {
            Thread.sleep(50);
            // The component tree is searched on the event thread.
            SwingUtilities.invokeAndWait(() -> thumbs[0] = (PageThumbnailPanel)find(panel, PageThumbnailPanel.class));
        }
        for (int i = 0; i < 3; i++) {
            assertFalse(((SinglePagePanel)thumbs[0].getComponent(i)).hasNoImage(), "thumbnail " + i + " drawn");
        }
        SinglePagePanel second = (SinglePagePanel)thumbs[0].getComponent(1);
        // A click at (5,5) on the second thumbnail moves the panel to index 1.
        SwingUtilities.invokeAndWait(() -> second.dispatchEvent(new MouseEvent(second, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
        assertEquals(1, panel.getPageNumber());
        // Delete (from the thumbnails' menu) asks about the selected pages; No keeps them
        SwingUtilities.invokeLater(() -> ((javax.swing.JMenuItem)thumbs[0].getPopupMenu().getComponent(0)).doClick());
        javax.swing.JOptionPane[] ask = new javax.swing.JOptionPane[1];
        for (int i = 0; i < 100 && ask[0] == null; i++) {
            Thread.sleep(50);
            // Any showing dialog counts; its first content-pane child is taken as the option pane.
            Arrays.stream(java.awt.Window.getWindows()).filter(w -> w instanceof javax.swing.JDialog && w.isShowing()).forEach(w -> ask[0] = (javax.swing.JOptionPane)((javax.swing.JDialog)w).getContentPane().getComponent(0));
        }
        // The selected page, index 1, is named in the one-based count as page 2.
        assertEquals("Delete pages 2?", ask[0].getMessage());
        SwingUtilities.invokeAndWait(() -> ask[0].setValue(javax.swing.JOptionPane.NO_OPTION));
        // Extract (from the thumbnails' menu), then answer Yes to the question
        SwingUtilities.invokeLater(() -> ((javax.swing.JMenuItem)thumbs[0].getPopupMenu().getComponent(1)).doClick());
        javax.swing.JDialog[] question = new javax.swing.JDialog[1];
        for (int i = 0; i < 100 && question[0] == null; i++) {
            Thread.sleep(50);
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof javax.swing.JDialog && w.isShowing()) {
                    question[0] = (javax.swing.JDialog)w;
                }
            }
        }
        javax.swing.JOptionPane answer = (javax.swing.JOptionPane)question[0].getContentPane().getComponent(0);
        SwingUtilities.invokeAndWait(() -> answer.setValue(javax.swing.JOptionPane.YES_OPTION));
        // A new document becomes active once extraction is done, so the wait ends when the active
        // panel changes.
        for (int i = 0; i < 100 && viewer.getActiveDocumentPanel() == panel; i++) {
            Thread.sleep(50);
        }
        // The page moves out: the source drops from 3 pages to 2, and the new document holds 1.
        assertEquals(2, pdf.getNumberOfPages());
        assertEquals(1, viewer.getActiveDocumentPanel().getPDF().getNumberOfPages());
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    // A drop on a thumbnail panel that holds no thumbnails yet
    @Test
    void dropOnEmptyThumbnailPanel() throws Exception {
        org.junit.jupiter.api.Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless(), "needs a display");
        // A thumbnail panel with no document and no thumbnails.
        PageThumbnailPanel thumbs = new PageThumbnailPanel();
        // A move drop at (5,5); the test passes as long as drop throws nothing.
        thumbs.drop(new java.awt.dnd.DropTargetDropEvent(thumbs.getDropTarget().getDropTargetContext(), new java.awt.Point(5, 5), java.awt.dnd.DnDConstants.ACTION_MOVE, java.awt.dnd.DnDConstants.ACTION_MOVE));
    }

    @Test
    void noteWithoutStyleOpensEditor() throws Exception {
        org.junit.jupiter.api.Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless(), "needs a display");
        // The note has a rectangle but no style set.
        PDF pdf = pages(1);
        org.galteza.pdf2.AnnotationNote note = new org.galteza.pdf2.AnnotationNote();
        note.setRectangle(100, 600, 300, 700);
        pdf.getPage(0).getAnnotations().add(note);
        AnnotationTextFactory factory = new AnnotationTextFactory();
        DocumentPanel panel = panel(pdf, factory);
        PagePanel[] pp = new PagePanel[1];
        // Polls for the page panel without flushing the event queue, reading it from the test
        // thread.
        for (int i = 0; i < 100 && pp[0] == null; i++) {
            Thread.sleep(50);
            pp[0] = panel.getViewport().getPagePanel(pdf.getPage(0));
        }
        SwingUtilities.invokeAndWait(() -> {     // double-click the note
            // The factory builds the note's component on the page panel, and the double-click goes
            // straight to it.
            JComponent c = factory.createComponent(pp[0], note);
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
        });
        // The editor dialog is recognised by its content pane type; get() fails the test if none
        // is showing.
        java.awt.Window editor = Arrays.stream(java.awt.Window.getWindows()).filter(w -> w instanceof javax.swing.JDialog && w.isShowing() && ((javax.swing.JDialog)w).getContentPane() instanceof AnnotationTextFactory.EditorPanel).findFirst().get();
        SwingUtilities.invokeAndWait(editor::dispose);
    }

    @Test
    void noteEditorCalloutElbowAndRichText() throws Exception {
        // No display is needed; the editor panel is built directly and never shown.
        org.galteza.pdf2.AnnotationNote note = new org.galteza.pdf2.AnnotationNote();
        note.setRectangle(100, 600, 300, 700);
        // The note is placed on a page of a throwaway document.
        pages(1).getPage(0).getAnnotations().add(note);
        // A callout from (0,0) to (10,20), two points with no elbow.
        note.setCallout(new float[] { 0, 0, 10, 20 });
        AnnotationTextFactory.EditorPanel editor = new AnnotationTextFactory.EditorPanel(new AnnotationTextFactory(), note, true, null);
        javax.swing.Action[] elbow = new javax.swing.Action[2];
        // The elbow buttons are found by name among the first child's components.
        for (java.awt.Component c : ((java.awt.Container)editor.getComponent(0)).getComponents()) {
            if ("Elbow".equals(c.getName())) elbow[0] = ((javax.swing.JButton)c).getAction();
            if ("NoElbow".equals(c.getName())) elbow[1] = ((javax.swing.JButton)c).getAction();
        }
        // The elbow goes at the midpoint of the two ends: (0+10)/2 = 5 and (0+20)/2 = 10.
        elbow[0].actionPerformed(null);
        assertArrayEquals(new float[] { 0, 0, 5, 10, 10, 20 }, note.getCallout());
        // Removing the elbow brings the callout back to its two ends.
        elbow[1].actionPerformed(null);
        elbow[1].actionPerformed(null);     // no elbow left to remove: both ends stay
        assertArrayEquals(new float[] { 0, 0, 10, 20 }, note.getCallout());
        // a link in the text: its tags are left out, and the body is XHTML
        assertEquals("<body xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\" xfa:spec=\"2.0.2\"><p>see <b>here</b></p></body>",
            editor.convertToRichText("<html><body><p>see <a href=\"http://example.com/\"><b>here</b></a></p></body></html>"));
    }

    @Test
    void stampDraggedAcrossPage() throws Exception {
        org.junit.jupiter.api.Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless(), "needs a display");
        PDF pdf = pages(1);
        // A 100 by 50 canvas filled red gives the stamp its appearance.
        PDFCanvas canvas = new PDFCanvas(100, 50);
        PDFStyle red = new PDFStyle();
        red.setFillColor(java.awt.Color.red);
        canvas.setStyle(red);
        canvas.drawRectangle(0, 0, 100, 50);
        AnnotationStamp stamp = new AnnotationStamp("Mine", canvas);
        // Placed from (100,600) to (200,650) in PDF units.
        stamp.setRectangle(100, 600, 200, 650);
        pdf.getPage(0).getAnnotations().add(stamp);
        PDFViewer viewer = new PDFViewer(new ArrayList(Arrays.asList(new AnnotationStampFactory())));
        javax.swing.JFrame frame = new javax.swing.JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.setContentPane(viewer);
            frame.setSize(800, 900);
            frame.setVisible(true);
            viewer.loadPDF(pdf, "stamp");
        });
        PagePanel pp = null;
        JComponent[] c = new JComponent[1];
        // Polls until the page panel has a child whose "pdf.annotation" client property is this
        // stamp.
        for (int i = 0; i < 100 && c[0] == null; i++) {
            Thread.sleep(50);
            pp = viewer.getActiveDocumentPanel().getViewport().getPagePanel(pdf.getPage(0));
            for (java.awt.Component child : pp == null ? new java.awt.Component[0] : pp.getComponents()) {
                if (child instanceof JComponent && ((JComponent)child).getClientProperty("pdf.annotation") == stamp) {
                    c[0] = (JComponent)child;
                }
            }
        }
        assertNotNull(c[0]);
        SwingUtilities.invokeAndWait(() -> {     // press, drag 30 pixels right and 20 down, release
            // A press at (5,5) in the component, (100,100) on screen, with button 1 down.
            c[0].dispatchEvent(new MouseEvent(c[0], MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 100, 100, 1, false, MouseEvent.BUTTON1));
            // Dragged to (35,25), which is 30 pixels right and 20 down.
            c[0].dispatchEvent(new MouseEvent(c[0], MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 35, 25, 130, 120, 1, false, MouseEvent.BUTTON1));
            c[0].dispatchEvent(new MouseEvent(c[0], MouseEvent.MOUSE_RELEASED, 0, 0, 35, 25, 130, 120, 1, false, MouseEvent.BUTTON1));
        });
        // The pixel move is turned into PDF units through the page panel, giving the expected
        // corner 100 + (d.x - o.x), 600 + (d.y - o.y) within 0.5. PDF y grows upward, so moving
        // down lowers it below 600.
        Point2D o = pp.getPDFPoint(0, 0), d = pp.getPDFPoint(30, 20);
        float[] r = stamp.getRectangle();
        assertEquals(100 + d.getX() - o.getX(), r[0], 0.5);
        assertEquals(600 + d.getY() - o.getY(), r[1], 0.5);
        assertTrue(r[0] > 100 && r[1] < 600);
        // Dragging counts as a change to the document.
        assertTrue(viewer.getActiveDocumentPanel().isDirty());
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void droppedFileOpens(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
        org.junit.jupiter.api.Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless(), "needs a display");
        java.io.File file = dir.resolve("dropped.pdf").toFile();
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            pages(3).render(out);
        }
        DragAndDrop dnd = new DragAndDrop();
        PDFViewer viewer = new PDFViewer(new ArrayList(Arrays.asList(dnd, new PDFImporter())));
        javax.swing.JFrame frame = new javax.swing.JFrame();
        // Offers only the Java file-list flavor and returns the written file for it, whatever
        // flavor is asked for.
        java.awt.datatransfer.Transferable files = new java.awt.datatransfer.Transferable() {    // as the desktop hands a dropped file over
            public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() { return new java.awt.datatransfer.DataFlavor[] { java.awt.datatransfer.DataFlavor.javaFileListFlavor }; }
            public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor f) { return java.awt.datatransfer.DataFlavor.javaFileListFlavor.equals(f); }
            public Object getTransferData(java.awt.datatransfer.DataFlavor f) { return Arrays.asList(file); }
        };
        boolean[] done = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            frame.setContentPane(viewer);
            frame.setSize(800, 600);
            frame.setVisible(true);
            try {
                // The test expects true, meaning the file list was taken.
                done[0] = dnd.processTransferable(files);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(done[0]);
        // The document opens some time after the call returns, so the test polls for up to 100
        // tries of 50 ms.
        for (int i = 0; i < 100 && viewer.getActiveDocumentPanel() == null; i++) {
            Thread.sleep(50);
        }
        // The three pages written above.
        assertEquals(3, viewer.getActiveDocumentPanel().getPDF().getNumberOfPages());
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}
