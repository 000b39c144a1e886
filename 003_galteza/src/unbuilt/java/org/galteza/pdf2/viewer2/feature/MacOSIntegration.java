/*
 * On macOS, moves the viewer's About and Quit items out of its Window and File menus into the
 * application menu, where the Apple application handlers run them. It also attaches a document
 * panel listener that tracks the viewer, and sets the dock icon from a class resource. The menu
 * moves happen only when a screen menu bar is requested and the viewer has the Menus feature.
 */
package org.galteza.pdf2.viewer2.feature;

import com.apple.eawt.Application;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.PDFViewer;

/**
 * The MacOS "integration" with the Apple SDK: screen menu bar, About and Quit
 * handlers and the dock icon.
 */
class MacOSIntegration {

    static void installMacHandlers(final PDFViewer viewer, final boolean useScreenMenu, String dockIcon) {
        com.apple.eawt.Application app = com.apple.eawt.Application.getApplication();
        if (useScreenMenu && viewer.hasFeature(Menus.getInstance())) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            JMenu windowMenu = viewer.getMenu("Window");
            if (windowMenu != null) {
                for (int i=0;i<windowMenu.getMenuComponentCount();i++) {
                    JMenuItem item = windowMenu.getItem(i);
                    // Items are matched by their text against the strings held in UIManager, not
                    // by identity.
                    if (item != null && item.getText().equals(UIManager.get("PDFViewer.About"))) {
                        windowMenu.remove(item);
                        app.setAboutHandler(new AboutAction(item));
                    }
                }
            }
            
            JMenu fileMenu = viewer.getMenu("File");
            for (int i=0;i<fileMenu.getMenuComponentCount();i++) {
                JMenuItem item = fileMenu.getItem(i);
                if (item != null && item.getText().equals(UIManager.get("PDFViewer.Quit"))) {
                    fileMenu.remove(item);
                    app.setQuitHandler(new QuitAction(item));
                }
            }
        }

        ViewerTracker vt = new ViewerTracker(viewer);
        viewer.addDocumentPanelListener(new DocumentPanelAdapter(vt));
        
        // Mac-specific stuff
        if (dockIcon != null) {
            // Any failure loading or setting the icon is printed and ignored, so the handlers
            // installed above stay in place.
            try {
                app.setDockIconImage(new ImageIcon(PDFViewer.class.getResource(dockIcon)).getImage());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

}
