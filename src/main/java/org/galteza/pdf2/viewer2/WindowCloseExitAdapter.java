/*
 * Window listener that ends the whole JVM with status 0 as soon as a window is asked to close.
 */
package org.galteza.pdf2.viewer2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseExitAdapter extends WindowAdapter {
    final PDFToolLauncher owner;
    WindowCloseExitAdapter(PDFToolLauncher o) {this.owner = o;}
    @Override
    public void windowClosing(WindowEvent wev) {System.exit(0);}
}
