package org.galteza.pdf;

/**
 * A field of a PDF document's form: the wrapper of an org.galteza.pdf2.FormElement.
 */
public class FormElement extends PDFWrapper {

    /**
     * The wrapped pdf2 object
     */
    final org.galteza.pdf2.FormElement element;

    FormElement(org.galteza.pdf2.FormElement element) {
        this.element = element;
    }

    Object getLibraryObject() {
        return element;
    }
}
