package org.galteza.pdf2;

/**
 * An annotation used as a popup window for a parent annotation.
 */
final class PopupAnnotation extends PDFAnnotation {

    /**
     * Create the PopupAnnotation
     *
     * @param dict The dictionary containing the existing Annotation
     */
    PopupAnnotation(PdfDictionary dict) {
        // Wraps an existing popup annotation dictionary that was read from a document.
        super(dict);
    }

    /**
     * Creates a new popup whose Parent entry points back to the annotation it belongs to.
     */
    PopupAnnotation(PDFAnnotation parent) {
        super("Popup");
        put("Parent", parent);
    }

    synchronized PDFAnnotation getParentAnnotation() {
        return (PDFAnnotation)get("Parent");
    }

}
