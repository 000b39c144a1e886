package org.galteza.pdf2.viewer2.feature;

import javax.swing.JPanel;

/**
 * A panel drawn in a busy state while <tt>busy</tt> or <tt>notbusy</tt> is set, and repainted
 * every 60ms by a {@link RepaintThread} meanwhile.
 */
class RepaintablePanel extends JPanel {

    volatile Object busy, notbusy;

    /**
     * Set the busy states; a thread repaints the panel until both are null again
     */
    void setBusy(Object busy, Object notbusy) {
        boolean start = this.busy == null && this.notbusy == null;
        this.busy = busy;
        this.notbusy = notbusy;
        if (start && (busy != null || notbusy != null)) {
            new RepaintThread(this).start();
        }
    }
}
