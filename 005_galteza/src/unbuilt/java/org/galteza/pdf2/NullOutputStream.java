/*
 * Discards every byte passed to any of its write methods, so callers can run output code without
 * producing data.
 */
package org.galteza.pdf2;

import java.io.OutputStream;

class NullOutputStream extends OutputStream {
    private final PDFStreamBase outer;
    NullOutputStream(PDFStreamBase outer) { this.outer = outer; }
    public void write(byte[] b, int o, int l) { }
    public void write(byte[] b) { }
    public void write(int b) { }
}
