package org.galteza.pdf2.viewer2.feature;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.PDFBookmark;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.ViewerEvent;
import org.junit.jupiter.api.Test;

/**
 * The features that work without a window: rotation, bookmarks, thumbnails and TIFF export.
 */
class FeaturesTest {

    static PDF pages(int n) {
        PDF pdf = new PDF();
        for (int i = 0; i < n; i++) {
            pdf.getPages().add(new PDFPage("A4"));
        }
        return pdf;
    }

    static DocumentPanel panel(PDF pdf, Object... features) throws Exception {
        PDFViewer viewer = new PDFViewer(new ArrayList(Arrays.asList(features)));
        DocumentPanel[] panel = new DocumentPanel[1];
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
        rotate.action(new ViewerEvent(panel.getViewer(), panel));
        assertEquals(((before - 90) % 360 + 360) % 360, (page.getPageOrientation() % 360 + 360) % 360);
    }

    @Test
    void bookmarkGoesToItsPage() throws Exception {
        PDF pdf = pages(3);
        pdf.getBookmarks().add(new PDFBookmark("Third", PDFAction.goTo(pdf.getPage(2))));
        assertTrue(new OutlinePanel().isSidePanelRequired(pdf));
        DocumentPanel panel = panel(pdf);
        OutlineSidePanel side = (OutlineSidePanel)new OutlinePanel().createSidePanel();
        SwingUtilities.invokeAndWait(() -> {
            side.setDocumentPanel(panel);
            javax.swing.JTree tree = (javax.swing.JTree)side.getViewport().getView();
            tree.setSelectionRow(0);
        });
        assertEquals(2, panel.getPageNumber());
    }

    @Test
    void thumbnailRendered() {
        PDF pdf = pages(1);
        SinglePagePanel thumb = new SinglePagePanel(pdf.getPage(0), 100);
        assertTrue(thumb.hasNoImage());
        thumb.renderImage(100);
        assertFalse(thumb.hasNoImage());
        thumb.clearImage();
        assertTrue(thumb.hasNoImage());
    }

    @Test
    void tiffExport() throws Exception {
        TiffExporter exporter = new TiffExporter();
        JComponent options = exporter.getComponent();
        JTextField dpi = null;
        for (int i = 0; i < options.getComponentCount(); i++) {
            if ("DPI".equals(options.getComponent(i).getName())) {
                dpi = (JTextField)options.getComponent(i);
            }
        }
        dpi.setText("400");
        assertNotNull(exporter.validateComponent(options));
        dpi.setText("50");
        assertNull(exporter.validateComponent(options));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exporter.export(panel(pages(2)), options, out);
        byte[] b = out.toByteArray();
        assertTrue(b.length > 8 && (b[0] == 'I' && b[1] == 'I' || b[0] == 'M' && b[1] == 'M'));
    }
}
