package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

import org.galteza.util.CountingOutputStream;

/**
 * An extension of CountingOutputStream that flushes, but does not close,
 * its wrapped OutputStream when closed.
 */
class FlushOnCloseOutputStream extends CountingOutputStream
{
    private final PDFStream outer;
    FlushOnCloseOutputStream(PDFStream outer, OutputStream out) {
        super(out);
        this.outer = outer;
    }
    /**
     * Flushes so buffered bytes reach the wrapped stream, but never closes it.
     */
    public void close() throws IOException {
        flush();
    }
}
