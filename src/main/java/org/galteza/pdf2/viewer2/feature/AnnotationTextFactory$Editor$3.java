/*
 * Handles a border colour choice for one annotation by reading its background style, setting that
 * style's line colour, storing the style back on the annotation, and then, when preferences were
 * supplied, saving the colour under a fixed key.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.Color;
import java.util.prefs.Preferences;

import org.galteza.pdf2.AnnotationNote;
import org.galteza.pdf2.PDFStyle;
import org.galteza.util.ColorChoicePanel;

/**
 * Sets the border colour on the background style and remembers it as the default. Null is passed
 * through unchanged.
 */
class AnnotationTextFactory$Editor$3 implements ColorChoicePanel.ColorChoiceListener {
  final AnnotationTextFactory factory;
  final AnnotationNote annot;
  final Preferences preferences;
  final AnnotationTextFactory.Editor owner;

  AnnotationTextFactory$Editor$3(final AnnotationTextFactory.Editor editor, AnnotationTextFactory annotationtextfactory, AnnotationNote annotationtext, Preferences preferences) {
    this.owner = editor;
    factory = annotationtextfactory;
    annot = annotationtext;
    this.preferences = preferences;
  }

  public void colorChosen(Color color){
    PDFStyle style = annot.getBackgroundStyle();
    // Only the line colour changes, so the fill already on this style is written back as it was.
    style.setLineColor(color);
    annot.setBackgroundStyle(style);
    // Without preferences the colour applies to this annotation alone.
    if (preferences!=null) {
      ColorChoicePanel.saveColor(preferences,"feature.AnnotationTextFactory.addDefaultBorderColor",color);
    }
     
  }
}
