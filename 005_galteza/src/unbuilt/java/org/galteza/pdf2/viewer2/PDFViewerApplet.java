/*
 * Hosts a PDFViewer inside a browser applet and takes all its settings from the applet tag's
 * parameters. init drops features switched off by "feature.*" parameters, builds the viewer, and
 * registers the applet as property manager for both the viewer and PDF. It also registers as the
 * viewer's document listener, passing events to a page script when one is named. Startup files are
 * loaded later by AppletShownListener through loadPDF. The drag methods record whether the applet
 * was dragged out of the page into its own frame and rewire its listeners to match.
 */
package org.galteza.pdf2.viewer2;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionListener;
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
 * An applet which displays the interface for the {@link PDFViewer} class.
 */
public class PDFViewerApplet extends JApplet implements DocumentPanelListener, PropertyManager {

    /**
     * Set only in init, and every other method uses it without a null check, so init must run
     * first.
     */
    private PDFViewer viewer;
    /**
     * Null when the parameter is absent, in which case document events are not forwarded.
     */
    private String liveconnectFunction;
    /**
     * Package-visible so AppletWindowListener can call it when the window closes; appletRestored
     * clears it.
     */
    ActionListener appletCloseListener;
    private boolean draggedFromBrowser = false;

    /**
     * Class objects resolved by name through loadClassOrFail on first use and then reused.
     */
    static Class awtFrameClass;
    static Class pdfImporterClass;
    static Class pdfViewerClass;

    public void init() {
        try {
            // Any failure here is ignored and the applet keeps its default look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            SwingUtilities.updateComponentTreeUI(this);
        } catch (Throwable e) {
            // Don't care...
        }
        // Reading a system property only succeeds when the applet is trusted
        try {
            // The value is discarded; only whether the call throws decides which About property is
            // recorded.
            System.getProperty("user.home");
            About.putStaticProperty("Applet", "Trusted");
        } catch (Throwable e) {
            About.putStaticProperty("Applet", "Untrusted from " + getDocumentBase());
        }
        // Copied into a new list so disabled features can be removed without touching the
        // collection getAllFeatures returns.
        List features = new ArrayList(ViewerFeature.getAllFeatures());
        for (Iterator it = features.iterator(); it.hasNext();) {
            ViewerFeature f = (ViewerFeature)it.next();
            String name = f.getName();
            boolean enabled = f.isEnabledByDefault();
            // A feature can be keyed by its name or its full class name, and "false" is checked
            // first, so it wins when both values are given. Any other value, or none, keeps the
            // default: a feature enabled by default with "feature.X" set to "false" is removed.
            if ("false".equals(getProperty("feature."+name)) || "false".equals(getProperty("feature."+f.getClass().getName()))) {
                enabled = false;
            } else if ("true".equals(getProperty("feature."+name)) || "true".equals(getProperty("feature."+f.getClass().getName()))) {
                enabled = true;
            }
            if (!enabled) {
                it.remove();
            }
        }

        // Read once, so later changes to this parameter have no effect.
        liveconnectFunction = getProperty("liveconnect.DocumentPanelListener");
        Container frame = SwingUtilities.getAncestorOfClass(awtFrameClass==null? (awtFrameClass=loadClassOrFail("java.awt.Frame")) : awtFrameClass, this);
        // Counts as embedded only when the enclosing Frame's class name matches this one plugin
        // frame class exactly.
        boolean embedded = frame!=null && frame.getClass().getName().equals("sun.plugin.viewer.frame.WebKitEmbeddedFrame");
        if (embedded) {
            // These defaults are set before the viewer is built below.
            Color buttonColor = new Color(0xD0D0D0, false);
            UIManager.getDefaults().put("ToolBar.background", buttonColor);
            UIManager.getDefaults().put("Button.background", buttonColor);
        }
        
        viewer = new PDFViewer(features);
        if (embedded) {
            viewer.setBackground(UIManager.getColor("Button.background"));
        }
        viewer.setPropertyManager(this);
        // PDF's property manager is set for the whole library, so its settings are also read from
        // this applet's tag.
        PDF.setPropertyManager(this);
        viewer.addDocumentPanelListener(this);
        setContentPane(viewer);
        // No file is loaded in init; loading waits until the applet is shown.
        addComponentListener(new AppletShownListener(this));
    }

    /**
     * Return the value for the specified property resolved as a URL against the
     * document base, or null if the property is not set.
     */
    public URL getURLProperty(String property) throws MalformedURLException {
        String val = getProperty(property);
        // A relative value is resolved against the page's document base, and an absolute URL is
        // used as given.
        return val==null ? null : new URL(getDocumentBase(), val);
    }

    /** 
     * As {@link PropertyManager#getProperty}, only retrieve a property from 
     * the applet's tag
     */
    public String getProperty(String property) {
        return getParameter(property);
    }

    /**
     * Return information about this applet
     */
    public String getAppletInfo() {
        return "Example PDF Viewer "+PDF.VERSION+": http://vendor.example/products/pdf";
    }

