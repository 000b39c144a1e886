/*
 * Checks three extras of the viewer as newPDFViewer builds it: the About entry in the Window menu,
 * the memory gauge in the toolbar, and the input-map dump bound to Ctrl+Shift+Alt+I. Each test
 * gets a fresh viewer created on the event thread, and every window is disposed after each test.
 * Its own waitFor polls every 50 ms, up to 100 times, and flushes the event queue between checks.
 */
package org.galteza.pdf2.viewer2.feature;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The About box, the memory gauge and the input-map dump, in the viewer as it starts.
 */
class ExtrasTest {

    /**
     * Set in start on the event thread before each test.
     */
    PDFViewer viewer;

    @BeforeEach
    void start() throws Exception {
        org.junit.jupiter.api.Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        SwingUtilities.invokeAndWait(() -> viewer = PDFViewer.newPDFViewer());
    }

    @AfterEach
    void close() throws Exception {
        // Disposes every window that is open, including dialogs the test opened.
        for (Window w : Window.getWindows()) {
            SwingUtilities.invokeAndWait(w::dispose);
        }
    }

    static void waitFor(java.util.function.BooleanSupplier test) throws Exception {
        for (int i = 0; i < 100 && !test.getAsBoolean(); i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> { });
        }
        assertTrue(test.getAsBoolean());
    }

    @Test
    void aboutFromWindowMenu() throws Exception {
        JMenuItem item = (JMenuItem)viewer.getNamedComponent("MenuAbout");
        // A menu item's parent is its popup, whose invoker is the menu that owns it, so this
        // proves the item sits under Window.
        assertSame(viewer.getMenu("Window"), ((javax.swing.JPopupMenu)item.getParent()).getInvoker());
        // invokeLater leaves the test thread free to look for the dialog while it is up.
        SwingUtilities.invokeLater(item::doClick);
        JDialog[] about = new JDialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && "About".equals(((JDialog)w).getTitle())) {
                    about[0] = (JDialog)w;
                }
            }
            return about[0] != null;
        });
        // The About text is the option pane's message, read as a String.
        String text = (String)((JOptionPane)about[0].getContentPane().getComponent(0)).getMessage();
        // It starts with the library version and then a Java line.
        assertTrue(text.startsWith("PDF Viewer " + PDF.VERSION + "\nJava: "), text);
    }

    @Test
    void memoryGaugeInToolbar() throws Exception {
        JComponent gauge = viewer.getNamedComponent("Memory");
        // Waits until the gauge is laid out at exactly 100 by 20, the size of the image below.
        waitFor(() -> gauge.isShowing() && gauge.getWidth() == 100 && gauge.getHeight() == 20);
        BufferedImage image = new BufferedImage(100, 20, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> gauge.paint(image.getGraphics()));
        boolean text = false;
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 20; y++) {
                // getRGB returns ARGB; the mask drops alpha so that any pure black pixel counts as
                // drawn text.
                text |= (image.getRGB(x, y) & 0xFFFFFF) == 0;
            }
        }
        assertTrue(text, "\"..MB /..MB\" drawn");
    }

    @Test
    void inputMapDumpOnCtrlShiftAltI() throws Exception {
        // Two pages from FeaturesTest in the same package.
        SwingUtilities.invokeAndWait(() -> viewer.loadPDF(FeaturesTest.pages(2), "dump"));
        // Waits until the document panel owns keyboard focus, since the dump starts from the
        // focused component.
        waitFor(() -> java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == viewer.getActiveDocumentPanel());
        Object name = viewer.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is swapped for an autoflushing buffer while the action runs and is
        // restored in the finally block.
        System.setOut(new PrintStream(out, true));
        try {
            SwingUtilities.invokeAndWait(() -> viewer.getActionMap().get(name).actionPerformed(null));
        } finally {
            System.setOut(stdout);
        }
        String dump = out.toString();
        // The dump starts with the focused DocumentPanel's map, PAGE_DOWN among its keys, and also
        // includes the viewer's map.
        assertTrue(dump.startsWith("InputMap: c=org.galteza.pdf2.viewer2.DocumentPanel f=[] a=["), dump);
        assertTrue(dump.contains("pressed PAGE_DOWN"), dump);
        assertTrue(dump.contains("InputMap: c=org.galteza.pdf2.viewer2.PDFViewer "), dump);
    }
}
