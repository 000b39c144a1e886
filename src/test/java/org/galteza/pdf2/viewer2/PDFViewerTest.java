/*
 * Drives the viewer on a real display through several paths. It checks a command-line start,
 * navigation by button and by named action, and the multi-page viewport under zoom. It checks that
 * background page draws keep their order, that closing a clean or changed document behaves
 * correctly, that toolbar rows are counted, and that a damaged file is handled. Helpers build a
 * three-page document in memory, poll a condition while flushing the event queue, and show a
 * viewer in a frame before running setup on the event thread. DocumentPanel page numbers count
 * from zero while the PageNumber field counts from one. So page "2" on the command line is panel
 * page 1 and field text "2", and panel page 2 shows as "3".
 */
package org.galteza.pdf2.viewer2;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.viewer2.feature.Menus;
import org.galteza.pdf2.viewer2.feature.MultiWindow;
import org.galteza.pdf2.viewer2.feature.PDFImporter;
import org.galteza.pdf2.viewer2.feature.PageNumber;
import org.galteza.pdf2.viewer2.feature.PageNext;
import org.galteza.pdf2.viewer2.feature.TotalPages;
import org.galteza.pdf2.viewer2.feature.Toolbars;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The viewer's start, navigation and closing, under a display (xvfb-run in .ci/run).
 */
class PDFViewerTest {

    @TempDir
    Path dir;

    /**
     * Runs before every test, so each one is skipped rather than failed when there is no display.
     */
    @BeforeEach
    void needsDisplay() {
        org.junit.jupiter.api.Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    }

    /**
     * Shared with PDFViewerAppletTest; the pages are A4 and empty.
     */
    static PDF threePages() {
        PDF pdf = new PDF();
        for (int i = 0; i < 3; i++) {
            pdf.getPages().add(new PDFPage("A4"));
        }
        return pdf;
    }

    /**
     * Tries up to 100 times, 100 ms apart (about 10 seconds). After each sleep an empty
     * invokeAndWait lets every event queued before it run, so the next check sees its effects. The
     * final assertTrue fails, without a message, if the condition never held; the condition is
     * evaluated on the calling thread.
     */
    static void waitFor(java.util.function.BooleanSupplier test) throws Exception {
        for (int i = 0; i < 100 && !test.getAsBoolean(); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
        }
        assertTrue(test.getAsBoolean());
    }

