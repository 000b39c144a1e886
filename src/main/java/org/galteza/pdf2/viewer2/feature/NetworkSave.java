package org.galteza.pdf2.viewer2.feature;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;

import org.galteza.pdf2.viewer2.Exporter;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.ViewerEvent;
import org.galteza.pdf2.viewer2.ViewerWidget;

/**
 * Save the document to a server: it is posted by HTTP to a URL, the "feature.NetworkSave.url"
 * property or the one set with {@link #setURL}. With an {@link Exporter} among the viewer's
 * features, the exporter writes it; otherwise it is saved as PDF.
 */
public class NetworkSave extends ViewerWidget {

    /** If set, the user is asked this before saving */
    String confirmPrompt;
    private URL url;

    public NetworkSave() {
        super("NetworkSave");
        setMenu("File\tNetworkSave");
    }

    public void initialize(PDFViewer viewer) {
        super.initialize(viewer);
        String s = getFeatureProperty(viewer, "url");
        if (s != null) {
            try {
                url = new URL(s);
            } catch (MalformedURLException e) {
                Util.displayThrowable(e, viewer);
            }
        }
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
        Exporter exporter = (Exporter)event.getViewer().getFeature(Exporter.class);
        AccessController.doPrivileged(new NetworkSave$0(this, event, exporter, url));
    }
}
