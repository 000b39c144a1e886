package org.galteza.pdf2.viewer2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Static helpers shared by the viewer's classes.
 */
public class Util {

    private Util() {
    }

    /**
     * Show a Throwable to the user in an error dialog over <code>parent</code>: its message, and
     * its stack trace on request. May be called from any thread.
     */
    public static void displayThrowable(final Throwable t, final Component parent) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    displayThrowable(t, parent);
                }
            });
            return;
        }
        String message = t.getMessage();
        if (message == null || message.length() == 0) {
            message = t.getClass().getName();
        }
        String title = UIManager.getString("PDFViewer.Error");
        Object[] options = { UIManager.getString("PDFViewer.OK"), UIManager.getString("PDFViewer.Details") };
        if (options[0] == null || options[1] == null) {
            options = new Object[] { "OK", "Details" };
        }
        int answer = JOptionPane.showOptionDialog(parent, message, title == null ? "Error" : title, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
        if (answer == 1) {
            StringWriter w = new StringWriter();
            t.printStackTrace(new PrintWriter(w));
            JTextArea area = new JTextArea(w.toString(), 20, 60);
            area.setEditable(false);
            JOptionPane.showMessageDialog(parent, new JScrollPane(area), title == null ? "Error" : title, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Return true if the component is in an applet running inside a web browser (not dragged out
     * of it, and not hosted by a plain frame).
     */
    public static boolean isBrowserApplet(Component c) {
        JApplet applet = (JApplet)SwingUtilities.getAncestorOfClass(JApplet.class, c);
        if (applet == null) {
            return false;
        }
        if (applet instanceof PDFViewerApplet && ((PDFViewerApplet)applet).isDraggedFromBrowser()) {
            return false;
        }
        Window w = SwingUtilities.getWindowAncestor(applet);
        return w == null || w.getClass().getName().startsWith("sun.plugin");
    }

    /**
     * Return true if the look and feel is the Mac OS X "Aqua" one.
     */
    public static boolean isLAFAqua() {
        return UIManager.getLookAndFeel().getID().equals("Aqua");
    }

    /**
     * Set up a file chooser for the viewer and return it.
     */
    public static JFileChooser fixFileChooser(JFileChooser chooser) {
        chooser.setAcceptAllFileFilterUsed(true);
        chooser.setMultiSelectionEnabled(false);
        return chooser;
    }

    /**
     * Resolve <code>url</code> against the location of the document in the panel, if it has one
     * (the "url" client property set by the importer), else against the current directory.
     */
    public static URL toURL(DocumentPanel panel, String url) throws MalformedURLException {
        Object base = panel == null ? null : panel.getClientProperty("url");
        if (base instanceof URL) {
            return new URL((URL)base, url);
        }
        return new URL(new java.io.File(".").getAbsoluteFile().toURI().toURL(), url);
    }

    /**
     * Return the UIManager string <code>key</code>, with "{0}" replaced by <code>arg</code>.
     */
    public static String getUIString(String key, String arg) {
        String s = UIManager.getString(key);
        if (s == null) {
            return arg;
        }
        return MessageFormat.format(s.replace("'", "''"), new Object[] { arg });
    }

    /**
     * Encode a colour as "#RRGGBB"
     */
    public static String encodeColor(Color c) {
        return "#" + Integer.toHexString(0x1000000 | (c.getRGB() & 0xFFFFFF)).substring(1).toUpperCase();
    }

    /**
     * Create a JDialog owned by the Frame or Dialog that holds <code>c</code>.
     */
    public static JDialog newJDialog(Component c, String title, boolean modal) {
        Window w = c instanceof Window ? (Window)c : SwingUtilities.getWindowAncestor(c);
        if (w instanceof Dialog) {
            return new JDialog((Dialog)w, title, modal);
        }
        return new JDialog((Frame)w, title, modal);
    }
}
