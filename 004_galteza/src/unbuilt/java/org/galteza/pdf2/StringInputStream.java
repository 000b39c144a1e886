package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

/**
 * Each call returns the low 8 bits of the next char of the string, or -1 at its end.
 */
final class StringInputStream extends InputStream {
    final String s;
    StringReader reader;
    StringInputStream(String s) {
        this.s = s;
        reader = new StringReader(s);
    }
    public int read() throws IOException {
        int c = reader.read();
        return c < 0 ? c : c & 0xFF;
    }
}
