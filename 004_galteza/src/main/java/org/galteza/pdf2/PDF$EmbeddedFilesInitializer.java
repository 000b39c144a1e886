package org.galteza.pdf2;

class PDF$EmbeddedFilesInitializer implements Runnable {

    final PDF pdf;
    final PdfDictionary embeddedFiles;

    PDF$EmbeddedFilesInitializer( final PDF pdf, final PdfDictionary embeddedFiles )
    {
        this.pdf = pdf;
        this.embeddedFiles = embeddedFiles;
    }

    public void run() {
        // Adds the tree only when none is present. An existing EmbeddedFiles entry is kept, and
        // repeat runs change nothing.
        if (pdf.getTrailerDictionary("Root").getDictionary("Names").getDictionary("EmbeddedFiles")==null) {
            pdf.getTrailerDictionary("Root").getDictionary("Names").put("EmbeddedFiles", embeddedFiles);
        }
    }
}
