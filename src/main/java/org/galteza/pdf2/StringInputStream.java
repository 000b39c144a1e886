package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

// Turns a String into an InputStream, returning one char per read
final class StringInputStream extends InputStream {
    final String string;
    java.io.StringReader reader;
    
    StringInputStream(String string) {
        this.string = string;
        this.reader = new java.io.StringReader(string);
    }

    @Override
    public int read() throws IOException {
        // Each char gives its low 8 bits as one byte, and -1 at the end.
        int c = reader.read();
        return c < 0 ? c : c & 0xFF;
    }
}
