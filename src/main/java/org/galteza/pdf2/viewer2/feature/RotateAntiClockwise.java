/*
 * Turns the document panel's current page a quarter turn anti-clockwise and redraws it, gated on
 * the document's permissions. The button starts disabled. On each activated or redrawn panel
 * event, both the button and the View menu item are enabled or disabled from the Assemble right,
 * and a deactivated event disables the button again.
 */
package org.galteza.pdf2.viewer2.feature;

import javax.swing.JComponent;

import org.galteza.pdf2.EncryptionHandler;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.viewer2.DocumentPanelEvent;
import org.galteza.pdf2.viewer2.DocumentPanelListener;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.ViewerEvent;
import org.galteza.pdf2.viewer2.ViewerWidget;

/**
 * Rotate the current page 90 degrees anti-clockwise.
 */
public class RotateAntiClockwise extends ViewerWidget implements DocumentPanelListener {

    public RotateAntiClockwise() {
        super("RotateAntiClockwise");
        setButton("Edit", "resources/icons/RotateAntiClockwise.png", "PDFViewer.tt.RotateAntiClockwise");
        setMenu("View\tRotateAntiClockwise");
    }

    public void initialize(PDFViewer viewer) {
        super.initialize(viewer);
        viewer.addDocumentPanelListener(this);
        // Starts disabled so the action cannot run before a panel has been activated and its
        // rights checked.
        getComponent().setEnabled(false);
    }

    public void documentUpdated(DocumentPanelEvent event) {
        if (event.getType()=="activated" || event.getType() == "redrawn") {
            PDF pdf = event.getDocumentPanel().getPDF();
            EncryptionHandler eh = pdf==null ? null : pdf.getEncryptionHandler();
            // A document with no encryption handler can always be rotated. Otherwise the Assemble
            // right is required, by the button and the View menu's item alike.
            boolean allowed = eh==null || eh.hasRight("Assemble");
            getComponent().setEnabled(allowed);
            // The menu item is looked up by the "Menu" prefix plus this widget's name and may be
            // absent, so it is updated only when found.
            JComponent item = getViewer().getNamedComponent("Menu" + getName());
            if (item != null) {
                item.setEnabled(allowed);
            }
        } else if (event.getType() == "deactivated") {
            getComponent().setEnabled(false);
        }
    }

    public void action(ViewerEvent viewerEvent) {
        PDFPage page = viewerEvent.getDocumentPanel().getPage();
        // Orientation drops by 90 degrees, so a page at 0 becomes -90 and one at 90 becomes 0. No
        // wrapping into a fixed range is done here.
        page.setPageOrientation(page.getPageOrientation()-90);
        // Redrawing the page is what makes the new orientation visible.
        viewerEvent.getDocumentPanel().redraw(page);
    }

    public boolean isButtonEnabledByDefault() {
        // Always disabled if no document is present
        return false;
    }
}
