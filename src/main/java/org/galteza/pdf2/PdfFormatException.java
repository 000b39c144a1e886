/*
 * Final IOException subtype that carries only a message string.
 */
package org.galteza.pdf2;

import java.io.IOException;

final class PdfFormatException extends IOException {
    PdfFormatException(String message) {
        super(message);
    }
}
