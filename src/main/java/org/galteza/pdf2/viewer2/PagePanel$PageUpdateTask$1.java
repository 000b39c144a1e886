package org.galteza.pdf2.viewer2;

import javax.swing.JComponent;

import org.galteza.pdf2.PDFAnnotation;

class PagePanel$PageUpdateTask$1 implements Runnable {
   final PDFAnnotation annotation;
   final JComponent target;
   final PagePanel.PageUpdateTask task;

   PagePanel$PageUpdateTask$1(PagePanel.PageUpdateTask task, PDFAnnotation annotation, JComponent target) {
      this.task = task;
      this.annotation = annotation;
      this.target = target;
   }

   public void run() {
      // The annotation's stacking position among the panel's children.
      int index = this.task.zOrder(this.annotation);

      try {
         this.task.panel.setComponentZOrder(this.target, index);
      } catch (Throwable e) {
         // Reordering failed, so add the component at that position instead
         PagePanel panel = this.task.panel;
         JComponent component = this.target;
         int position = index;

         try {
            // An index equal to the child count means the end, which add() takes as -1.
            if (index == this.task.panel.getComponentCount()) {
               position = -1;
            }
         } catch (Throwable e2) {
            throw e2;
         }

         panel.add(component, position);
      }

      // Repaint in either case so the new stacking becomes visible.
      this.target.repaint();
   }
}
