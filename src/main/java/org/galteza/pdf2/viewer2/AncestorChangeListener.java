/*
 * Installs the viewer's menu bar on whichever applet or frame encloses the viewer each time the
 * viewer is placed in a new container. In an applet, it also walks every nested menu item and
 * tells each AppletMenuItem whether the applet runs in a browser, as judged by
 * Util.isBrowserApplet.
 */
package org.galteza.pdf2.viewer2;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.galteza.pdf2.viewer2.util.AppletMenuItem;

class AncestorChangeListener implements PropertyChangeListener {
  final PDFViewer viewer;

  AncestorChangeListener(PDFViewer viewer) {
    this.viewer = viewer;
  }

  /**
   * Other property names are ignored. When the viewer is removed, both ancestor lookups return
   * null, so nothing is changed.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    if ("ancestor".equals(evt.getPropertyName())) {
      boolean isbrowser = Util.isBrowserApplet(viewer);
      JApplet japplet = (JApplet)SwingUtilities.getAncestorOfClass(JApplet.class, viewer);
      JFrame jframe = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, viewer);
      // An applet ancestor takes precedence over a frame.
      if (japplet!=null) {
        japplet.setJMenuBar(viewer.menuBar);
        // Starts with the top-level menus only.
        List items = new ArrayList();
        for (int i=0;i<viewer.menuBar.getMenuCount();i++) {
          items.add(viewer.menuBar.getMenu(i));
        }
        // items grows while it is iterated: submenu entries are appended, so nested menus at any
        // depth are reached breadth-first.
        for (int i=0;i<items.size();i++) {
          JMenuItem item = (JMenuItem)items.get(i);
          // An AppletMenuItem is never expanded, even if it is a menu; only other JMenu instances
          // add their children.
          if (item instanceof AppletMenuItem) {
            ((AppletMenuItem)item).setBrowserApplet(isbrowser);
          }
          else if (item instanceof JMenu) {
            // getItem returns null for separators; those nulls are queued but fail both instanceof
            // tests, so they are skipped.
            for (int j=0;j<((JMenu)item).getItemCount();j++) {
              items.add(((JMenu)item).getItem(j));
            }
          }
        }
      }
      else if (jframe!=null) {
        // A frame only receives the menu bar; no browser flag is set on its items.
        jframe.setJMenuBar(viewer.menuBar);
      }
    }
  }
}
