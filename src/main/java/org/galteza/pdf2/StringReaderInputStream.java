package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

final class StringReaderInputStream extends InputStream {
    StringReader reader;
    final String string;
    
    StringReaderInputStream(final String s) {
        this.string = s;
        this.reader = new StringReader(this.string);
    }
    
    @Override
    public int read() throws IOException {
        // Each read returns the low byte of one UTF-16 char of the string rather than an encoded
        // byte, and -1 at the end.
        final int c = this.reader.read();
        return c < 0 ? -1 : c & 0xFF;
    }
}
