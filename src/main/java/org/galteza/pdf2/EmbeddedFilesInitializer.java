/*
 * When run, puts the given EmbeddedFiles dictionary into the document's Root Names dictionary, but
 * only if no EmbeddedFiles entry is there yet, so an existing one is kept.
 */
package org.galteza.pdf2;

class EmbeddedFilesInitializer implements Runnable {

    final PDF pdf;
    final PDFDictionary embeddedFiles;

    EmbeddedFilesInitializer( final PDF pdf, final PDFDictionary embeddedFiles )
    {
        this.pdf = pdf;
        this.embeddedFiles = embeddedFiles;
    }

    public void run() {
        if (pdf.getDictionary("Root").getDictionary("Names").getDictionary("EmbeddedFiles")==null) {
            pdf.getDictionary("Root").getDictionary("Names").put("EmbeddedFiles", embeddedFiles);
        }
    }
}
