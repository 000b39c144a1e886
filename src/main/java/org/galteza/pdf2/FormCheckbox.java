package org.galteza.pdf2;

import java.util.Map;

/**
 * A Checkbox FormField. See
 * {@link #addAnnotation(String,PDFPage,float,float,float,float)}.

 */
public final class FormCheckbox extends FormButton2 {

    FormCheckbox(final PDFDictionary dict) {
        super(dict);
    }

    /**
     * Create a new FormCheckbox.
     */
    public FormCheckbox() {
        // Checkboxes are button fields, hence FT Btn.
        put("FT",new PDFName("Btn"));
    }

    /**
     * Create a new FormCheckbox with a "Yes" Widget on a page.
     * See {@link #addAnnotation(String,PDFPage,float,float,float,float)}
     * @param page the PDFPage the {@link WidgetAnnotation} will appear on
     * @param x1 the first X coordinate
     * @param y1 the first Y coordinate
     * @param x2 the second X coordinate
     * @param y2 the second Y coordinate
     */
    public FormCheckbox(final PDFPage page, final float x1, final float y1, final float x2, final float y2) {
        this();
        addAnnotation("Yes",page,x1,y1,x2,y2);
    }

    /**
     * Set the current "value" of the Checkbox.
     */
    @Override
    public void setValue(final String value) {
        // This and the overrides below only call FormField, so their behaviour is the
        // superclass's.
        super.setValue(value);
    }

    /**
     * Set the initial value of the Checkbox.
     * @see #setValue
     */
    @Override
    public void setDefaultValue(final String value) {
        super.setDefaultValue(value);
    }

    /**
     * Return the name of the state the button is currently in.
     * @see #setValue
     */
    @Override
    public String getValue() {
        return super.getValue();
    }

    /**
     * Return the name of the state the button is initially in.
     * @see #setDefaultValue
     */
    @Override
    public String getDefaultValue() {
        return super.getDefaultValue();
    }

    /**
     * {@inheritDoc}

     */
    @Override
    public Map<String,WidgetAnnotation> getOptions() {
        return super.getOptions();
    }

    /**
     * {@inheritDoc}

     */
    @Override
    public void rebuild() {
        super.rebuild();
    }


}
