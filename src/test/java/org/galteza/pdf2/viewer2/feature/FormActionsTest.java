/*
 * Runs form actions through a viewer's DocumentPanel and checks the form's text field "name"
 * afterwards. Every test builds a one-page form with `form`, then wraps it with `panel`. The
 * import test serves an FDF from an HttpServer on 127.0.0.1. The reset test runs a reset action
 * stored on the page. The two checkbox tests make the widget's component with
 * FormRadioButtonWidgetFactory. They call its mouse or key listeners directly, so both the toggle
 * and the mouse-up script run on the test thread.
 */
package org.galteza.pdf2.viewer2.feature;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.galteza.pdf2.Event;
import org.galteza.pdf2.FormCheckbox;
import org.galteza.pdf2.FormText;
import org.galteza.pdf2.WidgetAnnotation;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.PagePanel;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Forms in the viewer: import data from an FDF served on this machine, reset, and a checkbox
 * clicked (with its mouse-up script).
 */
class FormActionsTest {

    /**
     * Builds one A4 page holding a text field "name" at 100, 700, sized 200 by 20, with default
     * "default" and the given starting value.
     */
    static PDF form(String value) {
        PDF pdf = new PDF();
        PDFPage page = new PDFPage("A4");
        pdf.getPages().add(page);
        FormText field = new FormText(page, 100, 700, 200, 20);
        pdf.getForm().addElement("name", field);
        // The default is set apart from the value, so a reset can be told apart from the typed
        // value: "typed" goes back to "default".
        field.setDefaultValue("default");
        field.setValue(value);
        return pdf;
    }

