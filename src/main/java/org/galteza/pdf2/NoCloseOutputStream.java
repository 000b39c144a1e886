/*
 * Forwards writes to the wrapped stream but ignores close(), so that stream stays open for later
 * writes.
 */
package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.OutputStream;

class NoCloseOutputStream extends FilterOutputStream {

    private final PDFStream s;

    NoCloseOutputStream(PDFStream s, OutputStream out) {
        super(out);
        this.s = s;
    }

    public void close() {
        // No-op
    }

}
