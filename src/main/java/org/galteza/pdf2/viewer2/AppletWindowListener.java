package org.galteza.pdf2.viewer2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/*
 * Notifies the applet's close listener when the frame the applet was dragged
 * into is closing.
 */
class AppletWindowListener extends WindowAdapter {
    private final PDFViewerApplet applet;
    AppletWindowListener(PDFViewerApplet applet) {
        this.applet = applet;
    }
    ;
    
    public void windowClosing(WindowEvent e) {
        // The close listener is null until it is set and again after appletRestored. The listener
        // receives a null event.
        if (applet.appletCloseListener!=null) {
            applet.appletCloseListener.actionPerformed(null);
        }
    }
}
