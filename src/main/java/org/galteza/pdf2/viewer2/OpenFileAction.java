/*
 * Shows a file chooser offering one filter for each importer feature of the viewer, with the PDF
 * importer's filter preselected, and returns the chosen file or null. The starting directory comes
 * from stored preferences, and the chosen file's parent is saved back for next time.
 */
package org.galteza.pdf2.viewer2;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.Iterator;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.galteza.pdf2.viewer2.feature.PDFImporter;

class OpenFileAction implements PrivilegedAction<File>
{
    final PDFViewer viewer;

    OpenFileAction(PDFViewer viewer) {
        this.viewer = viewer;
    }
    public File run() {
        JFileChooser chooser = Util.fixFileChooser(new JFileChooser((File)null));
        int i = 0;
        for (Iterator it = viewer.features.iterator();it.hasNext();) {
            ViewerFeature fi = (ViewerFeature)it.next();
            if (fi instanceof Importer) {
                FileFilter ff = ((Importer)fi).getFileFilter();
                chooser.addChoosableFileFilter(ff);
                if (fi instanceof PDFImporter) {
                    // If several PDF importers exist, the last one's filter ends up selected.
                    chooser.setFileFilter(ff);
                }
                i++;
            }
        }
        // With no importer features there is nothing to open, so no dialog appears.
        if (i==0)
            return null;
        if (viewer.preferences!=null) {
            String last = viewer.preferences.get("lastDirectory", null);
            if (last==null) {
                // fall back to the older key and drop it once read
                last = viewer.preferences.get("File/dir", null);
                if (last!=null)
                    viewer.preferences.remove("File/dir");
            }
            if (last!=null) {
                chooser.setCurrentDirectory(new File(last));
            }
        }
        int retval = chooser.showOpenDialog(viewer);
        if (retval==JFileChooser.APPROVE_OPTION) {
            viewer.repaint();
            File f = chooser.getSelectedFile();
            if (f!=null && viewer.preferences!=null && f.getParent()!=null)
                viewer.preferences.put("lastDirectory", f.getParent());
            // The directory is stored before the existence check, so even a missing file's folder
            // is remembered.
            if (!f.exists()) {
                Util.displayThrowable(new IOException("\""+f+"\": No such File"), viewer.getDialogParent());
                f = null;
            }
            return f;
        }
        return null;
    }
}
