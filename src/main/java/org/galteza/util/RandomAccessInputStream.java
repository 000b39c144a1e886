/*
 * Reads a byte range of a file through a RandomAccessFile and a single buffer of 8192 bytes,
 * unless a system property sets another size. read and available work on that buffer, and any
 * access outside it makes fillBuffer read a whole buffer-sized window. Sub-streams share the File,
 * buffer size and offset arithmetic and open their own RandomAccessFile on first read.
 */
package org.galteza.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * <p>BackedInputStream that buffers and reads from a file on demand. This
 * class maintains a buffer (8kb by default), which is re-read whenever it is accessed out of range.</p>
 *
 */

final class RandomAccessInputStream extends BackedInputStream {

    private final File file;
    private final long fileOffset, length;
    private final int bufferSize;
    
    private RandomAccessFile randomAccessFile;
    private byte[] buffer;
    private long position, bufferStart;

    RandomAccessInputStream(File file) throws IOException {
        int bufsize = 8192;
        try {
            // A missing or malformed property makes parseInt throw, leaving the 8192 default.
            bufsize = Integer.parseInt(System.getProperty("org.galteza.util.BackedInputStream.filebuffer"));
        } catch (Throwable t) {
        }
        bufferSize = bufsize;
        this.file = file;
        this.randomAccessFile = new RandomAccessFile(file, "r");
        this.buffer = new byte[bufferSize];
        // Long.MAX_VALUE puts the buffer out of range, so the first read fills it.
        this.bufferStart = Long.MAX_VALUE;
        fileOffset = 0;
        length = file.length();
    }

    public BackedInputStream createSubStream(long start, long length) {
        if (length ==-1)  
            length = length() - start;
        return new RandomAccessInputStream(this, start, length);
    }
    
    private RandomAccessInputStream(RandomAccessInputStream parent, long start, long length) {
        if (start + length > parent.length() || start<0 || length<0)
            throw new IllegalArgumentException();
        // No file handle or buffer yet; fillBuffer opens them on the first read, and the offset
        // adds onto the parent's.
        this.file = parent.file;
        this.bufferSize = parent.bufferSize;
        this.fileOffset = parent.fileOffset + start;
        this.length = length;
        this.bufferStart = Long.MAX_VALUE;
    }

    public boolean isFileBased() {
        return true;
    }
    
// Statemanagement    

    public void seek(long pos) throws IOException {
        if (pos<0)
            throw new IOException("Seek of "+pos+" beyond start of file");
        // pos equal to length is allowed and means end of stream.
        if (pos>length)
            throw new IOException("Seek of "+pos+" beyond end of file "+length);
        position = pos;
        // buffer will update lazily on next transfer
    }
    
    public long tell() {
        return position;
    }
    
    public long length() {
        return length;
    }

    public int available() {
        // Reports 0 unless the position lies inside the buffer, so no read-ahead happens here.
        if (position<bufferStart || position>=bufferStart+bufferSize)
            return 0;
        int inBuffer = bufferSize - (int)(position - bufferStart);
        return (int)Math.min(length - position, inBuffer);
    }

// Reading

    public void close() throws IOException {
        if (randomAccessFile!=null)
            randomAccessFile.close();
        // Nulling the handle lets fillBuffer reopen the file, so reads after close still work.
        randomAccessFile = null;
        buffer = null;
        bufferStart = Long.MAX_VALUE;
    }

    private void fillBuffer(long position) throws IOException {
        // The window start is pulled back so the buffer ends at the stream end; e.g. length 20000,
        // buffer 8192 and position 19000 give 11808. Streams shorter than the buffer start at 0.
        position = Math.max(0, Math.min(length - bufferSize, position));
        if (randomAccessFile==null) {
            randomAccessFile = new RandomAccessFile(file, "r");
            buffer = new byte[bufferSize];
        }
        randomAccessFile.seek(fileOffset + position); // Position random access file at the requested position   
        int remaining = bufferSize, r, pos = 0;
        // Stops early at end of file; bytes past the stream end are never returned, because reads
        // are capped at length.
        while ((remaining>0) && ((r=randomAccessFile.read(buffer, pos, remaining))>=0)) {
            remaining -= r;
            pos += r;
        }
        bufferStart = position;
    }

    public int read() throws IOException {
        if (position==length)
            return -1;
        if (position<bufferStart || position>=bufferStart+bufferSize)
            fillBuffer(position);
        return buffer[(int)(position++ - bufferStart)] & (int)0xff;
    }

    public int read(byte[] buffer, int off, int len) throws IOException {
        if (position==length)
            return -1;
        if (position<bufferStart || position>=bufferStart+bufferSize)
            fillBuffer(position);
        // Copies only up to the end of the buffer or the stream, so a call may return fewer bytes
        // than requested.
        int available = available();
        if (len>available)
            len = available;
        System.arraycopy(this.buffer, (int)(position - bufferStart), buffer, off, len);
        position += len;
        return len;
    }

}
