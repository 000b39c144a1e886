package org.galteza.pdf;

/**
 * A page of a PDF document: the wrapper of an org.galteza.pdf2.PDFPage.
 */
public class PDFPage extends PDFWrapper {

    /**
     * The wrapped pdf2 object
     */
    final org.galteza.pdf2.PDFPage page;

    PDFPage(org.galteza.pdf2.PDFPage page) {
        this.page = page;
    }

    Object getLibraryObject() {
        return page;
    }
}
