package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JEditorPane;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

import org.galteza.pdf2.AnnotationNote;
import org.galteza.pdf2.PDFStyle;

class AnnotationTextFactory$EditorPanel$11 implements ActionListener {
    final AnnotationTextFactory factory;
    final AnnotationNote annot;
    final int alignval;
    final boolean richtext;
    final JEditorPane editorPane;
    final Preferences preferences;
    final AnnotationTextFactory.EditorPanel editorPanel;
    AnnotationTextFactory$EditorPanel$11(AnnotationTextFactory.EditorPanel editorpanel, AnnotationTextFactory annotationtextfactory, AnnotationNote annot, int alignval, boolean richtext, JEditorPane editorPane, Preferences preferences) {
        this.editorPanel = editorpanel;
        this.factory = annotationtextfactory;
        this.annot = annot;
        this.alignval = alignval;
        this.richtext = richtext;
        this.editorPane = editorPane;
        this.preferences = preferences;
    }
    /**
     * alignval indexes {LEFT, CENTER, RIGHT}, so it must be 0 to 2 in rich-text mode or an
     * ArrayIndexOutOfBoundsException is thrown. The PDF style keeps alignval itself, and the
     * preference stores it as a decimal string.
     */
    public void actionPerformed(ActionEvent evt) {
        PDFStyle style = annot.getStyle();
        style.setTextAlign(alignval);
        annot.setStyle(style);
        if (richtext) {
            int a = new int[] { StyleConstants.ALIGN_LEFT, StyleConstants.ALIGN_CENTER, StyleConstants.ALIGN_RIGHT }[alignval];
            new StyledEditorKit.AlignmentAction("bfo-set-alignment", a).actionPerformed(new ActionEvent(editorPane, ActionEvent.ACTION_PERFORMED, Integer.toString(a)));
        }
        if (preferences != null)
            preferences.put("feature.AnnotationTextFactory.addDefaultTextAlign", Integer.toString(alignval));
        
    }
}
