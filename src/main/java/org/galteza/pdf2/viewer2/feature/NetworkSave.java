/*
 * Saving starts in action, which checks that a URL is set and runs a PrivilegedSave with the
 * viewer's exporter, or null if there is none. That save may ask the user to confirm, and may show
 * the exporter's options in a dialog that the exporter validates. If accepted, it starts a
 * cancellable UploadTask. The task writes the document into memory, posts it, checks the status
 * and reads the reply. A SavedMessage then shows the reply on the Swing event thread. The nested
 * classes reach the event, exporter and URL through the one PrivilegedSave.
 */
package org.galteza.pdf2.viewer2.feature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.Exporter;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.ViewerEvent;
import org.galteza.pdf2.viewer2.ViewerWidget;
import org.galteza.pdf2.viewer2.util.DialogPanel;
import org.galteza.pdf2.viewer2.util.LongRunningTask;

/**
 * Save the document to a server: it is posted by HTTP to a URL, the "feature.NetworkSave.url"
 * property or the one set with {@link #setURL}. With an {@link Exporter} among the viewer's
 * features, the exporter writes it; otherwise it is saved as PDF.
 */
public class NetworkSave extends ViewerWidget {

    /** If set, the user is asked this before saving */
    String confirmPrompt;
    /**
     * Null until set by the "url" property or setURL; while null, action reports an error and
     * nothing is saved.
     */
    private URL url;

    public NetworkSave() {
        super("NetworkSave");
        setMenu("File\tNetworkSave");
    }

    public void initialize(PDFViewer viewer) {
        super.initialize(viewer);
        // A malformed property is reported and leaves url unchanged.
        String s = getFeatureProperty(viewer, "url");
        if (s != null) {
            try {
                url = new URL(s);
            } catch (MalformedURLException e) {
                Util.displayThrowable(e, viewer);
            }
        }
        // Only a non-null property replaces the prompt, so a prompt set earlier with
        // setConfirmPrompt survives when the property is absent.
        s = getFeatureProperty(viewer, "confirmPrompt");
        if (s != null) {
            confirmPrompt = s;
        }
    }

    /**
     * Set the URL the document is posted to
     */
    public void setURL(URL url) {
        this.url = url;
    }

    /**
     * Set the question the user is asked before saving, or null to save without asking
     */
    public void setConfirmPrompt(String prompt) {
        this.confirmPrompt = prompt;
    }

    public void action(ViewerEvent event) {
        if (url == null) {
            Util.displayThrowable(new IllegalStateException("No URL to save to is set"), event.getViewer());
            return;
        }
        // A null exporter means the document is rendered as PDF and no options dialog is shown.
        Exporter exporter = (Exporter)event.getViewer().getFeature(Exporter.class);
        // Runs with this code's own permissions, so opening the connection doesn't depend on what
        // callers further up the stack may do.
        AccessController.doPrivileged(new PrivilegedSave(this, event, exporter, url));
    }

    static class PrivilegedSave implements PrivilegedAction {

        PrivilegedSave(NetworkSave networkSave, ViewerEvent viewerEvent, Exporter exporter, URL url) {
            this.networkSave = networkSave;
            this.event = viewerEvent;
            this.exporter = exporter;
            this.url = url;
        }

