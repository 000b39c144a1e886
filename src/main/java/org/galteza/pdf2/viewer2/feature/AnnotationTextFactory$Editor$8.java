/*
 * An editor pane that always fills the width of its viewport, so text inside a scroll pane wraps
 * instead of scrolling sideways.
 */
package org.galteza.pdf2.viewer2.feature;

import javax.swing.JEditorPane;

class AnnotationTextFactory$Editor$8 extends JEditorPane {

  final AnnotationTextFactory factory;
  final AnnotationTextFactory.Editor owner;

  AnnotationTextFactory$Editor$8(AnnotationTextFactory.Editor editor, AnnotationTextFactory annotationtextfactory) {
    this.owner = editor;
    factory = annotationtextfactory;
  }

  public boolean getScrollableTracksViewportWidth() {
    return true;
  }
}
