/*
 * Listens for a chosen text color, applies it to the note annotation's style, and also to the
 * editor's text when rich text is on. The choice is saved as the default for new notes.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.text.StyledEditorKit;

import org.galteza.pdf2.AnnotationNote;
import org.galteza.pdf2.PDFStyle;
import org.galteza.pdf2.viewer2.Util;
import org.galteza.util.ColorChoicePanel;

class AnnotationTextFactory$Editor$1 implements ColorChoicePanel.ColorChoiceListener {
  final AnnotationTextFactory factory;
  final AnnotationNote annot;
  final boolean richtext;
  final JEditorPane editorpane;
  final Preferences preferences;
  final AnnotationTextFactory.Editor owner;

  AnnotationTextFactory$Editor$1(final AnnotationTextFactory.Editor editor, AnnotationTextFactory annotationtextfactory, AnnotationNote annotationtext, boolean richtext, JEditorPane editorpane, Preferences preferences) {
    this.owner = editor;
    factory = annotationtextfactory;
    annot = annotationtext;
    this.richtext = richtext;
    this.editorpane = editorpane;
    this.preferences = preferences;
  }

  public void colorChosen(Color color){
    // The style is fetched, changed and set back, so the new fill color only takes effect through
    // setStyle.
    PDFStyle style = annot.getStyle();
    style.setFillColor(color);
    annot.setStyle(style);
    if (richtext) {
      // The action works on the editor pane named as the event source and colors its current
      // selection or input attributes. The id 1001 is ActionEvent.ACTION_PERFORMED.
      Action action = new StyledEditorKit.ForegroundAction("bfo-set-color",color);
      action.actionPerformed(new ActionEvent(editorpane,1001, Util.encodeColor(color)));
    }
    // A null preferences object means the choice is used but not saved.
    if (preferences!=null) {
      ColorChoicePanel.saveColor(preferences,"feature.AnnotationTextFactory.addDefaultTextColor",color);
    }
    
  }
}