    // Show the viewer in an 800 by 600 frame, then run the rest on the event thread
    static JFrame show(PDFViewer viewer, Runnable then) throws Exception {
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.setContentPane(viewer);
            frame.setSize(800, 600);
            frame.setVisible(true);
            // Runs in the same event task right after setVisible, so setup such as loadPDF works
            // on a viewer that is already shown.
            then.run();
        });
        return frame;
    }

    @Test
    void startWithFileAndPage() throws Exception {
        File file = dir.resolve("three.pdf").toFile();
        try (OutputStream out = new FileOutputStream(file)) {
            threePages().render(out);
        }
        // as the README's "java -jar ... three.pdf 2" starts it
        PDFViewer.main(new String[] { file.getPath(), "2" });
        // main gives no handle to the viewer, so it is found by scanning the windows for a showing
        // JFrame whose content pane is a PDFViewer.
        PDFViewer[] viewer = new PDFViewer[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JFrame && w.isShowing() && ((JFrame)w).getContentPane() instanceof PDFViewer) {
                    viewer[0] = (PDFViewer)((JFrame)w).getContentPane();
                }
            }
            // "2" from the command line is zero-based panel page 1.
            return viewer[0] != null && viewer[0].getActiveDocumentPanel() != null && viewer[0].getActiveDocumentPanel().getPageNumber() == 1;
        });
        JFrame frame = (JFrame)SwingUtilities.getWindowAncestor(viewer[0]);
        assertTrue(frame.getTitle().startsWith("three.pdf"));
        // The label reads "/ 3" for the three pages.
        assertEquals("/ 3", ((JLabel)viewer[0].getNamedComponent("TotalPages")).getText());
        // The page field is waited for separately, since it may update after the panel has changed
        // page.
        waitFor(() -> "2".equals(((javax.swing.JTextField)viewer[0].getNamedComponent("PageNumber")).getText()));
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void navigate() throws Exception {
        // A raw list of the features to build the viewer with; the named components looked up
        // below are expected to come from them.
        PDFViewer viewer = new PDFViewer(new ArrayList(Arrays.asList(Menus.getInstance(), Toolbars.getInstance(), new PageNumber(), new TotalPages(), new PageNext())));
        JFrame frame = show(viewer, () -> viewer.loadPDF(threePages(), "nav"));
        DocumentPanel panel = viewer.getActiveDocumentPanel();
        assertNotNull(panel);
        SwingUtilities.invokeAndWait(() -> ((javax.swing.AbstractButton)viewer.getNamedComponent("ButtonPageNext")).doClick());
        waitFor(() -> panel.getPageNumber() == 1);
        // The panel's ActionMap holds navigation actions by name; they are run with a null event
        // and on the event thread.
        SwingUtilities.invokeAndWait(() -> panel.getActionMap().get("LastPage").actionPerformed(null));
        waitFor(() -> panel.getPageNumber() == 2);
        // On the last page, index 2 of 0 to 2, the next-page button should turn disabled.
        waitFor(() -> !viewer.getNamedComponent("ButtonPageNext").isEnabled());
        SwingUtilities.invokeAndWait(() -> panel.getActionMap().get("FirstPage").actionPerformed(null));
        waitFor(() -> panel.getPageNumber() == 0);
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void multiPageViewportAndZoom() throws Exception {
        PDFViewer viewer = new PDFViewer(new ArrayList(Arrays.asList(Toolbars.getInstance(), new PageNumber(), new TotalPages())));
        JFrame frame = show(viewer, () -> {
            viewer.loadPDF(threePages(), "multi");
            // The viewport is swapped in the same event task as the load, before any later event
            // can see the default one.
            viewer.getActiveDocumentPanel().setViewport(new MultiPageDocumentViewport());
        });
        DocumentPanel panel = viewer.getActiveDocumentPanel();
        // Index 2 is the third page, so the field should read "3".
        SwingUtilities.invokeAndWait(() -> panel.setPageNumber(2));
        waitFor(() -> "3".equals(((javax.swing.JTextField)viewer.getNamedComponent("PageNumber")).getText()));
        // The page panel for index 2 is looked up; the wait after it checks that this panel holds
        // that page.
        PagePanel third = panel.getViewport().getPagePanel(panel.getPDF().getPage(2));
        waitFor(() -> third.getPage() == panel.getPDF().getPage(2));
        // Width before zoom. After setZoom(2) the panel is expected at least twice as wide, with 2
        // pixels allowed for rounding: 400 pixels would need 798 or more.
        int width = third.getWidth();
        SwingUtilities.invokeAndWait(() -> panel.setZoom(2));
        // The page panel is looked up again on each check, not reused from before the zoom.
        waitFor(() -> panel.getViewport().getPagePanel(panel.getPDF().getPage(2)).getWidth() >= 2 * width - 2);
        // Zooming keeps the current page.
        assertEquals(2, panel.getPageNumber());
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void olderPageNeverDrawnOverNewer() throws Exception {
        PDF pdf = threePages();
        DocumentPanel[] panel = new DocumentPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            // A panel with no features and no frame, built on the event thread.
            panel[0] = new DocumentPanel(new PDFViewer(new ArrayList()));
            panel[0].setPDF(pdf);
        });
        // Waits until page 0 has a page panel and no thread named PageUpdateTask is alive, so no
        // earlier draw is still in flight.
        waitFor(() -> panel[0].getViewport().getPagePanel(pdf.getPage(0)) != null && !Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("PageUpdateTask")));
        PagePanel pagePanel = panel[0].getViewport().getPagePanel(pdf.getPage(0));
        // The second page is asked for while the event thread is busy, and its drawing waits for
        // it; then the third is asked for
        java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
        // Blocks the event thread on the latch until busy.countDown below.
        SwingUtilities.invokeLater(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        // Called from the test thread; this starts a PageUpdateTask for the second page, which
        // then needs the blocked event thread.
        panel[0].setPage(pdf.getPage(1));
        // Spins until a PageUpdateTask thread reports WAITING, taken as that draw now waiting for
        // the event thread.
        while (!Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("PageUpdateTask") && t.getState() == Thread.State.WAITING)) {
            Thread.sleep(10);
        }
        PDFPage[] drawn = new PDFPage[1];
        // Queued behind the blocked task and behind whatever the second-page draw has already
        // queued. Once released, it records which page pagePanel holds just after that draw's
        // event work has run.
        SwingUtilities.invokeLater(() -> drawn[0] = pagePanel.getPage());
        // The third page is asked for while the event thread is still blocked, so the second
        // page's draw is already out of date when it can proceed.
        panel[0].setPage(pdf.getPage(2));
        busy.countDown();
        waitFor(() -> pagePanel.getPage() == pdf.getPage(2));
        // getPageNumber 1 is the first page in the page's own count, so the record shows the panel
        // went straight from the first page to the third.
        assertEquals(1, drawn[0].getPageNumber(), "the second page, asked for before the third, is never drawn");
    }

    @Test
    void closingLastDocumentClearsToolbar() throws Exception {
        PDFViewer viewer = new PDFViewer(new ArrayList(Arrays.asList(Menus.getInstance(), Toolbars.getInstance(), new PageNumber(), new TotalPages())));
        JFrame frame = show(viewer, () -> viewer.loadPDF(threePages(), "last"));
        JLabel total = (JLabel)viewer.getNamedComponent("TotalPages");
        waitFor(() -> "/ 3".equals(total.getText()));
        // The Close item is found by its text in the File menu; get() throws if it is missing.
        javax.swing.JMenuItem close = (javax.swing.JMenuItem)Arrays.stream(viewer.getMenu("File").getMenuComponents()).filter(c -> "Close".equals(((javax.swing.JMenuItem)c).getText())).findFirst().get();
        // invokeAndWait makes sure the close has finished before the assertions below.
        SwingUtilities.invokeAndWait(close::doClick);
        assertNull(viewer.getActiveDocumentPanel());
        assertFalse(close.isEnabled());
        // With no document left, the page field is emptied and the total label trimmed to just
        // "/".
        assertEquals("", ((javax.swing.JTextField)viewer.getNamedComponent("PageNumber")).getText());
        assertEquals("/", total.getText().trim());
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void closingChangedDocumentAsks() throws Exception {
        PDFViewer viewer = new PDFViewer(new ArrayList(Arrays.asList(Menus.getInstance(), MultiWindow.getInstance())));
        JFrame frame = show(viewer, () -> viewer.loadPDF(threePages(), "changed"));
        DocumentPanel panel = viewer.getActiveDocumentPanel();
        // Marks the document as having unsaved changes, which makes closing it ask first.
        panel.setDirty(true);
        // invokeLater, because the question blocks the event task that shows it until it is
        // answered; invokeAndWait would hold the test thread too.
        SwingUtilities.invokeLater(() -> viewer.closeDocumentPanel(panel));
        // The question appears; answering No keeps the document open
        JDialog[] question = new JDialog[1];
        // Takes whichever dialog is showing; only the question is expected.
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    question[0] = (JDialog)w;
                }
            }
            return question[0] != null;
        });
        // The test expects the JOptionPane to be the first child of the dialog's content pane.
        JOptionPane answer = (JOptionPane)question[0].getContentPane().getComponent(0);
        // Setting the value answers the question and closes the dialog.
        SwingUtilities.invokeAndWait(() -> answer.setValue(JOptionPane.NO_OPTION));
        waitFor(() -> !question[0].isShowing());
        // After No, the same panel is still active and its document still loaded.
        assertSame(panel, viewer.getActiveDocumentPanel());
        assertNotNull(panel.getPDF());
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    // Three toolbars each wider than half the panel take three rows, and the panel asks for all three
    @Test
    void toolbarRowsAllCounted() {
        // The bars are plain labels with a fixed preferred size of 60 by 20.
        javax.swing.JPanel panel = new javax.swing.JPanel(new org.galteza.util.ToolBarLayout());
        for (int i = 0; i < 3; i++) {
            JLabel bar = new JLabel();
            bar.setPreferredSize(new java.awt.Dimension(60, 20));
            panel.add(bar);
        }
        // At width 100 two 60-wide bars cannot share a row, so each takes its own: 3 rows of 20
        // give 60.
        panel.setSize(100, 0);
        assertEquals(60, panel.getLayout().preferredLayoutSize(panel).height);
    }

    @Test
    void damagedFileShowsError() throws Exception {
        File file = dir.resolve("damaged.pdf").toFile();
        // The header looks like a PDF but the rest does not, so reading it fails.
        Files.write(file.toPath(), "%PDF-1.4\nnot a PDF at all".getBytes("ISO-8859-1"));
        PDFViewer viewer = new PDFViewer(new ArrayList(Arrays.asList(new PDFImporter())));
        show(viewer, () -> viewer.loadPDF(file, 0));
        // Loading fails with an "Error" dialog and no document panel.
        waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing() && "Error".equals(((JDialog)w).getTitle())));
        assertNull(viewer.getActiveDocumentPanel());
        // Every window goes, the error dialog and the frame from show, which the test did not
        // keep.
        for (Window w : Window.getWindows()) {
            SwingUtilities.invokeAndWait(w::dispose);
        }
    }
}
