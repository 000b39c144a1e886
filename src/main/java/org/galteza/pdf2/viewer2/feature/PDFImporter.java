/*
 * Makes import tasks that read a PDF, from a file or a URL, through PDFReader. Each task passes
 * PDFReader the encryption handlers in the order they were added. It also passes a one-element
 * float array, whose first element getProgress reports. The handlers and the stream choice are
 * copied when getImporter is called, so later changes affect only tasks made afterwards. A
 * cancelled task yields null instead of a document.
 */
package org.galteza.pdf2.viewer2.feature;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

import org.galteza.pdf2.EncryptionHandler;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFReader;
import org.galteza.pdf2.viewer2.Importer;
import org.galteza.pdf2.viewer2.PDFViewer;

/**
 * The {@link Importer} for PDF documents, from a file or a URL. The documents are decrypted with
 * the first of its encryption handlers that fits.
 */
public class PDFImporter extends Importer {
    /**
     * LinkedHashSet keeps handlers in the order they were added and ignores duplicates.
     */
    private final Set encryptionHandlers = new LinkedHashSet();
    private boolean useInputStream;
    private final FileFilter filter = new FileFilter() {
        public boolean accept(File f) {
            // Directories pass so the chooser can move between folders, and the extension check
            // ignores case, so "A.PDF" is accepted.
            return f.isDirectory() || f.getName().toLowerCase().endsWith(".pdf");
        }
        public String getDescription() {
            return "PDF (*.pdf)";
        }
    };

    public PDFImporter() {
        super("PDFImporter");
    }

    /**
     * Return the (changeable) set of {@link EncryptionHandler}s tried on encrypted documents
     */
    public Set getEncryptionHandlers() {
        return encryptionHandlers;
    }

    /**
     * Whether files are read from a stream rather than the file itself, which leaves the file
     * free to be changed or deleted while the document is open
     */
    public void setUseInputStream(boolean useInputStream) {
        this.useInputStream = useInputStream;
    }

    public FileFilter getFileFilter() {
        return filter;
    }

    public ImporterTask getImporter(PDFViewer viewer, final File file) throws IOException {
        // An unreadable file fails at once, before any task is made.
        if (!file.canRead()) {
            throw new IOException("\"" + file + "\": cannot be read");
        }
        // A copy of the set at this moment, so handlers added or removed later do not touch this
        // task.
        final EncryptionHandler[] handlers = (EncryptionHandler[])encryptionHandlers.toArray(new EncryptionHandler[0]);
        final boolean stream = useInputStream;
        return new ImporterTask(viewer, file.getName(), file.getAbsoluteFile().toURI().toURL()) {
            final float[] progress = new float[1];
            public PDF loadPDF() throws IOException {
                PDFReader reader;
                if (stream) {
                    InputStream in = new BufferedInputStream(new FileInputStream(file));
                    // The stream is closed in finally once the reader is built, on success or
                    // failure.
                    try {
                        reader = new PDFReader(in, handlers, progress);
                    } finally {
                        in.close();
                    }
                } else {
                    reader = new PDFReader(file, handlers, progress);
                }
                return isCancelled() ? null : new PDF(reader);
            }
            public float getProgress() {
                return progress[0];
            }
        };
    }

    public ImporterTask getImporter(PDFViewer viewer, final URL url) throws IOException {
        final EncryptionHandler[] handlers = (EncryptionHandler[])encryptionHandlers.toArray(new EncryptionHandler[0]);
        String path = url.getPath();
        // Takes the part after the last slash. For the path "/docs/a.pdf" the name is "a.pdf". A
        // path that is empty or ends in "/" gives "", so the full URL is used as the name.
        String name = path.substring(path.lastIndexOf('/') + 1);
        return new ImporterTask(viewer, name.length() == 0 ? url.toString() : name, url) {
            final float[] progress = new float[1];
            public PDF loadPDF() throws IOException {
                URLConnection con = url.openConnection();
                InputStream in = new BufferedInputStream(con.getInputStream());
                try {
                    // The PDF is built in full before cancellation is checked. Either way, the
                    // stream is closed in finally.
                    PDF pdf = new PDF(new PDFReader(in, handlers, progress));
                    return isCancelled() ? null : pdf;
                } finally {
                    in.close();
                }
            }
            public float getProgress() {
                return progress[0];
            }
        };
    }
}
