package org.galteza.pdf2.viewer2;

import java.awt.Cursor;

class PagePanel$PageUpdateTask$0 implements Runnable {
   final PagePanel.PageUpdateTask task;

   PagePanel$PageUpdateTask$0(PagePanel.PageUpdateTask task) {
      this.task = task;
   }

   public void run() {
      // Predefined cursor type 3 is Cursor.WAIT_CURSOR, the busy pointer.
      this.task.panel.setCursor(Cursor.getPredefinedCursor(3));
   }
}
