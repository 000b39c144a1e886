/*
 * Writes the bitwise complement of each byte to the wrapped stream, one byte at a time.
 */
package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Inverts every byte written to it
 */
class InvertingOutputStream extends FilterOutputStream {

    final PDFStreamWriter writer;

    InvertingOutputStream(PDFStreamWriter writer, OutputStream os) {
        super(os);
        this.writer = writer;
    }

    public void write(int ch) throws IOException {
        super.write(~ch);
    }

    public void write(byte[] buf, int off, int len) throws IOException {
        for (int j=0;j<len;j++) {
            // Goes through write(int) so each byte is complemented; 0x0F reaches the stream as
            // 0xF0.
            this.write(buf[off+j]);
        }
    }
}
