/*
 * Removes the elbow from a callout line of three or more points, leaving the first point and the
 * points after the elbow. It also records in the preferences that new callouts should have no
 * elbow.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;

import org.galteza.pdf2.AnnotationNote;

class AnnotationTextFactory$Editor$13 extends AbstractAction {
  final AnnotationTextFactory factory;
  final AnnotationNote annot;
  final Preferences preferences;
  final AnnotationTextFactory.Editor owner;

  AnnotationTextFactory$Editor$13(final AnnotationTextFactory.Editor editor, AnnotationTextFactory annotationtextfactory, AnnotationNote annotationtext, Preferences preferences) {
    this.owner = editor;
    factory = annotationtextfactory;
    annot = annotationtext;
    this.preferences = preferences;
  }

  public void actionPerformed(ActionEvent actionevent){
    float[] callout = annot.getCallout();
    if (callout.length>=6) {
      // drop the elbow point
      float[] newarr = new float[callout.length-2];
      // Keeps the first point and shifts everything from index 4 down by two. For example,
      // 0,0,5,10,10,20 becomes 0,0,10,20.
      System.arraycopy(callout,0,newarr,0,2);
      System.arraycopy(callout,4,newarr,2,callout.length-4);
      annot.setCallout(newarr);
    }
    if (preferences!=null) {
      preferences.putBoolean("feature.AnnotationTextFactory.addDefaultCalloutElbow",false);
    }
     
  }
}
