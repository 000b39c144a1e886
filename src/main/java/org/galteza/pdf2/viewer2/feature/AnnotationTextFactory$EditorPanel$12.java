package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;

import org.galteza.pdf2.AnnotationNote;

class AnnotationTextFactory$EditorPanel$12 extends AbstractAction {
    final AnnotationTextFactory factory;
    final AnnotationNote annot;
    final Preferences preferences;
    final AnnotationTextFactory.EditorPanel editorPanel;
    AnnotationTextFactory$EditorPanel$12(AnnotationTextFactory.EditorPanel editorpanel, AnnotationTextFactory annotationtextfactory, AnnotationNote annot, Preferences preferences) {
        this.editorPanel = editorpanel;
        this.factory = annotationtextfactory;
        this.annot = annot;
        this.preferences = preferences;
    }
    public void actionPerformed(ActionEvent evt) {
        float[] cpoints = annot.getCallout();
        if (cpoints.length == 4) {
            float[] cpoints2 = new float[cpoints.length+2];
            System.arraycopy(cpoints, 0, cpoints2, 0, 2);
            System.arraycopy(cpoints, 2, cpoints2, 4, cpoints.length-2);
            // The new middle point is halfway between the first two points. For example, (0,0) and
            // (10,20) give an elbow at (5,10).
            cpoints2[2] = cpoints[0]+(cpoints[2]-cpoints[0])/2;
            cpoints2[3] = cpoints[1]+(cpoints[3]-cpoints[1])/2;
            annot.setCallout(cpoints2);
        }
        // The preference is saved as true even when the callout was not changed.
        if (preferences != null)
            preferences.putBoolean("feature.AnnotationTextFactory.addDefaultCalloutElbow", true);
        
    }
}
