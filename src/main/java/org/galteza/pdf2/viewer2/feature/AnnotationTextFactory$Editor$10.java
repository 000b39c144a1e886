/*
 * Reacts to a change in the callout-ending choice by setting that ending on the note annotation.
 * The choice is also saved as the default when preferences are present.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ItemEvent;
import java.util.prefs.Preferences;

import org.galteza.pdf2.AnnotationNote;

class AnnotationTextFactory$Editor$10 extends ChoiceItemListener {
  final AnnotationTextFactory factory;
  final AnnotationNote annot;
  final Preferences preferences;
  final AnnotationTextFactory.Editor owner;

  AnnotationTextFactory$Editor$10(final AnnotationTextFactory.Editor editor, String string, boolean flag, AnnotationTextFactory annotationtextfactory, AnnotationNote annotationtext, Preferences preferences) {
    super(string, flag);
    this.owner = editor;
    factory = annotationtextfactory;
    annot = annotationtext;
    this.preferences = preferences;
  }

  public void itemStateChanged(ItemEvent itemevent){
    // The selected value goes to the annotation unchanged, and the same string is stored as the
    // default.
    String s = getChoice();
    annot.setCalloutEnding(s);
    if (preferences!=null) {
      preferences.put("feature.AnnotationTextFactory.addDefaultCalloutArrow",s);
    }
    // The superclass handling runs after the annotation and preferences are updated.
    super.itemStateChanged(itemevent);
     
  }
}
