package org.galteza.pdf2.viewer2;

import javax.swing.JComponent;

import org.galteza.pdf2.PDFPage;

class PagePanel$PageUpdateTask$3 implements Runnable {
   final PDFPage page;
   final PagePanel.PageUpdateTask task;

   PagePanel$PageUpdateTask$3(PagePanel.PageUpdateTask task, PDFPage page) {
      this.task = task;
      this.page = page;
   }

   public void run() {
      // Walks the children from last to first and stops as soon as the task becomes inactive.
      for(int i = this.task.panel.getComponentCount() - 1; this.task.active && i >= 0; --i) {
         this.task.panel.updateComponent((JComponent)this.task.panel.getComponent(i), this.page);
      }

   }
}
