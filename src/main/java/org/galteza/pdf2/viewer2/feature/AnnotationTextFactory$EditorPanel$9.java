package org.galteza.pdf2.viewer2.feature;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JEditorPane;

class AnnotationTextFactory$EditorPanel$9 implements HierarchyListener {
    final AnnotationTextFactory factory;
    final JEditorPane editorPane;
    final AnnotationTextFactory.EditorPanel editorPanel;
    AnnotationTextFactory$EditorPanel$9(AnnotationTextFactory.EditorPanel editorpanel, AnnotationTextFactory annotationtextfactory, JEditorPane editorPane) {
        this.editorPanel = editorpanel;
        this.factory = annotationtextfactory;
        this.editorPane = editorPane;
    }
    /**
     * The listener removes itself the first time the pane is showing, so onSelect is scheduled
     * only once per listener.
     */
    public void hierarchyChanged(HierarchyEvent e) {
        if (editorPane.isShowing()) {
            editorPane.removeHierarchyListener(this);
            new AnnotationTextFactory$EditorPanel$9$0(this).start();
        }
    }
}
