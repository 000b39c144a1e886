/*
 * Renders PDFFont entries in a list or combo box by their base name, using the default label
 * rendering.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.galteza.pdf2.PDFFont;

class AnnotationTextFactory$Editor$6 extends DefaultListCellRenderer {
  final AnnotationTextFactory factory;
  final AnnotationTextFactory.Editor owner;

  AnnotationTextFactory$Editor$6(AnnotationTextFactory.Editor editor, AnnotationTextFactory annotationtextfactory) {
    this.owner = editor;
    factory = annotationtextfactory;
  }

  public Component getListCellRendererComponent(JList jlist, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    // Every value is cast to PDFFont, so any other item type throws ClassCastException.
    String fontname = ((PDFFont)value).getBaseName();
    return super.getListCellRendererComponent(jlist,fontname,index,isSelected,cellHasFocus);
  }
}
