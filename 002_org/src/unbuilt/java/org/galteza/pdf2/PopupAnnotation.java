package org.galteza.pdf2;

/**
 * A Popup annotation, attached to a parent annotation.
 */
final class PopupAnnotation extends PDFAnnotation {
    PopupAnnotation(PDFDictionary2 dict) {
        super(dict);
    }
    
    /**
     * Stores the parent annotation under Parent, which getParent casts back to PDFAnnotation.
     */
    PopupAnnotation(final PDFAnnotation parent) {
        super("Popup");
        put("Parent", parent);
    }
    
    synchronized PDFAnnotation getParent() {
        return (PDFAnnotation) getObject("Parent");
    }
}
