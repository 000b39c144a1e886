package org.galteza.pdf2.viewer2.feature;

import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.ViewerFeature;

/**
 * The <i>AppleSupport</i> feature sets up the viewer for OSX (with the Aqua Look and Feel),
 * optionally moving the menus and using dock icons.
 *
 * <p>On machines other than OSX (or with other Look and Feels) this feature
 * has no effect</p>
 */

public class AppleSupport extends ViewerFeature {
    /**
     * moveMenus defaults to false and dockIcon to true.
     */
    private boolean moveMenus, dockIcon;

    /**
     * Create an AppleSupport instance.
     */
    public AppleSupport() {
        super("AppleSupport");
        dockIcon = true;
    }

    /**
     * Set whether the menus should be moved.
     */
    public void setMoveMenus(boolean b) {
        this.moveMenus = b;
    }

    /**
     * Set whether dock icons should be used.
     */
    public void setDockIcon(boolean b) {
        this.dockIcon = b;
    }
    
    public void initialize(PDFViewer viewer) {
        super.initialize(viewer);
        // Properties are read only under Aqua. Elsewhere nothing is installed.
        if (Util.isLAFAqua()) {
            String s = getFeatureProperty(viewer, "moveMenus");
            // Any value other than "true" turns the option off, and an absent property keeps the
            // current setting.
            if (s != null)
                setMoveMenus("true".equals(s));

            s = getFeatureProperty(viewer, "dockIcon");
            if (s != null)
                setDockIcon("true".equals(s));

            // Throwable is caught, so linkage errors during install are also swallowed and viewer
            // initialization continues.
            try {
                MacOSIntegration.install(viewer, moveMenus, dockIcon ? "resources/BFO16.png" : null);
            } catch (Throwable t) {
                // failures setting up the Apple integration are ignored
            }
        }
    }
}
