package org.galteza.pdf2.viewer2.feature;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.viewer2.ViewerEvent;
import org.galteza.pdf2.viewer2.ViewerWidget;

/**
 * The "About" item of the Window menu: shows the version of the viewer and facts about where it
 * runs.
 */
public class About extends ViewerWidget {

    private static final Map properties = new LinkedHashMap();

    public About() {
        super("About");
        setMenu("Window\tAbout");
    }

    /**
     * Add a line "key: value" to the About box of every viewer
     */
    public static void putStaticProperty(String key, String value) {
        synchronized (properties) {
            properties.put(key, value);
        }
    }

    public boolean isDocumentRequired() {
        return false;
    }

    public void action(ViewerEvent event) {
        StringBuffer sb = new StringBuffer();
        sb.append("PDF Viewer ").append(PDF.VERSION).append('\n');
        sb.append("Java: ").append(System.getProperty("java.version")).append('\n');
        synchronized (properties) {
            for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
            }
        }
        JOptionPane.showMessageDialog(event.getViewer(), sb.toString(), UIManager.getString("PDFViewer.About"), JOptionPane.INFORMATION_MESSAGE);
    }
}
