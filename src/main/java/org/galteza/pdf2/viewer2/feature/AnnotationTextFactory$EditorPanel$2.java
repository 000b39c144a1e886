package org.galteza.pdf2.viewer2.feature;

import java.awt.Color;
import java.util.prefs.Preferences;

import org.galteza.pdf2.AnnotationNote;
import org.galteza.pdf2.PDFStyle;
import org.galteza.util.ColorChoicePanel;

class AnnotationTextFactory$EditorPanel$2 implements ColorChoicePanel.ColorChoiceListener {
    final AnnotationTextFactory factory;
    final AnnotationNote annot;
    final Preferences preferences;
    final AnnotationTextFactory.EditorPanel editorPanel;
    AnnotationTextFactory$EditorPanel$2(AnnotationTextFactory.EditorPanel editorpanel, AnnotationTextFactory annotationtextfactory, AnnotationNote annot, Preferences preferences) {
        this.editorPanel = editorpanel;
        this.factory = annotationtextfactory;
        this.annot = annot;
        this.preferences = preferences;
    }
    public void colorChosen(Color c) {
        PDFStyle style = annot.getBackgroundStyle();
        // Alpha becomes opacity as a percentage, so alpha 128 gives round(50.2) = 50. The fill
        // itself is stored opaque. A null colour removes the fill and resets opacity to 100.
        if (c == null) {
            annot.setOpacity(100);
            style.setFillColor(null);
        } else {
            annot.setOpacity(Math.round(c.getAlpha()/255f*100));
            style.setFillColor(new Color(c.getRed(), c.getGreen(), c.getBlue()));
        }
        annot.setBackgroundStyle(style);
        if (preferences != null)
            ColorChoicePanel.saveColor(preferences, "feature.AnnotationTextFactory.addDefaultBackgroundColor", c);
    }
}
