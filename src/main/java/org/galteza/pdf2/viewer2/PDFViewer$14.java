package org.galteza.pdf2.viewer2;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

class PDFViewer$14 implements InternalFrameListener {
   final String name;
   final JInternalFrame frame;
   final PDFViewer viewer;

   PDFViewer$14(PDFViewer viewer, String name, JInternalFrame frame) {
      this.viewer = viewer;
      this.name = name;
      this.frame = frame;
   }

   /**
    * Closing the frame unticks every entry in the View submenu whose text equals this frame's
    * name, then disposes the frame.
    */
   public void internalFrameClosing(InternalFrameEvent event) {
      // Assumes the first item of the View menu is a submenu; anything else fails this cast.
      JMenu menu = (JMenu)this.viewer.getMenu("View").getItem(0);

      for(int i = 0; i < menu.getItemCount(); ++i) {
         if (this.name.equals(menu.getItem(i).getText())) {
            ((JCheckBoxMenuItem)menu.getItem(i)).setState(false);
         }
      }

      this.frame.dispose();
   }

   public void internalFrameOpened(InternalFrameEvent event) {
   }

   public void internalFrameClosed(InternalFrameEvent event) {
   }

   public void internalFrameIconified(InternalFrameEvent event) {
   }

   public void internalFrameDeiconified(InternalFrameEvent event) {
   }

   public void internalFrameActivated(InternalFrameEvent event) {
   }

   public void internalFrameDeactivated(InternalFrameEvent event) {
   }
}
