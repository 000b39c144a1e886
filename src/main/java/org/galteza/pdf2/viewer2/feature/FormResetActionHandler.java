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
 * Feature class to handle the "FormReset" {@link PDFAction}.
 * This class uses the fields submitted in the action to reset the values of the field back
 * to their default value.
 */
public class FormResetActionHandler extends ActionHandler {

  /**
   * Return a new instance of the handler
   */
  public static FormResetActionHandler getInstance() {
    return new FormResetActionHandler();
  }
 
  /** 
   * Create a new Handler
   */
  public FormResetActionHandler() {
    super("FormResetActionHandler");
  }

  @Override
  public boolean matches(DocumentPanel panel, PDFAction action) {
    return (action.getType().equals("FormReset"));
  }

  @Override
  public void run(DocumentPanel panel, PDFAction action) {
    // Only the fields listed in the action are reset; an empty list changes nothing.
    for (FormElement ff : (Collection<FormElement>) action.getFormSubmitFields()) {
      // Each type is cast separately because default values are typed per field class; fields of
      // any other type keep their current value.
      if (ff instanceof FormText) {
        ((FormText)ff).setValue(((FormText)ff).getDefaultValue());
      } else if (ff instanceof FormRadioButton) {
        ((FormRadioButton)ff).setValue(((FormRadioButton)ff).getDefaultValue());
      } else if (ff instanceof FormCheckbox) {
        ((FormCheckbox)ff).setValue(((FormCheckbox)ff).getDefaultValue());
      } else if (ff instanceof FormChoice) {
        ((FormChoice)ff).setValue(((FormChoice)ff).getDefaultValue());
      }
    }
    // The fields show their new values only once the pages are drawn again.
    panel.redraw(null);
  }
}
