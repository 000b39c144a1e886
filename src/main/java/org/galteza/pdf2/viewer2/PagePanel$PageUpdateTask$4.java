package org.galteza.pdf2.viewer2;

import java.util.List;

import javax.swing.JComponent;

import org.galteza.pdf2.PDFAnnotation;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PagePainter;

class PagePanel$PageUpdateTask$4 implements Runnable {
   final PDFPage page;
   final PagePainter painter;
   final float x1;
   final float y1;
   final float x2;
   final float y2;
   final float dpi;
   final float zoom;
   final PagePanel.PageUpdateTask task;

   PagePanel$PageUpdateTask$4(PagePanel.PageUpdateTask task, PDFPage page, PagePainter painter, float x1, float y1, float x2, float y2, float dpi, float zoom) {
      this.task = task;
      this.page = page;
      this.painter = painter;
      this.x1 = x1;
      this.y1 = y1;
      this.x2 = x2;
      this.y2 = y2;
      this.dpi = dpi;
      this.zoom = zoom;
   }

   public void run() {
      // A task made inactive by a newer setPage must not draw its page over the newer one.
      if (!this.task.active) {
         return;
      }

      // Remembered so that a hidden event can be fired for the page shown before this render.
      PDFPage previousPage = this.task.panel.page;
      this.task.panel.renderPage(this.page, this.painter, this.x1, this.y1, this.x2, this.y2, this.dpi, this.zoom);
      // Update the existing children back to front, stopping once the task becomes inactive.
      int index = this.task.panel.getComponentCount() - 1;

      while(this.task.active && index >= 0) {
         this.task.panel.updateComponent((JComponent)this.task.panel.getComponent(index), this.page);
         --index;
      }

      // Annotation components are only added when the page actually changed.
      if (this.task.active && this.page != previousPage) {
         List annotations = this.task.panel.page.getAnnotations();
         int i = 0;

         addAnnotations:
         while(true) {
            while(true) {
               // On leaving: return with no events if the task became inactive. Otherwise repaint,
               // announce the new page visible and then the previous page hidden, if there was
               // one.
               if (!this.task.active || i >= annotations.size()) {
                  if (!this.task.active) {
                     return;
                  }

                  this.task.panel.repaint();
                  this.task.panel.firePagePanelEvent(PagePanelEvent.createPageVisible(this.task.panel, this.page));
                  if (previousPage != null) {
                     this.task.panel.firePagePanelEvent(PagePanelEvent.createPageHidden(this.task.panel, previousPage));
                  }
                  break addAnnotations;
               }

               PDFAnnotation annotation = (PDFAnnotation)annotations.get(i);
               JComponent component = (JComponent)this.task.panel.annotationComponents.get(annotation);
               // Existing components are reused; annotations that yield no component are skipped.
               if (component == null) {
                  component = this.task.panel.createAnnotationComponent(annotation);
               }

               if (component != null) {
                  this.task.panel.add(component);
                  this.task.panel.annotationComponents.put(annotation, component);
               }

               ++i;
            }
         }
      }

   }
}
