/*
 * Wraps a Popup annotation dictionary whose Parent entry links it to the annotation that
 * getParentAnnotation resolves.
 */
package org.galteza.pdf2;

final class PopupAnnotation extends PDFAnnotation {
    PopupAnnotation(PdfDictionary dictionary) {
        super(dictionary);
    }

    PopupAnnotation(PDFAnnotation parent) {
        super("Popup");
        setEntry("Parent", parent);
    }

    synchronized PDFAnnotation getParentAnnotation() {
        return (PDFAnnotation)getResolvedEntry("Parent");
    }
}
