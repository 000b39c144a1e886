/*
 * Forwards writes to the wrapped stream but ignores close, leaving that stream open for later use.
 */
package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.OutputStream;

class NonClosingOutputStream extends FilterOutputStream {

    final PDFNull outer;

    NonClosingOutputStream(PDFNull outer, OutputStream os) {
        super(os);
        this.outer = outer;
    }

    @Override
    public void close() {}
}
