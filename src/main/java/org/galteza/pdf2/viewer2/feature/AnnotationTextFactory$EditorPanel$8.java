package org.galteza.pdf2.viewer2.feature;

import javax.swing.JEditorPane;

class AnnotationTextFactory$EditorPanel$8 extends JEditorPane {
    final AnnotationTextFactory factory;
    final AnnotationTextFactory.EditorPanel editorPanel;
    AnnotationTextFactory$EditorPanel$8(AnnotationTextFactory.EditorPanel editorpanel, AnnotationTextFactory annotationtextfactory) {
        this.editorPanel = editorpanel;
        this.factory = annotationtextfactory;
    }
    /**
     * Returning true makes the text wrap to the viewport width, with no horizontal scrolling.
     */
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }
}
