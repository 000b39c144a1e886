/*
 * A toolbar field that shows the active document's current page, counting from 1, and goes to the
 * page typed when Enter is pressed. It registers with the viewer in initialize and stays disabled
 * until an "activated" or "redrawn" event reports a panel that holds a PDF. A "deactivated" event
 * disables and clears it. actionPerformed turns the typed 1-based number into the panel's 0-based
 * page index, and puts the current page back in the text when the input is not a page of the
 * document.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.DocumentPanelEvent;
import org.galteza.pdf2.viewer2.DocumentPanelListener;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.ViewerWidget;

/**
 * A field showing the number of the current page (counting from 1). Typing a number and pressing
 * Enter goes to that page.
 */
public class PageNumber extends ViewerWidget implements DocumentPanelListener, ActionListener {

    private final JTextField field;

    public PageNumber() {
        super("PageNumber");
        field = new JTextField(4);
        field.setHorizontalAlignment(JTextField.RIGHT);
        // Caps the maximum size at the preferred size of a four-column field, so a layout that
        // honours maximum sizes cannot widen it.
        field.setMaximumSize(field.getPreferredSize());
        field.addActionListener(this);
        setComponent("Navigation", field);
    }

    public void initialize(PDFViewer viewer) {
        super.initialize(viewer);
        viewer.addDocumentPanelListener(this);
        // Stays disabled until an event reports a document, since there is no page to show before
        // then.
        field.setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
        DocumentPanel panel = getViewer().getActiveDocumentPanel();
        PDF pdf = panel == null ? null : panel.getPDF();
        if (pdf == null) {
            return;
        }
        try {
            int page = Integer.parseInt(field.getText().trim());
            // For a 10-page document, "3" sets index 2; "0", "11" or "abc" fall through to the
            // reset below.
            if (page >= 1 && page <= pdf.getNumberOfPages()) {
                panel.setPageNumber(page - 1);
                return;
            }
        } catch (NumberFormatException ex) {
        }
        // Not a page of the document: show the current page again
        field.setText(Integer.toString(panel.getPageNumber() + 1));
    }

    public void documentUpdated(DocumentPanelEvent event) {
        if (event.getType() == "activated" || event.getType() == "redrawn") {
            boolean document = event.getDocumentPanel().getPDF() != null;
            field.setEnabled(document);
            // The panel counts pages from 0, so index 4 is shown as "5".
            field.setText(document ? Integer.toString(event.getDocumentPanel().getPageNumber() + 1) : "");
        } else if (event.getType() == "deactivated") {
            field.setEnabled(false);
            field.setText("");
        }
    }
}
