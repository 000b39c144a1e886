package org.galteza.pdf2.viewer2;

import java.awt.Composite;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import org.galteza.pdf2.PDFAnnotation;

class PagePanel$PageUpdateTask$2 implements Runnable {
   final PDFAnnotation annotation;
   final BufferedImage[] images;
   final Composite[] composites;
   final PagePanel.PageUpdateTask task;

   PagePanel$PageUpdateTask$2(PagePanel.PageUpdateTask task, PDFAnnotation annotation, BufferedImage[] images, Composite[] composites) {
      this.task = task;
      this.annotation = annotation;
      this.images = images;
      this.composites = composites;
   }

   public void run() {
      JComponent component = (JComponent)this.task.panel.annotationComponents.get(this.annotation);
      // An existing component is reused; a new one is created only while the task is active.
      if (this.task.active && component == null) {
         component = this.task.panel.createAnnotationComponent(this.annotation);
      }

      // Annotations no longer on a page are skipped. An index equal to the child count is passed
      // as -1 to append.
      if (this.task.active && component != null && this.annotation.getPage() != null) {
         this.task.panel.annotationComponents.put(this.annotation, component);
         int index = this.task.zOrder(this.annotation);
         this.task.panel.add(component, index == this.task.panel.getComponentCount() ? -1 : index);
         // The rendered images and their composites travel with the component as client
         // properties.
         component.putClientProperty("images", this.images);
         component.putClientProperty("imagecomposites", this.composites);
      }

   }
}
