package org.galteza.pdf2.viewer2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;

import javax.swing.JInternalFrame;

class PDFViewer$6 implements ActionListener {
   final JInternalFrame frame;
   final PDFViewer viewer;

   PDFViewer$6(PDFViewer viewer, JInternalFrame frame) {
      this.viewer = viewer;
      this.frame = frame;
   }

   public void actionPerformed(ActionEvent event) {
      // Selects the frame; a listener's veto is ignored and leaves the selection unchanged.
      try {
         this.frame.setSelected(true);
      } catch (PropertyVetoException e) {
      }

   }
}
