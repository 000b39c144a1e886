package org.galteza.pdf2.viewer2.feature;

import javax.swing.JMenuItem;

import com.apple.eawt.AppEvent.QuitEvent;
import com.apple.eawt.QuitResponse;

/**
 * The Quit item of the macOS application menu: runs the viewer's own Quit menu item, which ends
 * the program if it may. If it does not, the quit is cancelled.
 */
class QuitHandler implements com.apple.eawt.QuitHandler {
    final JMenuItem item;

    QuitHandler(JMenuItem item) {
        this.item = item;
    }

    public void handleQuitRequestWith(QuitEvent event, QuitResponse response) {
        item.doClick();
        response.cancelQuit();
    }
}
