package org.galteza.pdf2.viewer2;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import netscape.javascript.JSObject;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PropertyManager;
import org.galteza.pdf2.StandardEncryptionHandler;
import org.galteza.pdf2.viewer2.feature.About;
import org.galteza.pdf2.viewer2.feature.PDFImporter;

/**
 * <p>An applet that can load and display PDFs. PDFs will be loaded if they are
 * set as the value of the "pdf" (or "pdf.n", where n&gt;=2) parameter.</p>
 * <p>This applet can be dragged out of the browser onto the desktop.</p>
 */
public class PDFViewerApplet extends JApplet implements DocumentPanelListener, PropertyManager {
    private PDFViewer viewer;
    private String liveConnectMethod;
    ActionListener appletCloseListener;
    private boolean draggedFromBrowser = false;

    /**
     * Loads the applet, calling {@link PDFViewer#PDFViewer(java.util.List, PropertyManager)} and
     * adjusting its colours when it appears to be embedded in a WebKit browser frame.
     */
    public void init() {
        try {
            // Look-and-feel failure is ignored so the applet still starts with the default look.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            SwingUtilities.updateComponentTreeUI(this);
        } catch (Throwable e2) {}

        // Reading a system property fails if the applet is untrusted
        try {
            // The value is discarded; the call only probes whether reading system properties is
            // permitted, and any throwable marks the applet untrusted.
            System.getProperty("user.home");
            About.putStaticProperty("Applet","Trusted");
        } catch (Throwable e) {
            About.putStaticProperty("Applet","Untrusted from "+getDocumentBase());
        }

        // Create a list of features, then remove ones as directed
        // by the configuration.
        List features = new ArrayList(ViewerFeature.getAllFeatures());
        // Iterator.remove drops features while iterating this copied list; the collection from
        // getAllFeatures itself is not changed.
        for (Iterator it=features.iterator();it.hasNext();) {
            ViewerFeature vf = (ViewerFeature)it.next();
            final String name = vf.getName();
            // "false" or "true", given under either its short name or its full class name, turns a
            // feature off or on; any other value, or no parameter, keeps its default.
            boolean enabled = vf.isEnabledByDefault();
            if ("false".equals(getProperty("feature."+name)) || "false".equals(getProperty("feature."+vf.getClass().getName()))) {
                enabled = false;
            } else if ("true".equals(getProperty("feature."+name)) || "true".equals(getProperty("feature."+vf.getClass().getName()))) {
                enabled = true;
            }
            if (!enabled) {
                it.remove();
            }
        }
        // Null when the parameter is absent, which turns off forwarding in documentUpdated.
        liveConnectMethod = getProperty("liveconnect.DocumentPanelListener");
        // When embedded in a WebKit browser frame, use a grey background.
        final Container frame = SwingUtilities.getAncestorOfClass(Frame.class, this);
        // Matched by exact class name only, so any other enclosing frame class gets no grey
        // colours.
        final boolean isBrowser = frame != null && frame.getClass().getName().equals("sun.plugin.viewer.frame.WebKitEmbeddedFrame");
        if (isBrowser) {
            Color grey = new Color(0xD0D0D0, false);
            // Set before the PDFViewer is built so that the components it creates read these
            // defaults.
            UIManager.getDefaults().put("ToolBar.background", grey);
            UIManager.getDefaults().put("Button.background", grey);
        }
        viewer = new PDFViewer(features, this);
        if (isBrowser) {
            viewer.setBackground(UIManager.getColor("Button.background"));
        }
        PDF.setPropertyManager(this);
        viewer.addDocumentPanelListener(this);
        setContentPane(viewer);
        // The PDFs named in the "pdf" parameters are loaded once the applet is first shown
        addComponentListener(new AppletShownListener(this));
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                if (viewer!=null) {
                    // Zero sizes are skipped so "Viewport" is only recorded once the applet has a
                    // real size.
                    if (getWidth()>0 && getHeight()>0)
                        About.putStaticProperty("Viewport", PDFViewerApplet.this.getWidth()+"x"+PDFViewerApplet.this.getHeight());
                }
            }
        });
    }

    /**
     * Get a <code>URL</code> property from this applet's parameters, resolved
     * against this applet's <code>DocumentBase</code>
     */
    public URL getURLProperty(String name) throws MalformedURLException {
        String p = getProperty(name);
        // A relative value such as "docs/a.pdf" resolves against the page's document base; an
        // absent parameter gives null rather than an exception.
        return (p==null) ? (URL)null : new URL(getDocumentBase(), p);
    }

    /**
     * Gets the value of a property, in this case the applet parameter with the
     * given name.
     */
    public String getProperty(String name) {
        return getParameter(name);
    }

    public String getAppletInfo() {
        return "Acme PDF Viewer "+PDF.VERSION+": http://acme.example/products/pdf";
    }

    public String[][] getParameterInfo() {
        final Collection features = ViewerFeature.getAllFeatures();
        // One row per feature plus three fixed rows for the liveconnect and two pdf parameters.
        String[][] s = new String[features.size()+3][];
        int i = 0;
        for (Iterator it=features.iterator();it.hasNext();) {
            String name = ((ViewerFeature)it.next()).getName();
            s[i++] = new String[] { "feature."+name, "boolean", "Enable the \""+name+"\" feature" };
        }
        s[i++] = new String[] { "liveconnect.DocumentPanelListener", "String", "The name of the method to call when a DocumentPanelEvent is raised" };
        s[i++] = new String[] { "pdf", "String", "The URL of the PDF to load on startup" };
        s[i++] = new String[] { "pdf.n", "String", "Additional URLs of the PDF to load on startup (n>=2)" };
        return s;
    }

    /**
     * Initiates a load of a PDF from the given URL relative to this applet
     */
    public void loadPDF(String url) throws IOException {
        loadPDF(url, null);
    }

    /**
     * Initiates a load of a PDF from the given URL relative to this applet,
     * using the given password
     */
    public void loadPDF(String url, String upass) throws IOException {
        PDFImporter imp = (PDFImporter)viewer.getFeature(PDFImporter.class);
        // With no importer feature installed, a new importer is created for this load.
        if (imp==null) {
            imp = new PDFImporter();
        }
        // A password replaces all handlers in the importer's set with a single standard handler
        // holding it.
        if (upass != null) {
            Set eh = imp.getEncryptionHandlers();
            eh.clear();
            StandardEncryptionHandler seh = new StandardEncryptionHandler();
            seh.setUserPassword(upass);
            eh.add(seh);
        }
        // A malformed url throws MalformedURLException, which is an IOException, before any
        // loading starts.
        imp.getImporter(viewer, new URL(getDocumentBase(),url)).start(viewer, UIManager.getString("PDFViewer.Loading"));
    }

    /**
     * Return the {@link PDFViewer} instance that this applet is running
     */
    public PDFViewer getViewer() {
        return viewer;
    }

    /**
     * Run a widget action. This is a convenience method from external
     * JavaScript to run an action for the given {@link ViewerWidget}.
     * The action is skipped if the widget needs a document and none is active.
     */
    public void runWidgetAction(String widget) {
        ViewerFeature vf = viewer.getFeature(widget);
        if (vf instanceof ViewerWidget) {
            final DocumentPanel dp = viewer.getActiveDocumentPanel();
            if (dp!=null || !((ViewerWidget)vf).isDocumentRequired()) {
                ((ViewerWidget)vf).action(new ViewerEvent(viewer, dp));
            }
        }
    }

    public void documentUpdated(DocumentPanelEvent dpe) {
        // Every document event is passed to the named JavaScript function in the page; failures
        // are printed and not rethrown.
        if (liveConnectMethod != null) {
            try {
                ((JSObject)JSObject.class.getMethod("getWindow", java.applet.Applet.class).invoke(null, this)).call(liveConnectMethod, new Object[] { dpe });
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Called when the applet is dragged out of the browser; this gives the parent
     * Frame (if there is one) a title, an icon and decorations
     */
    public void appletDragStarted() {
        draggedFromBrowser = true;
        // Walks up the containment hierarchy and changes only the nearest Frame, then returns.
        for (Container c = getParent(); c!=null; c=c.getParent()) {
            if (c instanceof Frame) {
                Frame f = (Frame)c;
                f.setTitle("Acme PDF Viewer");
                f.setResizable(true);
                f.setUndecorated(false);
                f.setIconImage(new ImageIcon(PDFViewer.class.getResource("resources/BFO16.png")).getImage());
                f.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        // The close listener fires at most once per registration because it is
                        // cleared after the call.
                        if (appletCloseListener!=null) {
                            appletCloseListener.actionPerformed(null);
                            appletCloseListener=null;
                        }
                        draggedFromBrowser=false;
                    }
                });
                return;
            }
        }
        // We don't have a frame, so can't handle this.
        viewer.removeDocumentPanelListener(this);
    }

    public void appletDragFinished() {
    }

    /**
     * Set the listener to notify when the applet's window is closed
     */
    public void setAppletCloseListener(ActionListener listener) {
        appletCloseListener = listener;
    }

    /**
     * Called when the applet is returned to the browser
     */
    public void appletRestored() {
        // Clears the listener so closing a later dragged-out window does not fire a stale one.
        appletCloseListener = null;
        draggedFromBrowser = false;
        viewer.addDocumentPanelListener(this);
    }

    /**
     * Return true iff the Applet has been dragged to the desktop
     */
    public boolean isDraggedFromBrowser() {
        return draggedFromBrowser;
    }

    static class LoadOnShowListener extends ComponentAdapter {
        final PDFViewerApplet applet;

        @Override
        public void componentShown(ComponentEvent event) {
            // Loads documents when the applet is first shown. A failed load is reported, and the
            // remaining documents still load.
            String property = applet.getProperty("pdf");
            if(property != null) {
                try {
                    applet.loadPDF(property, applet.getProperty("password"));
                } catch(IOException e) {
                    Util.displayThrowable(e, applet);
                }
            }
            // Further documents are given as pdf2, pdf3, ... until one is missing
            for(int index=2;;index++) {
                property = applet.getProperty("pdf" + index);
                if (property == null) break;
                try {
                    applet.loadPDF(property, applet.getProperty("password" + index));
                } catch(IOException e) {
                    Util.displayThrowable(e, applet);
                }
            }
            // Unregistering means the loading happens only on the first showing.
            applet.removeComponentListener(this);
        }

        LoadOnShowListener(PDFViewerApplet applet) {
            this.applet = applet;
        }
    }
}
