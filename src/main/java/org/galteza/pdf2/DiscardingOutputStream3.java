/*
 * An OutputStream whose single-byte and array writes both do nothing.
 */
package org.galteza.pdf2;

import java.io.OutputStream;

final class DiscardingOutputStream3 extends OutputStream {
    public void write(int b) {}
    public void write(byte[] buf, int pos, int len) {}
}
