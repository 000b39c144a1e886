package org.galteza.pdf2.viewer2.feature;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.prefs.Preferences;

import javax.swing.JEditorPane;
import javax.swing.text.StyledEditorKit;

import org.galteza.pdf2.AnnotationNote;
import org.galteza.pdf2.PDFStyle;
import org.galteza.pdf2.viewer2.Util;
import org.galteza.util.ColorChoicePanel;

class AnnotationTextFactory$EditorPanel$1 implements ColorChoicePanel.ColorChoiceListener {
    final AnnotationTextFactory factory;
    final AnnotationNote annot;
    final boolean richtext;
    final JEditorPane editorPane;
    final Preferences preferences;
    final AnnotationTextFactory.EditorPanel editorPanel;
    AnnotationTextFactory$EditorPanel$1(AnnotationTextFactory.EditorPanel editorpanel, AnnotationTextFactory annotationtextfactory, AnnotationNote annot, boolean richtext, JEditorPane editorPane, Preferences preferences) {
        this.editorPanel = editorpanel;
        this.factory = annotationtextfactory;
        this.annot = annot;
        this.richtext = richtext;
        this.editorPane = editorPane;
        this.preferences = preferences;
    }
    /**
     * Text colour is kept as the style's fill colour. The style is fetched, changed and set back
     * so the annotation sees the change. For rich text, the colour is also applied to the editor's
     * selection. The colour is saved as the default for new annotations.
     */
    public void colorChosen(Color c) {
        PDFStyle style = annot.getStyle();
        style.setFillColor(c);
        annot.setStyle(style);
        if (richtext) {
            new StyledEditorKit.ForegroundAction("bfo-set-color", c).actionPerformed(new ActionEvent(editorPane, ActionEvent.ACTION_PERFORMED, Util.encodeColor(c)));
        }
        if (preferences != null)
            ColorChoicePanel.saveColor(preferences, "feature.AnnotationTextFactory.addDefaultTextColor", c);
    }
}
