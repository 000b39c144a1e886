/*
 * Throws away every byte written; PDFStream wraps it in a counting stream to measure a decrypted
 * length.
 */
package org.galteza.pdf2;

import java.io.OutputStream;

class NullOutputStream extends OutputStream {

    private final PDFStream s;

    NullOutputStream(PDFStream s) {
        this.s = s;
    }

    public void write(byte[] b, int i, int j) {
    }

    public void write(byte[] b) {
    }

    public void write(int i) {
    }

}
