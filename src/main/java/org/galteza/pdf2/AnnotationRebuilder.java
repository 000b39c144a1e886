/*
 * Runnable that, when run, asks one annotation to regenerate its appearance streams.
 */
package org.galteza.pdf2;

class AnnotationRebuilder implements Runnable {

	final PagePainter painter;
	final PDFAnnotation annotation;
	
    AnnotationRebuilder(PagePainter painter, PDFAnnotation annotation) {
        this.painter = painter;
        this.annotation = annotation;
    }

    public void run() {
        annotation.updateAppearanceStreams();
    }

}
