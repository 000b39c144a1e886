package org.galteza.pdf2;

import java.io.IOException;

/**
 * An IOException with a message.
 */
final class PDFIOException extends IOException {
	/**
	 * Package-private, carrying only a message string.
	 */
	PDFIOException(String message) {
		super(message);
	}
}
