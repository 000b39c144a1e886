package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

/**
 * Each call returns the next char of the string, or -1 at its end.
 */
final class StringInputStream extends InputStream {
    final String s;
    StringReader reader;
    StringInputStream(String s) {
        this.s = s;
        reader = new StringReader(s);
    }
    public int read() throws IOException {
        return reader.read();
    }
}
