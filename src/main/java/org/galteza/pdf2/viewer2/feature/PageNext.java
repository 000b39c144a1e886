/*
 * Moves the viewer to the following page by writing the target number into the viewer's
 * "PageNumber" text field and firing that field's action. It also keeps its button and menu item
 * enabled only while the open document has a page after the current one.
 */
package org.galteza.pdf2.viewer2.feature;

import javax.swing.JTextField;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.viewer2.DocumentPanelEvent;
import org.galteza.pdf2.viewer2.DocumentPanelListener;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.ViewerEvent;
import org.galteza.pdf2.viewer2.ViewerWidget;

/**
 * Go to next page of the current document
 */
public class PageNext extends ViewerWidget implements DocumentPanelListener {

    public PageNext() {
        super("PageNext");
        setButton("Navigation", "resources/icons/NextPage.png", "PDFViewer.tt.PageNext");
        setMenu("View\tGoTo\tNextPage");
    }

    public void action(ViewerEvent viewerEvent) {
        PDFPage page = viewerEvent.getDocumentPanel().getViewport().getRenderingPage();
        int pagenum = page==null ? 0 : page.getPageNumber();
        JTextField pagenumField = (JTextField)viewerEvent.getViewer().getNamedComponent("PageNumber");
        // Setting the text and then posting an action event lets the field's own action listeners
        // carry out the move. With no rendering page the text becomes "1".
        pagenumField.setText(Integer.toString(pagenum+1));
        pagenumField.postActionEvent();
    }

    public void initialize(PDFViewer viewer) {
        super.initialize(viewer);
        // Registering after the superclass setup is what makes documentUpdated run on panel
        // events.
        viewer.addDocumentPanelListener(this);
    }

    public void documentUpdated(DocumentPanelEvent docEvent) {
        if (docEvent.getType()=="redrawn" || docEvent.getType()=="activated") {
            PDF pdf = docEvent.getDocumentPanel().getPDF();
            // Enabled only while the panel's page number is below the page count minus one. With 5
            // pages, numbers 0 to 3 enable it and 4 disables it, and a panel without a PDF
            // disables it.
            boolean enabled = pdf!=null && (docEvent.getDocumentPanel().getPageNumber() < pdf.getNumberOfPages()-1);
            docEvent.getDocumentPanel().getViewer().getNamedComponent("ButtonPageNext").setEnabled(enabled);
            docEvent.getDocumentPanel().getViewer().getNamedComponent("MenuPageNext").setEnabled(enabled);
        }
    }

}
