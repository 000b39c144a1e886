/*
 * Thread that eases both scroll bars toward a target over the viewport's animationLength, applying
 * each step on the event thread about every 50 ms. It stops once viewport.scrollThread no longer
 * refers to it.
 */
package org.galteza.pdf2.viewer2;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

class AnimatedScroller extends Thread {
  final long start;
  final int sx, dx, sy, dy;
  final JScrollBar vsb, hsb;

  final DocumentViewport viewport;

  AnimatedScroller(DocumentViewport viewport, long start, int sx, int dx, int sy, int dy, JScrollBar vsb, JScrollBar hsb) {
    this.viewport = viewport;
    this.start = start;
    this.sx = sx;
    this.dx = dx;
    this.sy = sy;
    this.dy = dy;
    this.vsb = vsb;
    this.hsb = hsb;
  }
  public void run() {
    double t = 0;
    AnimatedScroller scroll = this;
    while (t<Math.PI/2 && viewport.scrollThread==scroll) {
      // Elapsed time maps onto 0 to π/2 for a sine ease-out: with animationLength 500, at 250 ms t
      // is π/4, and a scroll from 0 to 100 gives 71.
      t = (System.currentTimeMillis()-start) * (Math.PI/2) / viewport.animationLength;
      final int nx = sx + (int)Math.round((dx-sx) * Math.sin(Math.min(t,Math.PI/2)));
      final int ny = sy + (int)Math.round((dy-sy) * Math.sin(Math.min(t,Math.PI/2)));
      try {
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            if (nx==dx && ny==dy) {
              vsb.setValueIsAdjusting(nx!=dx);
              hsb.setValueIsAdjusting(ny!=dy);
              // Only the step that lands on the target releases scrollThread, and only if no newer
              // scroller has replaced it.
              if (viewport.scrollThread==scroll) {
                viewport.scrollThread=null;
              }
            }
            hsb.setValue(nx);
            vsb.setValue(ny);
          }
        });
        Thread.sleep(50);
      }
      catch (Exception e) {
      }
    }
  }
}
