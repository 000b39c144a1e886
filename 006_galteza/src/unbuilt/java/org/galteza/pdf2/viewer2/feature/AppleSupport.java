package org.galteza.pdf2.viewer2.feature;

import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.ViewerFeature;

/**
 *
 * Add OSX integration. Only active when the Aqua look and feel is in use.
 *
 */
public class AppleSupport extends ViewerFeature {
    private boolean moveMenus;
    private boolean dockIcon;

    public AppleSupport() {
	super("AppleSupport");
	// dockIcon defaults to true and moveMenus to false.
	dockIcon = true;
    }

    /**
     * Specify whether to move the menus.
     */
    public void setMoveMenus(boolean m) {
	moveMenus = m;
    }
    
    /**
     * Specify whether to set up the dock icon.
     */
    public void setDockIcon(boolean m) {
	dockIcon = m;
    }
    
    public void initialize(PDFViewer viewer) {
	super.initialize(viewer);
        if (Util.isLAFAqua()) {
            // Viewer properties override the setters only when present. Any value other than
            // "true" means false.
            String m = getFeatureProperty(viewer,"moveMenus");
	    if (m!=null) {
	      setMoveMenus(m.equals("true"));
	    }
            String d = getFeatureProperty(viewer,"dockIcon");     
	    if (d!=null) {
	      setDockIcon(d.equals("true"));
	    }
            // any failure in the platform-specific setup is ignored
            try { AppleIntegration.install(viewer,moveMenus,dockIcon); } catch(Throwable t) { }
        }
    }
}
