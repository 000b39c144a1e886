/*
 * Writes the editor pane's text back into the note annotation when the pane loses focus. Nothing
 * happens when focus is gained.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JEditorPane;

import org.galteza.pdf2.AnnotationNote;

class AnnotationTextFactory$Editor$4 implements FocusListener {
  final AnnotationTextFactory factory;
  final boolean richtext;
  final JEditorPane editorpane;
  final AnnotationNote annot;
  final AnnotationTextFactory.Editor owner;

  AnnotationTextFactory$Editor$4(final AnnotationTextFactory.Editor editor, AnnotationTextFactory annotationtextfactory, boolean richtext, JEditorPane editorpane, AnnotationNote annotationtext) {
    this.owner = editor;
    factory = annotationtextfactory;
    this.richtext = richtext;
    this.editorpane = editorpane;
    annot = annotationtext;
  }

  public void focusGained(FocusEvent focusevent){

  }

  public void focusLost(FocusEvent focusevent){
    if (richtext) {
      try {
        // The editor's markup is converted by the owning editor. If the conversion or the update
        // throws, the stack trace is printed and the annotation's contents stay as they were.
        String contents = owner.toRichText(editorpane.getText());
        annot.setRichTextContents(contents);
      } catch(Exception ex) { ex.printStackTrace(); }
    } else {
      // Without rich text, the pane's text is stored as plain contents.
      annot.setContents(editorpane.getText());
    }
  }
}
