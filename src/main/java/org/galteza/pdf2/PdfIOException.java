/*
 * IOException subtype carrying only a message; unlike PdfFormatException, it can be subclassed.
 */
package org.galteza.pdf2;

import java.io.IOException;

class PdfIOException extends IOException {
    PdfIOException(String message) {
        super(message);
    }
}
