package org.galteza.pdf2.viewer2.feature;

import java.awt.Color;
import java.util.prefs.Preferences;

import org.galteza.pdf2.AnnotationNote;
import org.galteza.pdf2.PDFStyle;
import org.galteza.util.ColorChoicePanel;

class AnnotationTextFactory$EditorPanel$3 implements ColorChoicePanel.ColorChoiceListener {
    final AnnotationTextFactory factory;
    final AnnotationNote annot;
    final Preferences preferences;
    final AnnotationTextFactory.EditorPanel editorPanel;
    AnnotationTextFactory$EditorPanel$3(AnnotationTextFactory.EditorPanel editorpanel, AnnotationTextFactory annotationtextfactory, AnnotationNote annot, Preferences preferences) {
        this.editorPanel = editorpanel;
        this.factory = annotationtextfactory;
        this.annot = annot;
        this.preferences = preferences;
    }
    public void colorChosen(Color c) {
        // The border is the line colour of the background style. A null colour is passed unchanged
        // to both the style and the saved preference.
        PDFStyle style = annot.getBackgroundStyle();
        style.setLineColor(c);
        annot.setBackgroundStyle(style);
        if (preferences != null)
            ColorChoicePanel.saveColor(preferences, "feature.AnnotationTextFactory.addDefaultBorderColor", c);
    }
}