    /**
     * Creates a viewer whose features are always the import-data and reset handlers, followed by
     * any given in `more`. The panel is built and given the PDF on the event thread, and the call
     * waits for it.
     */
    static DocumentPanel panel(PDF pdf, Object... more) throws Exception {
        ArrayList features = new ArrayList(Arrays.asList(new FormImportDataActionHandler(), new FormResetActionHandler()));
        features.addAll(Arrays.asList(more));
        PDFViewer viewer = new PDFViewer(features);
        // A one-element array lets the lambda pass the panel back out, since a lambda can't assign
        // a local variable.
        DocumentPanel[] panel = new DocumentPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = new DocumentPanel(viewer);
            panel[0].setPDF(pdf);
        });
        return panel[0];
    }

    @Test
    void importDataFromServer() throws Exception {
        // A plain FDF setting the field "name"
        ByteArrayOutputStream fdf = new ByteArrayOutputStream();
        // ISO-8859-1 turns each character into one byte, so `fdf.size()` is the exact length sent
        // as the response length.
        fdf.write(("%FDF-1.2\n1 0 obj\n<< /FDF << /Fields [ << /T (name) /V (from the server) >> ] >> >>\nendobj\n"
            + "trailer\n<< /Root 1 0 R >>\n%%EOF\n").getBytes("ISO-8859-1"));
        // Port 0 lets the system pick a free port, which is read back with
        // `getAddress().getPort()` to build the import URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data.fdf", x -> {
            x.sendResponseHeaders(200, fdf.size());
            x.getResponseBody().write(fdf.toByteArray());
            x.close();
        });
        server.start();
        try {
            // The field starts empty, so the next assertion holds only if the import wrote the
            // server's value.
            PDF pdf = form("");
            DocumentPanel panel = panel(pdf);
            assertTrue(panel.runAction(PDFAction.formImportData("http://127.0.0.1:" + server.getAddress().getPort() + "/data.fdf")));
            assertEquals("from the server", ((FormText)pdf.getForm().getElement("name")).getValue());
        } finally {
            // Stopping in `finally` with no delay frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void resetForm() throws Exception {
        PDF pdf = form("typed");
        DocumentPanel panel = panel(pdf);
        // as in a document: the reset action belongs to it (here the page's open action)
        pdf.getPage(0).setAction(Event.OPEN, PDFAction.formReset());
        boolean[] redrawing = new boolean[1];
        // The flag is ORed, so one "redrawing" event among any others keeps it true.
        panel.getViewport().addPagePanelListener(e -> redrawing[0] |= e.getType() == "redrawing");
        assertTrue(panel.runAction(pdf.getPage(0).getAction(Event.OPEN)));
        assertEquals("default", ((FormText)pdf.getForm().getElement("name")).getValue());
        assertTrue(redrawing[0], "the page is drawn again with the reset values");
    }

    @Test
    void checkboxClickTogglesAndRunsScript() throws Exception {
        PDF pdf = form("");
        PDFPage page = pdf.getPage(0);
        FormCheckbox box = new FormCheckbox(page, 100, 600, 120, 620);
        pdf.getForm().addElement("box", box);
        WidgetAnnotation widget = box.getAnnotation(0);
        widget.setAction(Event.MOUSEUP, PDFAction.formJavaScript("this.getField(\"name\").value = \"clicked\";"));
        FormRadioButtonWidgetFactory factory = new FormRadioButtonWidgetFactory();
        DocumentPanel panel = panel(pdf, factory);
        PagePanel pagePanel = panel.getViewport().getPagePanel(page);
        // Polls up to 100 times, 50 ms apart (about five seconds), because the page panel, or its
        // page, may not be ready right after `setPDF`.
        for (int i = 0; i < 100 && (pagePanel == null || pagePanel.getPage() == null); i++) {
            Thread.sleep(50);
            pagePanel = panel.getViewport().getPagePanel(page);
        }
        assertTrue(factory.matches(widget));
        javax.swing.JComponent c = factory.createComponent(pagePanel, widget);
        boolean before = widget.isSelected();
        // A release at (5, 5) with click count 1 and no popup trigger. Calling each listener
        // directly makes the toggle and the script finish before the assertions.
        java.awt.event.MouseEvent up = new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false);
        for (java.awt.event.MouseListener l : c.getMouseListeners()) {
            l.mouseReleased(up);
        }
        // The state is compared with `before`, not a fixed value, so the test does not depend on
        // the checkbox's first state.
        assertNotEquals(before, widget.isSelected());
        assertEquals("clicked", ((FormText)pdf.getForm().getElement("name")).getValue());
        // The click must also mark the document as changed.
        assertTrue(panel.isDirty());
    }

    @Test
    void spaceBarTogglesCheckboxAndRunsScript() throws Exception {
        PDF pdf = form("");
        FormCheckbox box = new FormCheckbox(pdf.getPage(0), 100, 600, 120, 620);
        pdf.getForm().addElement("box", box);
        WidgetAnnotation widget = box.getAnnotation(0);
        widget.setAction(Event.MOUSEUP, PDFAction.formJavaScript("this.getField(\"name\").value = \"pressed\";"));
        FormRadioButtonWidgetFactory factory = new FormRadioButtonWidgetFactory();
        DocumentPanel panel = panel(pdf, factory);
        PagePanel pagePanel = panel.getViewport().getPagePanel(pdf.getPage(0));
        for (int i = 0; i < 100 && (pagePanel == null || pagePanel.getPage() == null); i++) {
            Thread.sleep(50);
            pagePanel = panel.getViewport().getPagePanel(pdf.getPage(0));
        }
        javax.swing.JComponent c = factory.createComponent(pagePanel, widget);
        boolean before = widget.isSelected();
        // A space-bar release is expected to run the same mouse-up script as a click.
        java.awt.event.KeyEvent space = new java.awt.event.KeyEvent(c, java.awt.event.KeyEvent.KEY_RELEASED, 0, 0, java.awt.event.KeyEvent.VK_SPACE, ' ');
        for (java.awt.event.KeyListener l : c.getKeyListeners()) {
            l.keyReleased(space);
        }
        assertNotEquals(before, widget.isSelected());
        assertEquals("pressed", ((FormText)pdf.getForm().getElement("name")).getValue());
    }
}