        public Object run() {
            DocumentPanel documentPanel = this.event.getDocumentPanel();
            PDFViewer viewer = this.event.getViewer();
            // No component, whether there is no exporter or the exporter gives none, skips the
            // options dialog.
            JComponent component = this.exporter == null ? null : this.exporter.getComponent();
            if (this.networkSave.confirmPrompt != null) {
                // Closing the prompt returns -1, so the save continues.
                if (JOptionPane.showConfirmDialog(null, this.networkSave.confirmPrompt, UIManager.getString("PDFViewer.Save"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION) {
                    return null;
                }
            }
            // Stays true without a component, so the upload starts straight after any
            // confirmation.
            boolean showDialog = true;
            if (component != null) {
                DialogPanel dialogPanel = new SaveOptionsDialog(this, component);
                component.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                dialogPanel.addComponent(component);
                dialogPanel.setButtonText("ok", UIManager.getString("PDFViewer.Save"));
                // False when the dialog is cancelled or closed. "ok" only closes it once the
                // exporter's validateComponent returns null.
                showDialog = dialogPanel.showDialog(viewer, Util.getUIString("PDFViewer.SavingFile", "PDF"));
            }
            if (showDialog) {
                new UploadTask(this, true, 1000, documentPanel).start(viewer, Util.getUIString("PDFViewer.SavingFile", this.url.toString()));
            }
            return null;
        }

        final ViewerEvent event;
        final Exporter exporter;
        final URL url;
        final NetworkSave networkSave;
    }

    /**
     * Posts the document to the server, then shows the server's answer (or that it was saved).
     * A server answering with an error status is reported as an IOException.
     */
    static class UploadTask extends LongRunningTask {

        UploadTask(PrivilegedSave action, boolean cancellable, int delay, DocumentPanel panel) {
            super(cancellable, delay, panel);
            this.action = action;
            this.panel = panel;
        }

        public void run() throws IOException {
            // The document is written in full first, so a failure writes nothing to the server.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (action.exporter != null) {
                action.exporter.export(panel, null, buf);
            } else {
                panel.getPDF().render(buf);
            }
            // A cancel during rendering stops here, before any connection is opened, so the server
            // receives nothing.
            if (isCancelled()) {
                return;
            }
            URLConnection con = action.url.openConnection();
            con.setDoOutput(true);
            // The exporter's output format is not known here, so only the PDF case gets a specific
            // type.
            con.setRequestProperty("Content-Type", action.exporter == null ? "application/pdf" : "application/octet-stream");
            if (con instanceof HttpURLConnection) {
                ((HttpURLConnection)con).setRequestMethod("POST");
                ((HttpURLConnection)con).setFixedLengthStreamingMode(buf.size());
            }
            OutputStream out = con.getOutputStream();
            try {
                buf.writeTo(out);
            } finally {
                // Closing the stream ends the request body; the status and reply are read only
                // afterwards.
                out.close();
            }
            if (con instanceof HttpURLConnection) {
                int code = ((HttpURLConnection)con).getResponseCode();
                // Only 2xx counts as success. For example, 204 passes, while 302 or 404 throw and
                // leave the document marked dirty.
                if (code < 200 || code >= 300) {
                    throw new IOException("\"" + action.url + "\": " + code + " " + ((HttpURLConnection)con).getResponseMessage());
                }
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream in = con.getInputStream();
            try {
                byte[] b = new byte[4096];
                // Stops when read returns -1 at the end of the reply; the buffer is never empty,
                // so 0 is not returned.
                for (int n; (n = in.read(b)) > 0;) {
                    answer.write(b, 0, n);
                }
            } finally {
                in.close();
            }
            // String.valueOf turns a missing content type into "null", so startsWith can't throw.
            // A non-empty text/plain reply is decoded as UTF-8 and shown. Otherwise the message is
            // the URL, for example when the reply is empty.
            String msg = answer.size() > 0 && String.valueOf(con.getContentType()).startsWith("text/plain") ? answer.toString("UTF-8") : action.url.toString();
            // Reached only when every step above succeeded, so a failed save keeps the unsaved
            // state.
            panel.setDirty(false);
            // Passed to the Swing event thread, where the message dialog belongs.
            SwingUtilities.invokeLater(new SavedMessage(this, msg));
        }

        final DocumentPanel panel;
        final PrivilegedSave action;
    }

    static class SaveOptionsDialog extends DialogPanel {

        SaveOptionsDialog(PrivilegedSave action, JComponent component) {
            super();
            this.action = action;
            this.component = component;
        }

        public String validateDialog() {
            // This dialog is only built when there is a component, so the exporter is non-null
            // here.
            return this.action.exporter.validateComponent(this.component);
        }

        final JComponent component;
        final PrivilegedSave action;
    }

    static class SavedMessage implements Runnable {

        SavedMessage(UploadTask task, String msg) {
            this.task = task;
            this.msg = msg;
        }

        public void run() {
            // A null parent centres the message on screen.
            JOptionPane.showMessageDialog(null, this.msg, UIManager.getString("PDFViewer.Saved"), JOptionPane.INFORMATION_MESSAGE);
        }

        final String msg;
        final UploadTask task;
    }
}
