/*
 * Applies one fixed text alignment, given as an index, to the note annotation's style. When rich
 * text is on, it also aligns the editor's paragraphs. The index is saved as the default.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

import org.galteza.pdf2.AnnotationNote;
import org.galteza.pdf2.PDFStyle;

class AnnotationTextFactory$Editor$11 implements ActionListener {
  final AnnotationTextFactory factory;
  final AnnotationNote annot;
  /**
   * Index 0, 1 or 2 for left, center or right. The same index also goes to setTextAlign and the
   * preferences.
   */
  final int alignval;
  final boolean richtext;
  final JEditorPane editorpane;
  final Preferences preferences;
  final AnnotationTextFactory.Editor owner;

  AnnotationTextFactory$Editor$11(final AnnotationTextFactory.Editor editor, AnnotationTextFactory annotationtextfactory, AnnotationNote annotationtext, int i, boolean richtext, JEditorPane editorpane, Preferences preferences) {
    this.owner = editor;
    factory = annotationtextfactory;
    annot = annotationtext;
    alignval = i;
    this.richtext = richtext;
    this.editorpane = editorpane;
    this.preferences = preferences;
  }

  public void actionPerformed(ActionEvent actionevent){
    PDFStyle style = annot.getStyle();
    style.setTextAlign(alignval);
    annot.setStyle(style);
    if (richtext) {
      // Maps the index to a Swing alignment constant. An index outside 0 to 2 throws
      // ArrayIndexOutOfBoundsException here, after the annotation style has already been changed.
      int[] alignments = { StyleConstants.ALIGN_LEFT, StyleConstants.ALIGN_CENTER, StyleConstants.ALIGN_RIGHT };
      int align = alignments[alignval];
      // The action aligns the paragraphs of the editor pane given as the event source.
      Action action = new StyledEditorKit.AlignmentAction("bfo-set-alignment",align);
      action.actionPerformed(new ActionEvent(editorpane,1001, Integer.toString(align)));
    }
    if (preferences!=null) {
      // The index is stored, not the StyleConstants value.
      preferences.put("feature.AnnotationTextFactory.addDefaultTextAlign",Integer.toString(alignval));
    }
     
  }
}
