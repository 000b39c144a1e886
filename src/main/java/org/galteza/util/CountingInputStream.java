package org.galteza.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A simple filter input stream that keeps track of how many bytes have been read so far.
 */
public class CountingInputStream extends FilterInputStream {

    /**
     * The current position in the inputstream
     */
    protected long pos;
    
    /**
     * Create a new CountingInputStream
     */
    public CountingInputStream(InputStream in) {
        super(in);
    }
   
    @Override
    public int read() throws IOException {
        int n = super.read();
        if (n >= 0) {
            pos ++;
        }
        return n;
    }

    @Override
    public long skip(long skip) throws IOException {
        // Adds the bytes actually skipped, which may be fewer than requested.
        long n = super.skip(skip);
        pos += n;
        return n;
    }
    
    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        int n = super.read(buf,off,len);
        // End of stream returns -1, which must not change the count.
        if (n > 0) {
            pos += n;
        }
        return n;
    }
    
    /**
     * Return the number of bytes
     * read by this stream.
     */
    public long tell() {
        return pos;
    }

    private long markPos;
    
    @Override
    public void mark(int readlimit) {
        super.mark(readlimit);
        markPos = pos;
    }
    
    @Override
    public void reset() throws IOException {
        // The count is restored only after the underlying reset succeeds, so tell() keeps matching
        // the stream position.
        super.reset();
        pos = markPos;
    }

}
