package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;

import org.galteza.pdf2.AnnotationNote;

class AnnotationTextFactory$EditorPanel$13 extends AbstractAction {
    final AnnotationTextFactory factory;
    final AnnotationNote annot;
    final Preferences preferences;
    final AnnotationTextFactory.EditorPanel editorPanel;
    AnnotationTextFactory$EditorPanel$13(AnnotationTextFactory.EditorPanel editorpanel, AnnotationTextFactory annotationtextfactory, AnnotationNote annot, Preferences preferences) {
        this.editorPanel = editorpanel;
        this.factory = annotationtextfactory;
        this.annot = annot;
        this.preferences = preferences;
    }
    public void actionPerformed(ActionEvent evt) {
        float[] cpoints = annot.getCallout();
        // Only a callout with at least six values loses its second point. For example,
        // [x0,y0,xm,ym,x1,y1] becomes [x0,y0,x1,y1]. The preference is set to false either way.
        if (cpoints.length >= 6) {
            float[] cpoints2 = new float[cpoints.length-2];
            System.arraycopy(cpoints, 0, cpoints2, 0, 2);
            System.arraycopy(cpoints, 4, cpoints2, 2, cpoints.length-4);
            annot.setCallout(cpoints2);
        }
        if (preferences != null)
            preferences.putBoolean("feature.AnnotationTextFactory.addDefaultCalloutElbow", false);
        
    }
}
