/*
 * Runs on the Swing event thread and asks for keyboard focus for the editor pane, reached through
 * the thread and its hierarchy listener.
 */
package org.galteza.pdf2.viewer2.feature;

class AnnotationTextFactory$Editor$9$0$1 implements Runnable {
  final AnnotationTextFactory$Editor$9$0 owner;

  AnnotationTextFactory$Editor$9$0$1(AnnotationTextFactory$Editor$9$0 thread) {
    this.owner = thread;
  }

  public void run() {
    owner.owner.editorpane.requestFocusInWindow();
  }
}
