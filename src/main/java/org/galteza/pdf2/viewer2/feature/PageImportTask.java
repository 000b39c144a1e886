/*
 * Background job that imports dropped files into a thumbnail panel. For each file in list order,
 * run picks the first viewer feature that is an Importer matching the file, loads a PDF through
 * it, and queues a PageImportRunnable on the Swing event thread to insert that PDF's pages. The
 * insertion index grows by each loaded document's page count, so the files' pages land one after
 * another in drop order. Progress and cancellation are passed on to whichever importer task is
 * current.
 */
package org.galteza.pdf2.viewer2.feature;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.SwingUtilities;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.viewer2.Importer;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.ViewerFeature;
import org.galteza.pdf2.viewer2.util.LongRunningTask;

class PageImportTask extends LongRunningTask {

    final PageThumbnailPanel panel;
    private final ViewerFeature[] features;
    private final PDFViewer viewer;
    private final int target;
    private final List files;
    private Importer.ImporterTask importertask;

    PageImportTask(PageThumbnailPanel panel, ViewerFeature[] features, PDFViewer viewer, int target, List files) {
        this.panel = panel;
        this.features = features;
        this.viewer = viewer;
        this.target = target;
        this.files = files;
    }

    @Override
    public void cancel() {
        super.cancel();
        if (importertask != null) {
            importertask.cancel();
        }
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    @Override
    public float getProgress() {
        return importertask == null ? 0 : importertask.getProgress();
    }

    /**
     * Returns null when no feature imports the file; a matching PDFImporter is first switched to
     * read from an input stream.
     */
    private Importer.ImporterTask createImporterTask(File f) throws IOException {
        for (int k = 0; k < features.length; k++) {
            if (features[k] instanceof Importer && ((Importer) features[k]).matches(f)) {
                Importer importer = (Importer) features[k];
                if (importer instanceof PDFImporter) {
                    ((PDFImporter) importer).setUseInputStream(true);
                }
                return importer.getImporter(viewer, f);
            }
        }
        return null;
    }

    @Override
    public void run() throws IOException {
        // Example: with target 3 and a first file of 4 pages, the second file's pages are queued
        // at index 7.
        int nextt = target;
        for (int i = 0; i < files.size(); i++) {
            importertask = createImporterTask((File) files.get(i));
            // A file with no matching importer is skipped and leaves the insertion index
            // unchanged.
            if (importertask == null) {
                continue;
            }
            PDF pdf = importertask.loadPDF();
            if (!isCancelled() && pdf != null) {
                int pagecount = pdf.getNumberOfPages();
                SwingUtilities.invokeLater(new PageImportRunnable(this, pdf, nextt));
                nextt += pagecount;
            }
        }
    }
}
