/*
 * Applies the font size chosen in a combo box to the note annotation, and to the editor text when
 * rich text is on. The size is saved as the default with a "pt" suffix.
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
import org.galteza.pdf2.PDFStyle;

class AnnotationTextFactory$Editor$7 implements ActionListener {
  final AnnotationTextFactory factory;
  final AnnotationNote annot;
  final JComboBox fontsizecombo;
  final boolean richtext;
  final JEditorPane editorpane;
  final Preferences preferences;
  final AnnotationTextFactory.Editor owner;

  AnnotationTextFactory$Editor$7(final AnnotationTextFactory.Editor editor, AnnotationTextFactory annotationtextfactory, AnnotationNote annotationtext, JComboBox combobox, boolean richtext, JEditorPane editorpane, Preferences preferences) {
    this.owner = editor;
    factory = annotationtextfactory;
    annot = annotationtext;
    fontsizecombo = combobox;
    this.richtext = richtext;
    this.editorpane = editorpane;
    this.preferences = preferences;
  }

  public void actionPerformed(ActionEvent actionevent){
    try {
      PDFStyle style = annot.getStyle();
      String fontsize = (String)fontsizecombo.getSelectedItem();
		// "Auto" becomes size 0, and "12pt" becomes "12". Any other text is passed to parseInt as
		// it is.
		if (fontsize.equalsIgnoreCase("Auto")) {
			fontsize = "0";
		} else if (fontsize.endsWith("pt")) {
			fontsize = fontsize.substring(0,fontsize.length()-2);
		}
      try {
        // A value that is not a number throws here, before the style is changed. It is caught by
        // the outer handler, so nothing is updated or saved.
        style.setFont(style.getFont(),Integer.parseInt(fontsize));
        annot.setStyle(style);
        if (richtext) {
          // The number is parsed a second time for the rich-text action, so a size of 0 from
          // "Auto" also reaches the editor text.
          Action action = new StyledEditorKit.FontSizeAction("bfo-set-fontsize",Integer.parseInt(fontsize));
          action.actionPerformed(new ActionEvent(editorpane,1001,fontsize));
        }
      } catch(NumberFormatException ex) { throw ex; }
      try {
        if (preferences!=null) {
          // "Auto" is saved as "0pt", and "12pt" is saved as "12pt".
          preferences.put("feature.AnnotationTextFactory.addDefaultFontSize",fontsize+"pt");
        }
      } catch(NumberFormatException ex) { throw ex; }
    } catch(NumberFormatException ex) { }
    
  }
}
