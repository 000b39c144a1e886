package org.galteza.pdf2.viewer2.feature;

import javax.swing.SwingUtilities;

class AnnotationTextFactory$EditorPanel$9$0 extends Thread {
    final AnnotationTextFactory$EditorPanel$9 listener;
    AnnotationTextFactory$EditorPanel$9$0(AnnotationTextFactory$EditorPanel$9 listener) {
        this.listener = listener;
    }
    /**
     * Waits 200ms off the event thread, then calls onSelect on the event thread only if the
     * grandparent is still visible. An interrupt just shortens the wait.
     */
    public void run() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) { }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (listener.editorPane.getParent().getParent().isVisible())
                    listener.factory.onSelect();
            }
        });
    }
};
