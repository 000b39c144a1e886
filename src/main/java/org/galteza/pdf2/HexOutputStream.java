/*
 * Writes each byte as two lowercase hex digits, high nibble first; for example, 0xA5 becomes 'a'
 * then '5'. close() does nothing, so the wrapped stream stays open.
 */
package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class HexOutputStream extends FilterOutputStream {

    HexOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        super.write(Character.forDigit((b>>4)&0xf, 16));
        super.write(Character.forDigit(b&0xf, 16));
    }

    @Override
    public void close() {
    }

}
