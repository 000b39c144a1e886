/*
 * A background thread that waits about 200 milliseconds and then queues the focus request on the
 * Swing event thread.
 */
package org.galteza.pdf2.viewer2.feature;

import javax.swing.SwingUtilities;

class AnnotationTextFactory$Editor$9$0 extends Thread {
  final AnnotationTextFactory$Editor$9 owner;

  AnnotationTextFactory$Editor$9$0(AnnotationTextFactory$Editor$9 listener) {
    this.owner = listener;
  }

  public void run() {
    try {
      // If the thread is interrupted, the wait ends early and the focus request is still queued.
      Thread.sleep(200);
    } catch(InterruptedException ex) {}
    SwingUtilities.invokeLater(new AnnotationTextFactory$Editor$9$0$1(this));
  }
}
