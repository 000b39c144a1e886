package org.galteza.pdf2.viewer2;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.viewer2.util.LongRunningTask;

/**
 * A feature that loads documents of some kind from a file or a URL into the viewer.
 */
public abstract class Importer extends ViewerFeature {

    public Importer(String name) {
        super(name);
    }

    /**
     * Return the filter the Open dialog uses for the files this importer reads
     */
    public abstract FileFilter getFileFilter();

    /**
     * Return true if this importer can read the file
     */
    public boolean matches(File file) {
        return getFileFilter().accept(file);
    }

    /**
     * Return a task that loads the file
     */
    public abstract ImporterTask getImporter(PDFViewer viewer, File file) throws IOException;

    /**
     * Return a task that loads the URL
     */
    public abstract ImporterTask getImporter(PDFViewer viewer, URL url) throws IOException;

    /**
     * A task loading one document. {@link #loadPDF} does the loading; started with
     * {@link #start}, the loaded document is opened in the viewer.
     */
    public abstract static class ImporterTask extends LongRunningTask {
        private final PDFViewer viewer;
        private final String name;
        private final URL location;
        int pageNumber;

        /**
         * @param viewer the viewer to open the document in
         * @param name the name the document is shown under
         * @param location where the document is read from, against which the relative URLs of
         * its actions are resolved (may be null)
         */
        public ImporterTask(PDFViewer viewer, String name, URL location) {
            super(true, 500, null);
            this.viewer = viewer;
            this.name = name;
            this.location = location;
        }

        /**
         * Load the document and return it, or null if cancelled
         */
        public abstract PDF loadPDF() throws IOException;

        public void run() throws IOException {
            final PDF pdf = loadPDF();
            if (pdf != null && !isCancelled()) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        DocumentPanel panel = viewer.loadPDF(pdf, name, pageNumber);
                        if (panel != null && location != null) {
                            panel.putClientProperty("url", location);
                        }
                    }
                });
            }
        }
    }
}
