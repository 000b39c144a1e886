package org.galteza.pdf2.viewer2;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

class PDFViewer$5$0 implements VetoableChangeListener {
   final DocumentPanel panel;
   final JInternalFrame frame;
   final FrameCreator outer;

   PDFViewer$5$0(FrameCreator outer, DocumentPanel panel, JInternalFrame frame) {
      this.outer = outer;
      this.panel = panel;
      this.frame = frame;
   }

   public void vetoableChange(PropertyChangeEvent event) throws PropertyVetoException {
      String propertyName = event.getPropertyName();
      // Only closing a dirty document with prompting enabled asks the user. The frame is raised
      // first so the question refers to a visible document.
      if (propertyName.equals("closed") && (Boolean)event.getNewValue() && !this.outer.viewer.getUnpromptedDirtyClose() && this.panel.isDirty()) {
         this.frame.toFront();
         int answer = JOptionPane.showConfirmDialog(this.outer.viewer, UIManager.getString("PDFViewer.ConfirmCloseText"), UIManager.getString("PDFViewer.Confirm"), 0);
         // 1 is JOptionPane.NO_OPTION; the veto keeps the frame open.
         if (answer == 1) {
            throw new PropertyVetoException("Close cancelled", event);
         }
      }

   }
}
