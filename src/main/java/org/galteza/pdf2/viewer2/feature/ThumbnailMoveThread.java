/*
 * Animates moved thumbnails on its own thread: each map entry pairs a thumbnail with a rectangle
 * whose x,y is the start point and width,height the total offset, and the thumbnail is placed at
 * eleven evenly spaced points (i from 0 to 10) about 15 ms apart before the panel is laid out and
 * repainted.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.Rectangle;
import java.util.Iterator;
import java.util.Map;

class ThumbnailMoveThread extends Thread {

    final int steps;
    private final Map movers;
    private final PageThumbnailPanel panel;

    ThumbnailMoveThread(PageThumbnailPanel panel, Map movers) {
        this.panel = panel;
        this.movers = movers;
        this.steps = 10;
    }

    @Override
    public void run() {
        for (int i = 0; i <= steps; i++) {
            for (Iterator j = movers.entrySet().iterator(); j.hasNext();) {
                Map.Entry e = (Map.Entry) j.next();
                SinglePagePanel k = (SinglePagePanel) e.getKey();
                Rectangle r = (Rectangle) e.getValue();
                // Integer division truncates each step, e.g. an offset of 125 moves 12 per step
                // and stops 5 short; the closing revalidate lays the thumbnail out at its final
                // place.
                k.setLocation(r.x + (r.width / steps * i), r.y + (r.height / steps * i));
            }
            try {
                Thread.sleep(150 / steps);
            } catch (InterruptedException e) {
            }
        }
        panel.revalidate();
        panel.repaint();
    }
}
