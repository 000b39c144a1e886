package org.galteza.pdf2.viewer2.feature;

import javax.swing.JMenuItem;

import com.apple.eawt.AppEvent.AboutEvent;

/**
 * The About item of the macOS application menu: runs the viewer's own About menu item.
 */
class AboutHandler implements com.apple.eawt.AboutHandler {
    final JMenuItem item;

    AboutHandler(JMenuItem item) {
        this.item = item;
    }

    public void handleAbout(AboutEvent event) {
        item.doClick();
    }
}
