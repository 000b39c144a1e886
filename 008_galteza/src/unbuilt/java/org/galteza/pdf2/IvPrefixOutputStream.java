/*
 * Delays writing an initialization vector until data first arrives: the IV bytes go straight to
 * the plain stream, then the data goes through the filtered stream, so the IV lands ahead of
 * anything the filter emits. Flushing and closing act on the filtered stream only.
 */
package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the IV to the plain stream before the first byte goes
 * through the filtered stream.
 */
final class IvPrefixOutputStream extends FilterOutputStream {

    private final OutputStream plainOut;
    boolean ivWritten = false;
    private final byte[] iv;

    IvPrefixOutputStream(OutputStream filtered, OutputStream plainOut, byte[] iv) {
        super(filtered);
        this.plainOut = plainOut;
        this.iv = iv;
    }

    @Override public void write(byte[] b) throws IOException {
        this.write(b, 0, b.length);
    }

    @Override public void write(byte[] b, int off, int len) throws IOException {
        if (!ivWritten) {
            plainOut.write(iv);
            ivWritten = true;
        }
        // FilterOutputStream passes this range on one byte at a time through write(int). The flag
        // is already set by then, so the IV is not written again.
        super.write(b, off, len);
    }

    @Override public void write(int b) throws IOException {
        if (!ivWritten) {
            plainOut.write(iv);
            ivWritten = true;
        }
        super.write(b);
    }
    
}
