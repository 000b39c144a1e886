package org.galteza.pdf2.viewer2;

import org.galteza.pdf2.PDFPage;

class PagePanel$PageUpdateTask$5 implements Runnable {
   final PDFPage page;
   final PagePanel.PageUpdateTask task;

   PagePanel$PageUpdateTask$5(PagePanel.PageUpdateTask task, PDFPage page) {
      this.task = task;
      this.page = page;
   }

   public void run() {
      // Only notifies page panel listeners that this page was redrawn; nothing else changes.
      this.task.panel.firePagePanelEvent(PagePanelEvent.createPageRedrawn(this.task.panel, this.page));
   }
}
