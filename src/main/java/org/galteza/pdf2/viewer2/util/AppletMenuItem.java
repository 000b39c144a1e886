package org.galteza.pdf2.viewer2.util;

import javax.swing.JMenuItem;

/**
 * A menu item that has no place in an applet shown in a web browser (such as Quit), and is
 * hidden there. The viewer tells it where it runs when its ancestry changes.
 */
public class AppletMenuItem extends JMenuItem {

    public AppletMenuItem(String text) {
        super(text);
    }

    /**
     * Hide this item when the viewer is an applet in a browser, show it otherwise
     */
    public void setBrowserApplet(boolean browserApplet) {
        setVisible(!browserApplet);
    }
}
