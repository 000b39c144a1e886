package org.galteza.pdf2;

/**
 * A checkbox form field, with field type Btn.
 */
public final class FormCheckbox extends FormButton2 {

    FormCheckbox(PDFDictionary dict) {
        super(dict);
    }
    
    /**
     * Create a new <code>FormCheckbox</code> object.
     */
    public FormCheckbox() {
        super();
        put("FT",new PDFName("Btn"));
    }

    /**
     * Create an instance of this form element and attach this to the given location on the specified page
     */
    public FormCheckbox(PDFPage page,float left,float bottom,float right,float top) {
        this();
        addAnnotation("Yes",page,left,bottom,right,top);
    }
}
