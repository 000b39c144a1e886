/*
 * A PDF Popup annotation, read from an existing dictionary or created new with a Parent entry
 * pointing to the annotation it belongs to.
 */
package org.galteza.pdf2;

/** 
 * A PDF Popup Annotation.
 */
final class PopupAnnotation extends PDFAnnotation
{
    PopupAnnotation(PDFDictionary dict) {
		super(dict);
    }
	PopupAnnotation(PDFAnnotation parent) {
		super("Popup");
		put("Parent",parent);
	}
}