    /**
     * Return a list of parameters which the applet will take. Note that this array is
     * generated automatically.
     */
    public String[][] getParameterInfo() {
        Collection features = ViewerFeature.getAllFeatures();
        // The three extra slots match the three fixed entries after the loop. Unlike init, every
        // feature is listed, including disabled ones.
        String[][] parameters = new String[features.size()+3][];
        int ptr=0;
        for (Iterator it = features.iterator();it.hasNext();) {
            ViewerFeature f = (ViewerFeature)it.next();
            String name = f.getName();
            parameters[ptr++] = new String[] { "feature."+name, "boolean", "Enable/Disable the \""+name+"\" feature" };
        }
        parameters[ptr++] =  new String[] { "liveconnect.DocumentPanelListener", "String", "The name of the method to call when a DocumentPanelEvent is raised" };
        parameters[ptr++] =  new String[] { "pdf", "String", "The URL of the PDF to load on startup" };
        parameters[ptr++] =  new String[] { "pdfn", "String", "Additional URLs of the PDF to load on startup (n>=2)" };
        return parameters;
    }

    /**
     * Load a PDF file into the applet. This can be called from Javascript to update the applet
     * programmatically.
     */
    public void loadPDF(String file) throws IOException {
        loadPDF(file, null);
    }

    /**
     * Load a PDF file into the applet. This can be called from Javascript to update the applet
     * programmatically.
     */
    public void loadPDF(String file, String password) throws IOException {
        // Uses the viewer's own importer if that feature is enabled; if init removed it, a fresh
        // one is made so loading still works.
        PDFImporter i = (PDFImporter)viewer.getFeature(pdfImporterClass==null? (pdfImporterClass=loadClassOrFail("org.galteza.pdf2.viewer2.feature.PDFImporter")) : pdfImporterClass);
        if (i==null) {
            i = new PDFImporter();
        }
        // A password replaces every handler in the importer's set with one standard handler. When
        // that is the viewer's importer, the change stays for later loads; a null password leaves
        // the handlers as they are.
        if (password!=null) {
            Set encryptionHandlers = i.getEncryptionHandlers();
            encryptionHandlers.clear();
            StandardEncryptionHandler h = new StandardEncryptionHandler();
            h.setUserPassword(password);
            encryptionHandlers.add(h);
        }
        // The file is resolved against the document base, as in getURLProperty, and a localized
        // loading message is passed to start.
        i.getImporter(viewer, new URL(getDocumentBase(), file)).start(viewer, UIManager.getString("PDFViewer.Loading"));
    }
    
    /**
     * Get the {@link PDFViewer} instance in the applet.  This can be called from Javascript to update the applet
     * programmatically.
     */
    public PDFViewer getViewer() {
        return viewer;
    }

    /**
     * Run a widget action. This can be called from Javascript to update the applet
     * programmatically.
     * @param name the name of the ViewerWidget to invoke.
     */
    public void runWidgetAction(String name) {
        ViewerFeature f = viewer.getFeature(name);
        if (f instanceof ViewerWidget) {
            DocumentPanel panel = viewer.getActiveDocumentPanel();
            // Nothing happens if the name is not a widget, or if no document is open and the
            // widget needs one.
            if (panel!=null || !((ViewerWidget)f).isDocumentRequired()) {
                ((ViewerWidget)f).action(new ViewerEvent(viewer, panel));
            }
        }
    }

    /**
     * Handle a DocumentPanelEvent. 
     */
    public void documentUpdated(DocumentPanelEvent event) {
        // Errors from the page script are printed and not rethrown, so a failing script cannot
        // break event delivery.
        if (liveconnectFunction!=null) {
            try {
                JSObject.getWindow(this).call(liveconnectFunction, new Object[] { event });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks up to the first Frame ancestor, makes it a normal titled, resizable window, and
     * returns with the listener still registered. Document events stop being forwarded only when
     * no Frame ancestor exists.
     */
    public void appletDragStarted() {
        draggedFromBrowser = true;
        Container f = getParent();
        for (;f!=null;f = f.getParent()) {
            if (f instanceof Frame) {
                Frame w = (Frame)f;
                w.setTitle("Example PDF Viewer");
                w.setResizable(true);
                w.setUndecorated(false);
                // The icon is loaded as a resource relative to the PDFViewer class.
                ImageIcon icon = new ImageIcon((pdfViewerClass==null? (pdfViewerClass=loadClassOrFail("org.galteza.pdf2.viewer2.PDFViewer")) : pdfViewerClass).getResource("resources/BFO16.png"));
                w.setIconImage(icon.getImage());
                w.addWindowListener(new AppletWindowListener(this));
                return;
            }
        }
        viewer.removeDocumentPanelListener(this);
    }
    
    public void appletDragFinished() {
    }
    
    public void setAppletCloseListener(ActionListener listener) {
        appletCloseListener = listener;
    }
    
    public void appletRestored() {
        appletCloseListener = null;
        draggedFromBrowser = false;
        // Removing before adding leaves the applet registered whether or not appletDragStarted
        // removed it.
        viewer.removeDocumentPanelListener(this);
        viewer.addDocumentPanelListener(this);
    }
    
    public boolean isDraggedFromBrowser() {
        return draggedFromBrowser;
    }

    /**
     * The checked exception is rethrown as an Error, so the lazy class lookups need no try block.
     */
    static Class loadClassOrFail(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
