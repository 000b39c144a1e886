/*
 * Watches the editor pane's component hierarchy. The first time the pane is showing, it stops
 * listening and starts a short delayed focus request.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JEditorPane;

class AnnotationTextFactory$Editor$9 implements HierarchyListener {
  final AnnotationTextFactory factory;
  final JEditorPane editorpane;
  final AnnotationTextFactory.Editor owner;

  AnnotationTextFactory$Editor$9(final AnnotationTextFactory.Editor editor, AnnotationTextFactory annotationtextfactory, JEditorPane editorpane) {
    this.owner = editor;
    factory = annotationtextfactory;
    this.editorpane = editorpane;
  }

  public void hierarchyChanged(HierarchyEvent e){
    if (editorpane.isShowing()) {
      // Removing the listener makes the focus request happen once, even if the hierarchy changes
      // again later.
      editorpane.removeHierarchyListener(this);
      // request focus shortly after the pane becomes visible
      new AnnotationTextFactory$Editor$9$0(this).start();
    }
  }
}
