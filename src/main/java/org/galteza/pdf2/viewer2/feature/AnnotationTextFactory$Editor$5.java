/*
 * Applies the font chosen in a combo box to the note annotation. The current font size is kept.
 * When rich text is on, the font's base name is also applied as a family to the editor text, and
 * that name is saved as the default.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.text.StyledEditorKit;

import org.galteza.pdf2.AnnotationNote;
import org.galteza.pdf2.PDFFont;
import org.galteza.pdf2.PDFStyle;

class AnnotationTextFactory$Editor$5 implements ActionListener {
  final AnnotationTextFactory factory;
  final JComboBox fontnames;
  final AnnotationNote annot;
  final boolean richtext;
  final JEditorPane editorpane;
  final Preferences preferences;
  final AnnotationTextFactory.Editor owner;

  AnnotationTextFactory$Editor$5(final AnnotationTextFactory.Editor editor, AnnotationTextFactory annotationtextfactory, JComboBox combobox, AnnotationNote annotationtext, boolean richtext, JEditorPane editorpane, Preferences preferences) {
    this.owner = editor;
    factory = annotationtextfactory;
    fontnames = combobox;
    annot = annotationtext;
    this.richtext = richtext;
    this.editorpane = editorpane;
    this.preferences = preferences;
  }

  public void actionPerformed(ActionEvent actionevent){
    // The combo box items are expected to be PDFFont objects. The matching renderer shows each one
    // by its base name.
    PDFFont font = (PDFFont)fontnames.getSelectedItem();
    String fontfamily = font.getBaseName();
    PDFStyle style = annot.getStyle();
    // Passing the existing size changes only the font.
    style.setFont(font,style.getFontSize());
    annot.setStyle(style);
    if (richtext) {
      // The family action works on the editor pane given as the event source and uses the font's
      // base name as the family.
      Action action = new StyledEditorKit.FontFamilyAction("bfo-set-fontfamily",fontfamily);
      action.actionPerformed(new ActionEvent(editorpane,1001,fontfamily));
    }
    if (preferences!=null) {
      preferences.put("feature.AnnotationTextFactory.addDefaultFont",fontfamily);
    }
     
  }
}
