package org.galteza.pdf2.viewer2.feature;

/**
 * A Thread that calls <tt>repaint()</tt> on the panel every 60ms for as
 * long as either of the panel's busy states is set.
 * @see RepaintablePanel
 */
class RepaintThread extends Thread {

    final RepaintablePanel panel;
    
    RepaintThread(RepaintablePanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        try {
            // Both states are checked before each 60ms sleep, so one last repaint can follow them
            // clearing. An interrupt ends the loop quietly.
            while (true) {
                if (panel.busy == null && panel.notbusy == null)
                    break;
                sleep(60);
                panel.repaint();
            }
        } catch (InterruptedException e) {}
    }

}
