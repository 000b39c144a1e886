package org.galteza.pdf2.viewer2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;

/**
 * Keeps the toolbar's visibility in step with its checkbox menu item, so ticking or unticking the
 * item shows or hides the toolbar.
 */
class PDFViewer$11 implements ActionListener {
   final JComponent toolbar;
   final JCheckBoxMenuItem toolbarItem;
   final PDFViewer viewer;

   PDFViewer$11(PDFViewer viewer, JComponent toolbar, JCheckBoxMenuItem toolbarItem) {
      this.viewer = viewer;
      this.toolbar = toolbar;
      this.toolbarItem = toolbarItem;
   }

   public void actionPerformed(ActionEvent event) {
      this.toolbar.setVisible(this.toolbarItem.getState());
   }
}
