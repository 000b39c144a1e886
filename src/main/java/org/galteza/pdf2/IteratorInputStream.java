/*
 * Joins the streams from an iterator into one, taking each element as an InputStream or as a
 * PDFStream's decoded stream. advance closes the current stream and opens the next, and a null
 * current stream marks the end; the constructor opens the first at once, wrapping any IOException.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Wrap an Iterator&lt;InputStream&gt; as an InputStream. Same as SequenceInputStream
 * except it's an Iterator, not an Enumeration, and works with PDFStreams as well
 */
class IteratorInputStream extends InputStream {

    private Iterator<?> it;
    private InputStream is;

    IteratorInputStream(Iterator<?> it) {
        this.it = it;
        try { advance(); } catch (IOException e) { throw PDFObject.wrapException(e); }
    }

    private final void advance() throws IOException {
        if (is != null) {
            is.close();
        }
        if (it.hasNext()) {
            Object o = it.next();
            if (o instanceof InputStream) {
                is = (InputStream)o;
            } else {
                is = ((PDFStream)o).getDecodedStream();
            }
            // A PDFStream that yields no decoded stream fails here rather than ending the data
            // early.
            if (is == null) throw new NullPointerException();
        } else {
            is = null;
        }
    }

    public int available() throws IOException {
        return is==null ? 0 : is.available();
    }

    public int read() throws IOException {
        if (is==null) {
            return -1;
        } 
        int ch = is.read();
        if (ch == -1) {
            advance();
            // Recursion skips empty streams until a byte is read or the iterator runs out.
            return this.read();
        }
        return ch;
    }

    public int read(byte buf[], int off, int len) throws IOException {
        if (is==null) {
            return -1;
        } else if (buf == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > buf.length || len < 0 ||
                off + len > buf.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        int n = is.read(buf, off, len);
        // A count of zero or less is taken as the current stream's end, since len is at least 1
        // here.
        if (n <= 0) {
            advance();
            return this.read(buf, off, len);
        }
        return n;
    }

    public void close() throws IOException {
        // Opens and closes each element not yet read, so every stream gets closed.
        do {
            advance();
        } while (is != null);
    }
}
