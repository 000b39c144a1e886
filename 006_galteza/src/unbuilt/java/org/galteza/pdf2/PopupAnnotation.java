package org.galteza.pdf2;

/**
 * A "Popup" annotation, attached to its parent annotation.
 */
final class PopupAnnotation extends PDFAnnotation {

    PopupAnnotation(PdfDictionary dict) {
        super(dict);
    }

    PopupAnnotation(PDFAnnotation parent) {
        super("Popup");
        // This links the popup back to its owner; getParent reads this same entry.
        put("Parent",parent);
    }

    synchronized PDFAnnotation getParent() {
        return (PDFAnnotation)getObject("Parent");
    }
}
