/*
 * Runnable that sets the horizontal scroll bar to dx and then the vertical one to dy when run.
 */
package org.galteza.pdf2.viewer2;

import javax.swing.JScrollBar;

class ScrollSetter implements Runnable {
  final JScrollBar hsb, vsb;
  final int dx, dy;
  final DocumentViewport viewport;

  ScrollSetter(DocumentViewport viewport, JScrollBar hsb, int dx, JScrollBar vsb, int dy) {
    this.viewport = viewport;
    this.hsb = hsb;
    this.dx = dx;
    this.vsb = vsb;
    this.dy = dy;
  }

  public void run() {
    hsb.setValue(dx);      
    vsb.setValue(dy);      
  }
}
