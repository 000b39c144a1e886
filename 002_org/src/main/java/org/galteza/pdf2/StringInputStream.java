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
        // Each char value is returned as is, from 0 to 65535 rather than a byte, and -1 at the
        // end.
        return reader.read();
    }
}
