package org.galteza.pdf2.viewer2;

import java.awt.KeyboardFocusManager;

import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

class PDFViewer$5$1 implements InternalFrameListener {
   final JInternalFrame frame;
   final DocumentPanel panel;
   final FrameCreator outer;

   PDFViewer$5$1(FrameCreator outer, JInternalFrame frame, DocumentPanel panel) {
      this.outer = outer;
      this.frame = frame;
      this.panel = panel;
   }

   public void internalFrameOpened(InternalFrameEvent event) {
   }

   public void internalFrameClosing(InternalFrameEvent event) {
   }

   public void internalFrameIconified(InternalFrameEvent event) {
      this.updateActiveFrame();
   }

   public void internalFrameDeiconified(InternalFrameEvent event) {
      this.updateActiveFrame();
   }

   public void internalFrameActivated(InternalFrameEvent event) {
      this.updateActiveFrame();
   }

   public void internalFrameDeactivated(InternalFrameEvent event) {
      this.updateActiveFrame();
   }

   /**
    * Removing this listener first stops later events from this frame reaching it. The PDF is then
    * released and the frame emptied and disposed. It leaves the desktop before the active panel is
    * recomputed.
    */
   public void internalFrameClosed(InternalFrameEvent event) {
      this.frame.removeInternalFrameListener(this);
      this.panel.setPDF(null);
      this.frame.removeAll();
      this.frame.dispose();
      this.outer.viewer.desktop.remove(this.frame);
      this.updateActiveFrame();
      // Once no frames remain, the frame counter restarts at zero and keyboard focus is cleared.
      if (this.outer.viewer.desktop.getComponentCount() == 0) {
         this.outer.viewer.frameCounter = 0;
         KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
      }

      this.outer.viewer.activePanelChanged(true);
   }

   /**
    * The old panel is sent deactivated before a new one is chosen. An iconified selection counts
    * as none. Activated goes only to a panel that holds a PDF.
    */
   private void updateActiveFrame() {
      JInternalFrame selected = this.outer.viewer.desktop.getSelectedFrame();
      if (selected != null && selected.isIcon()) {
         selected = null;
      }

      if (this.outer.viewer.activePanel != null) {
         this.outer.viewer.activePanel.raiseDocumentPanelEvent(DocumentPanelEvent.createDeactivated(this.outer.viewer.activePanel));
      }

      this.outer.viewer.activePanel = selected != null ? (DocumentPanel)selected.getContentPane() : null;
      if (this.outer.viewer.activePanel != null && this.outer.viewer.activePanel.getPDF() != null) {
         this.outer.viewer.activePanel.raiseDocumentPanelEvent(DocumentPanelEvent.createActivated(this.outer.viewer.activePanel));
      }

      this.outer.viewer.activePanelChanged(false);
   }
}
