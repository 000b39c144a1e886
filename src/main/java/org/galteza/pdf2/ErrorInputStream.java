/*
 * Makes every read or skip rethrow the same stored IOException, so a stream whose data failed to
 * load keeps reporting that failure to each later reader.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

/**
 * This stream throws the original error every time it's read.
 */
class ErrorInputStream extends InputStream
{
    private final PDFStream outer;
    private final IOException error;
    ErrorInputStream(PDFStream outer, IOException error) {
        this.outer = outer;
        this.error = error;
    }
    public int read() throws IOException { throw error; }
    public int read(final byte[] buf, final int offset, final int len) throws IOException { return read(); }
    public long skip(final long skip) throws IOException { return read(); }
}
