/*
 * Imports form data from an FDF document fetched over a URL when a "FormImportData" action runs.
 * run resolves the action's URL together with the document panel, opens a connection, parses the
 * response stream into an FDF object and passes it to the panel's PDF for import. The whole fetch
 * runs inside AccessController.doPrivileged, so it uses this code's own permissions rather than
 * those of its callers. Any exception is shown through the viewer, and an opened stream is closed
 * whether or not the import succeeds.
 */
package org.galteza.pdf2.viewer2.feature;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.galteza.pdf2.FDF;
import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.viewer2.ActionHandler;
import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.Util;

/**
 * An implementation of {@link ActionHandler} to perform Form Import Data actions.
 */
public class FormImportDataActionHandler extends ActionHandler {

    /**
     * Returns a new instance
     */
    public static FormImportDataActionHandler getInstance() {
        return new FormImportDataActionHandler();
    }
    
    public FormImportDataActionHandler() {
        super("FormImportDataActionHandler");
    }

    @Override
    public boolean matches(final DocumentPanel docpanel, final PDFAction action) {
        return action.getType().equals("FormImportData");
    }

    @Override
    public void run(final DocumentPanel docpanel, final PDFAction action) {
        AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    InputStream in = null;
                    try {
                        URL url = Util.toURL(docpanel, action.getURL());
                        URLConnection urlc = url.openConnection();

                        /* Connect to URL and download FDF */
                        in = urlc.getInputStream();
                        // The whole FDF is parsed before importFDF is called, so a download or
                        // parse failure throws before the PDF is touched.
                        FDF fdf = new FDF(in);
                        docpanel.getPDF().importFDF(fdf);
                    } catch (Exception e) {
                        // Failures from resolving the URL, connecting, parsing or importing all
                        // end here and are reported to the user instead of reaching the caller of
                        // run.
                        Util.displayThrowable(e, docpanel.getViewer());
                    } finally {
                        // in is still null when the failure came before the stream was opened. An
                        // error while closing is ignored so it cannot replace the outcome already
                        // reached.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                    }
                    // The privileged block has no result to hand back.
                    return null;
                }
            });
    }
}
