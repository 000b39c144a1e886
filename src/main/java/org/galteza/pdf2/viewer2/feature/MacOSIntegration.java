/*
 * Moves the viewer's About and Quit items into the macOS application menu and sets the dock icon.
 * Items are matched by their UIManager text, removed from the Window and File menus, and handed to
 * handlers on the Apple Application object; a document panel listener is attached on every
 * platform.
 */
package org.galteza.pdf2.viewer2.feature;

import com.apple.eawt.Application;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.PDFViewer;

/**
 * Integrates the PDFViewer with the MacOS application menu and dock.
 */
class MacOSIntegration {

    static void install(PDFViewer viewer, boolean ismac, String iconpath) {
        com.apple.eawt.Application macapp = com.apple.eawt.Application.getApplication();
        if (ismac && viewer.hasFeature(Menus.getInstance())) {
            // Asks the Mac look and feel to draw menus in the screen menu bar rather than inside
            // the window.
            System.setProperty("apple.laf.useScreenMenuBar", "true");

            JMenu menu = viewer.getMenu("Window");
            if (menu != null) { // the viewer may have no Window menu
                for (int i=0; i<menu.getMenuComponentCount();i++) {
                    JMenuItem menuitem = menu.getItem(i);
                    // Matching is by exact display text, so a changed PDFViewer.About label leaves
                    // the item in place and registers no handler.
                    if (menuitem != null && menuitem.getText().equals(UIManager.get("PDFViewer.About"))) {
                        menu.remove(menuitem);
                        macapp.setAboutHandler(new AboutHandler(menuitem));
                    }
                }
            }
            menu = viewer.getMenu("File");
            for (int i=0; i<menu.getMenuComponentCount();i++) {
                JMenuItem menuitem = menu.getItem(i);
                if (menuitem != null && menuitem.getText().equals(UIManager.get("PDFViewer.Quit"))) {
                    menu.remove(menuitem);
                    macapp.setQuitHandler(new QuitHandler(menuitem));
                }
            }
        }
        ViewerHolder holder = new ViewerHolder(viewer);
        viewer.addDocumentPanelListener(new ViewerPanelListener(holder));
        if (iconpath != null) {
            try {
                // The path is resolved as a resource relative to the PDFViewer class.
                macapp.setDockIconImage(new javax.swing.ImageIcon(PDFViewer.class.getResource(iconpath)).getImage());
            } catch(Throwable e) {
                e.printStackTrace(); // a missing dock icon is not fatal
            }
        }
    }
    
}
