/*
 * Resets the form fields listed on a "FormReset" action to their default values. The handler
 * matches an action only by its type string; run then walks the action's field collection and
 * copies each text, radio-button, checkbox or choice field's default value back into its current
 * value.
 */
package org.galteza.pdf2.viewer2.feature;

import java.util.Collection;

import org.galteza.pdf2.FormCheckbox;
import org.galteza.pdf2.FormChoice;
import org.galteza.pdf2.FormElement;
import org.galteza.pdf2.FormRadioButton;
import org.galteza.pdf2.FormText;
import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.viewer2.ActionHandler;
import org.galteza.pdf2.viewer2.DocumentPanel;

/**
 * An implementation of {@link ActionHandler} to perform Form Reset actions.
 */
public class FormResetActionHandler extends ActionHandler {
    
    /**
     * Returns a new instance
     */
    public static FormResetActionHandler getInstance() {
        return new FormResetActionHandler();
    }

    public FormResetActionHandler() {
        super("FormResetActionHandler");
    }

    @Override
    public boolean matches(DocumentPanel docpanel, PDFAction action) {
        return action.getType().equals("FormReset");
    }

    @Override
    public void run(DocumentPanel docpanel, PDFAction action) {
        // The collection is cast to FormElement without a check, so an element of any other type
        // would fail here with a ClassCastException when the loop reads it.
        for (FormElement field : (Collection<FormElement>)action.getFormSubmitFields()) {
            // The instanceof chain takes the first type that matches, and a field that is none of
            // the four keeps its current value untouched.
            if (field instanceof FormText) {
                ((FormText)field).setValue(((FormText)field).getDefaultValue());
            } else if (field instanceof FormRadioButton) {
                ((FormRadioButton)field).setValue(((FormRadioButton)field).getDefaultValue());
            } else if (field instanceof FormCheckbox) {
                ((FormCheckbox)field).setValue(((FormCheckbox)field).getDefaultValue());
            } else if (field instanceof FormChoice) {
                ((FormChoice)field).setValue(((FormChoice)field).getDefaultValue());
            }
        }
    }
}
