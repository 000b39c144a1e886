/*
 * Accepts and drops every byte through all three write overloads, so callers can run writing code
 * without keeping its output.
 */
package org.galteza.pdf2;

import java.io.OutputStream;

/**
 * An OutputStream that discards everything written to it.
 */
class DiscardingOutputStream extends OutputStream {
    
    final PDFNull outer;

    DiscardingOutputStream(PDFNull outer) {
        this.outer = outer;
    }
    
    @Override
    public void write(int b) {
    }
    
    @Override
    public void write(byte[] b) {
    }
    
    @Override
    public void write(byte[] b, int off, int len) {
    }
    
}
