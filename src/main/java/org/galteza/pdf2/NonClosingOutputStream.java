/*
 * Passes writes through to the wrapped stream but ignores close, leaving the wrapped stream open
 * for its owner.
 */
package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.OutputStream;

class NonClosingOutputStream extends FilterOutputStream
{
    private final PDFStream outer;
    NonClosingOutputStream(PDFStream outer, OutputStream out) {
        super(out);
        this.outer = outer;
    }
    public void close() {}
}
