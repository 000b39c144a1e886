package org.galteza.pdf2.viewer2.feature;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.galteza.pdf2.PDFFont;

class AnnotationTextFactory$EditorPanel$6 extends DefaultListCellRenderer {
    final AnnotationTextFactory factory;
    final AnnotationTextFactory.EditorPanel editorPanel;
    AnnotationTextFactory$EditorPanel$6(AnnotationTextFactory.EditorPanel editorpanel, AnnotationTextFactory annotationtextfactory) {
        this.editorPanel = editorpanel;
        this.factory = annotationtextfactory;
    }
    /**
     * The value must be a non-null PDFFont. Showing its base name keeps the list consistent with
     * the names used elsewhere.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        return super.getListCellRendererComponent(list, ((PDFFont)value).getBaseName(), index, isSelected, cellHasFocus);
    }
}
