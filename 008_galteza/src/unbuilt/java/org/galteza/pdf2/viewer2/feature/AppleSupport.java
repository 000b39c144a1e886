/*
 * When the Aqua look and feel is active and the viewer has the Menus feature, moves the About item
 * from the Window menu and the Quit item from the File menu into the application menu. Each moved
 * item is taken out of its Swing menu and kept in a listener that clicks it, so its own actions
 * still run.
 */
package org.galteza.pdf2.viewer2.feature;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.ViewerFeature;

/**
 * Provides some extra Apple-specific messing around.
 */
public class AppleSupport extends ViewerFeature {
    public AppleSupport() {
	super("AppleSupport");
    }
    public void initialize(final PDFViewer viewer) {
	// Without the Menus feature there are no Window or File menus to take items from.
	if (Util.isLAFAqua() && viewer.hasFeature(Menus.getInstance())) {
	    System.setProperty("apple.laf.useScreenMenuBar", "true");

	    // Move the About and Quit items from the menus to the application menu
	    Application application = new Application();
	    JMenu menu = viewer.getMenu("Window");
	    if (menu!=null) {
		for (int i=0;i<menu.getMenuComponentCount();i++) {
		    final JMenuItem item = menu.getItem(i);
		    // getItem returns null for separators and other non-item components, so those are
		    // skipped.
		    if (item!=null && item.getText().equals(UIManager.get("PDFViewer.About"))) {
			menu.remove(item);
			application.addApplicationListener(new ApplicationAdapter() {
				public void handleAbout(ApplicationEvent event) {
				    event.setHandled(true);
				    // doClick fires the removed item's action listeners, so About runs its usual
				    // action.
				    item.doClick();
				}
			    });
		    }
		}
	    }
	    menu = viewer.getMenu("File");
	    for (int i=0;menu!=null && i<menu.getMenuComponentCount();i++) {
		final JMenuItem item = menu.getItem(i);
		if (item!=null && item.getText().equals(UIManager.get("PDFViewer.Quit"))) {
		    menu.remove(item);
		    application.addApplicationListener(new ApplicationAdapter() {
			    public void handleQuit(ApplicationEvent event) {
				event.setHandled(true);
				item.doClick();
			    }
			});
		}
	    }
	}
    }
}
