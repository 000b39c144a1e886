package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.text.StyledEditorKit;

import org.galteza.pdf2.AnnotationNote;
import org.galteza.pdf2.PDFStyle;

class AnnotationTextFactory$EditorPanel$7 implements ActionListener {
    final AnnotationTextFactory factory;
    final AnnotationNote annot;
    final JComboBox fontSizeCombo;
    final boolean richtext;
    final JEditorPane editorPane;
    final Preferences preferences;
    final AnnotationTextFactory.EditorPanel editorPanel;
    AnnotationTextFactory$EditorPanel$7(AnnotationTextFactory.EditorPanel editorpanel, AnnotationTextFactory annotationtextfactory, AnnotationNote annot, JComboBox fontSizeCombo, boolean richtext, JEditorPane editorPane, Preferences preferences) {
        this.editorPanel = editorpanel;
        this.factory = annotationtextfactory;
        this.annot = annot;
        this.fontSizeCombo = fontSizeCombo;
        this.richtext = richtext;
        this.editorPane = editorPane;
        this.preferences = preferences;
    }
    /**
     * "Auto" maps to size 0 and "12pt" to 12. A non-integer such as "10.5pt" throws
     * NumberFormatException at the first parse. The outer catch then leaves the style, the editor
     * and the preference unchanged. The inner catches only rethrow. The preference always gets
     * "pt" appended, so "Auto" is saved as "0pt".
     */
    public void actionPerformed(ActionEvent evt) {
        try {
            PDFStyle style = annot.getStyle();
            String value = (String)fontSizeCombo.getSelectedItem();
            try {
                // Auto font size
                if (value.equalsIgnoreCase("Auto"))
                    value = "0";
                else if (value.endsWith("pt"))
                    value = value.substring(0, value.length()-2);
                
                style.setFont(style.getFont(), Integer.parseInt(value));
                annot.setStyle(style);
                if (richtext) {
                    new StyledEditorKit.FontSizeAction("bfo-set-fontsize", Integer.parseInt(value)).actionPerformed(new ActionEvent(editorPane, ActionEvent.ACTION_PERFORMED, value));
                }
            } catch (NumberFormatException e) {
                throw e;
            }
            
            try {
                if (preferences != null)
                    preferences.put("feature.AnnotationTextFactory.addDefaultFontSize", value+"pt");
            } catch (NumberFormatException e) {
                throw e;
            }
        } catch (NumberFormatException e) {
            // sizes that are not whole numbers are ignored
        }
    }
}
