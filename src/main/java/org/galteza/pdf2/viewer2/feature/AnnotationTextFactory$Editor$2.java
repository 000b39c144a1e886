/*
 * Listens for a chosen background color and splits it between the annotation's opacity and its
 * opaque background fill. The color as chosen is saved as the default.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.Color;
import java.util.prefs.Preferences;

import org.galteza.pdf2.AnnotationNote;
import org.galteza.pdf2.PDFStyle;
import org.galteza.util.ColorChoicePanel;

class AnnotationTextFactory$Editor$2 implements ColorChoicePanel.ColorChoiceListener {
  final AnnotationTextFactory factory;
  final AnnotationNote annot;
  final Preferences preferences;
  final AnnotationTextFactory.Editor owner;

  AnnotationTextFactory$Editor$2(final AnnotationTextFactory.Editor editor, AnnotationTextFactory annotationtextfactory, AnnotationNote annotationtext, Preferences preferences) {
    this.owner = editor;
    factory = annotationtextfactory;
    annot = annotationtext;
    this.preferences = preferences;
  }

  public void colorChosen(Color color){

      PDFStyle style = annot.getBackgroundStyle();
	  // No color means a fully opaque annotation with no background fill.
	  if (color==null) {
		annot.setOpacity(100);
		style.setFillColor(null);
	  } else {
      	// The alpha is turned into a percentage. For example, alpha 128 gives round(50.2) = 50.
      	// The fill keeps only red, green and blue.
      	annot.setOpacity(Math.round(((float)color.getAlpha())/255f*100));
      	style.setFillColor(new Color(color.getRed(),color.getGreen(),color.getBlue()));
	  }
      annot.setBackgroundStyle(style);
      if (preferences!=null) {
        // The saved value is the chosen color with its alpha, or null.
        ColorChoicePanel.saveColor(preferences,"feature.AnnotationTextFactory.addDefaultBackgroundColor",color);
      }
    
  }
}
