package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.text.StyledEditorKit;

import org.galteza.pdf2.AnnotationNote;
import org.galteza.pdf2.PDFFont;
import org.galteza.pdf2.PDFStyle;

class AnnotationTextFactory$EditorPanel$5 implements ActionListener {
    final AnnotationTextFactory factory;
    final JComboBox fontNames;
    final AnnotationNote annot;
    final boolean richtext;
    final JEditorPane editorPane;
    final Preferences preferences;
    final AnnotationTextFactory.EditorPanel editorPanel;
    AnnotationTextFactory$EditorPanel$5(AnnotationTextFactory.EditorPanel editorpanel, AnnotationTextFactory annotationtextfactory, JComboBox fontNames, AnnotationNote annot, boolean richtext, JEditorPane editorPane, Preferences preferences) {
        this.editorPanel = editorpanel;
        this.factory = annotationtextfactory;
        this.fontNames = fontNames;
        this.annot = annot;
        this.richtext = richtext;
        this.editorPane = editorPane;
        this.preferences = preferences;
    }
    /**
     * The combo items are PDFFont objects. The base name is the family name for the editor and the
     * saved preference. The current font size is kept.
     */
    public void actionPerformed(ActionEvent evt) {
        PDFFont pdff = (PDFFont)fontNames.getSelectedItem();
        String value = pdff.getBaseName();
        PDFStyle style = annot.getStyle();
        style.setFont(pdff, style.getFontSize());
        annot.setStyle(style);
        if (richtext) {
            new StyledEditorKit.FontFamilyAction("bfo-set-fontfamily", value).actionPerformed(new ActionEvent(editorPane, ActionEvent.ACTION_PERFORMED, value));
        }
        if (preferences != null)
            preferences.put("feature.AnnotationTextFactory.addDefaultFont", value);
        
    }
}
