/*
 * Fails every read and skip with an IOException that names the filter, so a stream encoded with a
 * filter that cannot be decoded raises an error only when its data is actually read.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

class UnknownFilterInputStream extends InputStream
{
    private final PDFStream outer;
    private final String filterName;
    UnknownFilterInputStream(PDFStream outer, String filterName) {
        this.outer = outer;
        this.filterName = filterName;
    }
    public int read() throws IOException {
        throw new IOException("Can't decompress stream: unknown filter \""+filterName+"\"");
    }
    public int read(final byte[] buf, final int offset, final int len) throws IOException {
        return read();
    }
    public long skip(final long skip) throws IOException {
        return read();
    }
}
