package org.galteza.pdf2.viewer2.feature;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.Importer;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.ViewerFeature;

/**
 * A feature that opens the files (or URLs) dropped on the viewer. The methods that read a
 * drop can be used on their own, overriding {@link #action(File)} and {@link #action(URL)}.
 */
public class DragAndDrop extends ViewerFeature {

    private PDFViewer viewer;

    public DragAndDrop() {
        super("DragAndDrop");
    }

    public void initialize(final PDFViewer viewer) {
        super.initialize(viewer);
        this.viewer = viewer;
        if (java.awt.GraphicsEnvironment.isHeadless()) {
            return;
        }
        new DropTarget(viewer, new DropTargetAdapter() {
            public void dragEnter(DropTargetDragEvent e) {
                DataFlavor[] flavors = e.getCurrentDataFlavors();
                for (int i = 0; i < flavors.length; i++) {
                    if (canImport(flavors[i])) {
                        e.acceptDrag(DnDConstants.ACTION_COPY);
                        return;
                    }
                }
                e.rejectDrag();
            }
            public void drop(DropTargetDropEvent e) {
                e.acceptDrop(DnDConstants.ACTION_COPY);
                try {
                    e.dropComplete(processTransferable(e.getTransferable()));
                } catch (Exception ex) {
                    e.dropComplete(false);
                    Util.displayThrowable(ex, viewer);
                }
            }
        });
    }

    /**
     * Whether a drop of this flavor can be read: a list of files, or a URL as text
     */
    public boolean canImport(DataFlavor flavor) {
        return flavor.isFlavorJavaFileListType() || flavor.isFlavorTextType() && flavor.getRepresentationClass() == String.class;
    }

    /**
     * Read the drop, calling {@link #action(File)} for each file or {@link #action(URL)} for a
     * URL, and return false if nothing could be read from it
     */
    public boolean processTransferable(Transferable transferable) throws Exception {
        if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            List files = (List)transferable.getTransferData(DataFlavor.javaFileListFlavor);
            for (Iterator i = files.iterator(); i.hasNext();) {
                action((File)i.next());
            }
            return !files.isEmpty();
        }
        if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            String s = ((String)transferable.getTransferData(DataFlavor.stringFlavor)).trim();
            // A file manager may drop "file:" URIs as text, one per line
            String[] lines = s.split("[\r\n]+");
            boolean done = false;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].startsWith("file:")) {
                    action(new File(new java.net.URI(lines[i].trim())));
                    done = true;
                } else if (lines[i].indexOf("://") > 0) {
                    action(new URL(lines[i].trim()));
                    done = true;
                }
            }
            return done;
        }
        return false;
    }

    /**
     * Open the file in the viewer
     */
    public void action(File file) {
        viewer.loadPDF(file);
    }

    /**
     * Open the URL in the viewer, with the first Importer
     */
    public void action(URL url) {
        try {
            Importer importer = (Importer)viewer.getFeature(Importer.class);
            if (importer == null) {
                throw new IOException("No importer for \"" + url + "\"");
            }
            importer.getImporter(viewer, url).start(viewer, UIManager.getString("PDFViewer.Loading"));
        } catch (IOException e) {
            Util.displayThrowable(e, viewer);
        }
    }
}
