package org.galteza.pdf2.viewer2;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.galteza.pdf2.viewer2.util.AppletMenuItem;

class PDFViewer$13 implements PropertyChangeListener {
   final PDFViewer viewer;

   PDFViewer$13(PDFViewer viewer) {
      this.viewer = viewer;
   }

   public void propertyChange(PropertyChangeEvent event) {
      String propertyName = event.getPropertyName();
      // Fires when the viewer's ancestry changes, so the menu bar moves to whichever applet or
      // frame now contains the viewer.
      if ("ancestor".equals(propertyName)) {
         boolean browserApplet = Util.isBrowserApplet(this.viewer);
         JApplet applet = (JApplet)SwingUtilities.getAncestorOfClass(JApplet.class, this.viewer);
         JFrame frame = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, this.viewer);
         // An enclosing applet takes precedence over a frame. Each AppletMenuItem, however deeply
         // nested, is told whether it runs inside a browser.
         if (applet != null) {
            applet.setJMenuBar(this.viewer.menuBar);
            ArrayList items = new ArrayList();

            // Seed the walk with the top-level menus.
            for(int i = 0; i < this.viewer.menuBar.getMenuCount(); ++i) {
               items.add(this.viewer.menuBar.getMenu(i));
            }

            // The list grows while walking it, so nested submenus are visited too
            for(int i = 0; i < items.size(); ++i) {
               JMenuItem item = (JMenuItem)items.get(i);
               if (item instanceof AppletMenuItem) {
                  ((AppletMenuItem)item).setBrowserApplet(browserApplet);
               } else if (item instanceof JMenu) {
                  for(int j = 0; j < ((JMenu)item).getItemCount(); ++j) {
                     items.add(((JMenu)item).getItem(j));
                  }
               }
            }
         } else if (frame != null) {
            frame.setJMenuBar(this.viewer.menuBar);
         }
      }

   }
}
