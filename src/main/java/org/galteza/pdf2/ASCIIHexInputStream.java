/*
 * Decodes ASCIIHex data by turning each pair of hex digits from the wrapped stream into one byte,
 * skipping newlines, spaces, tabs and carriage returns, and ending at '>' or end of input.
 */
package org.galteza.pdf2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class ASCIIHexInputStream extends FilterInputStream {

    ASCIIHexInputStream(final InputStream in) {
        super(in);
    }

    public int read(final byte[] b, final int off, final int len) throws IOException {
        int t = off;
        while (t < off+len) {
            int c = read();
            // Returns -1 only when no byte was stored in this call, otherwise the count stored so
            // far.
            if (c<0) return t==off ? -1 : (t-off);
            b[t++] = (byte)c;
        }
        return len;
    }

    public int read() throws IOException {
        int b;
    	do { b = in.read() ; } while (b =='\n' || b==' ' || b=='\t' || b=='\r');
        if (b == (int)'>' || b == -1) {
            return -1;
        }
        else {
		    try {
                // A non-hex character surfaces as an IOException.
                b = PDFObject.hexDigitValue(b) << 4;
            }
            catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage());
            }
            int b2;
		    do { b2 = in.read(); } while (b2=='\n' || b2==' ' || b2=='\t' || b2=='\r');
            // A lone final digit is padded, so "A>" yields 0xA0.
            if (b2 == (int)'>' || b2 == -1) b2 = '0';

            try {
                b2 = PDFObject.hexDigitValue(b2);
            }
            catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage());
            }
            return b+b2;
        }
    }
}
