/*
 * An IOException that carries only a message string.
 */
package org.galteza.pdf2;

import java.io.IOException;

class PDFException extends IOException {
    PDFException(String message) {
        super(message);
    }
}
