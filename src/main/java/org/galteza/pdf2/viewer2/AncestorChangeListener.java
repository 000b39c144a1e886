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
  static Class jFrameClass, jAppletClass;

  AncestorChangeListener(PDFViewer viewer) {
    this.viewer = viewer;
  }

  public void propertyChange(PropertyChangeEvent evt) {
    if ("ancestor".equals(evt.getPropertyName())) {
      boolean isbrowser = Util.isBrowserApplet(viewer);
      // The JApplet and JFrame classes are cached in static fields on first use.
      JApplet japplet = (JApplet)SwingUtilities.getAncestorOfClass(jAppletClass==null ? (jAppletClass=(new JApplet[0]).getClass().getComponentType()) : jAppletClass, viewer);
      JFrame jframe = (JFrame)SwingUtilities.getAncestorOfClass(jFrameClass==null ? (jFrameClass=(new JFrame[0]).getClass().getComponentType()) : jFrameClass, viewer);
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
          if (item instanceof AppletMenuItem) {
            ((AppletMenuItem)item).setBrowserApplet(isbrowser);
          }
          else if (item instanceof JMenu) {
            for (int j=0;j<((JMenu)item).getItemCount();j++) {
              items.add(((JMenu)item).getItem(j));
            }
          }
        }
      }
      else if (jframe!=null) {
        jframe.setJMenuBar(viewer.menuBar);
      }
    }
  }
}
