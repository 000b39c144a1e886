package org.galteza.pdf2.viewer2.feature;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JEditorPane;

import org.galteza.pdf2.AnnotationNote;

class AnnotationTextFactory$EditorPanel$4 implements FocusListener {
    final AnnotationTextFactory factory;
    final boolean richtext;
    final JEditorPane editorPane;
    final AnnotationNote annot;
    final AnnotationTextFactory.EditorPanel editorPanel;
    AnnotationTextFactory$EditorPanel$4(AnnotationTextFactory.EditorPanel editorpanel, AnnotationTextFactory annotationtextfactory, boolean richtext, JEditorPane editorPane, AnnotationNote annot) {
        this.editorPanel = editorpanel;
        this.factory = annotationtextfactory;
        this.richtext = richtext;
        this.editorPane = editorPane;
        this.annot = annot;
    }
    public void focusGained(FocusEvent e) {
    }
    /**
     * The editor text is written back to the annotation only when focus leaves. If rich-text
     * conversion fails, the error is printed and the annotation keeps its previous contents.
     */
    public void focusLost(FocusEvent e) {
        if (richtext) {
            try {
                String s = editorPanel.convertToRichText(editorPane.getText());
                annot.setRichTextContents(s);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } else {
            annot.setContents(editorPane.getText());
        }
    }
}
