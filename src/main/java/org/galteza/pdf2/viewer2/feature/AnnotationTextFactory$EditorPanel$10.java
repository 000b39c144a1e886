package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ItemEvent;
import java.util.prefs.Preferences;

import org.galteza.pdf2.AnnotationNote;

class AnnotationTextFactory$EditorPanel$10 extends LineEndingSelector {
    final AnnotationTextFactory factory;
    final AnnotationNote annot;
    final Preferences preferences;
    final AnnotationTextFactory.EditorPanel editorPanel;
    AnnotationTextFactory$EditorPanel$10(AnnotationTextFactory.EditorPanel editorpanel, String string, boolean b, AnnotationTextFactory annotationtextfactory, AnnotationNote annot, Preferences preferences) {
        super(string, b);
        this.editorPanel = editorpanel;
        this.factory = annotationtextfactory;
        this.annot = annot;
        this.preferences = preferences;
    }

    /**
     * The chosen ending goes on the annotation and is saved as the default callout arrow. The
     * superclass handler runs only after both updates.
     */
    public void itemStateChanged(ItemEvent e2) {
        String ending = getSelectedEnding();
        annot.setCalloutEnding(ending);
        if (preferences != null)
            preferences.put("feature.AnnotationTextFactory.addDefaultCalloutArrow", ending);
        
        super.itemStateChanged(e2);
    }
}
