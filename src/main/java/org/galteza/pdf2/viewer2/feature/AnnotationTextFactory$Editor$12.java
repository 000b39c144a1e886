/*
 * Adds a middle elbow point to a straight two-point callout line. It also records in the
 * preferences that new callouts should have an elbow.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;

import org.galteza.pdf2.AnnotationNote;

class AnnotationTextFactory$Editor$12 extends AbstractAction {
  final AnnotationTextFactory factory;
  final AnnotationNote annot;
  final Preferences preferences;
  final AnnotationTextFactory.Editor owner;

  AnnotationTextFactory$Editor$12(final AnnotationTextFactory.Editor editor, AnnotationTextFactory annotationtextfactory, AnnotationNote annotationtext, Preferences preferences) {
    this.owner = editor;
    factory = annotationtextfactory;
    annot = annotationtext;
    this.preferences = preferences;
  }

  public void actionPerformed(ActionEvent actionevent){
    float[] callout = annot.getCallout();
    // A four-value array holds two x,y points. Any other length is left unchanged, but the
    // preference is still set to true.
    if (callout.length==4) {
      // insert an elbow point halfway along the first segment
      float[] newarr = new float[callout.length+2];
      System.arraycopy(callout,0,newarr,0,2);
      System.arraycopy(callout,2,newarr,4,callout.length-2);
      // For example, the callout 0,0,10,20 becomes 0,0,5,10,10,20. The new point goes between the
      // two existing points.
      newarr[2] = callout[0]+((callout[2]-callout[0])/2);
      newarr[3] = callout[1]+((callout[3]-callout[1])/2);
      annot.setCallout(newarr);
    }
    if (preferences!=null) {
      preferences.putBoolean("feature.AnnotationTextFactory.addDefaultCalloutElbow",true);
    }
     
  }
}
