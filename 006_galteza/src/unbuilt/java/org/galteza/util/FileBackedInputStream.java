/*
 * Serves stream reads from a file, or a byte range of one, through a fixed-size window buffer. The
 * buffer is refilled from a RandomAccessFile whenever the position falls outside it. Positions are
 * relative to startOffset, which sub-streams add up so that nested ranges read the right absolute
 * bytes. A bufferStart of Long.MAX_VALUE marks the window as empty, which forces a refill on the
 * next read. close sets it back to that value, and fillBuffer reopens the file when it is needed.
 */
package org.galteza.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class FileBackedInputStream extends BackedInputStream {

    private final File source;
    private RandomAccessFile file;
    private byte[] buffer;
    private long bufferStart;
    private final long startOffset;
    private final long totalLength;
    private final int bufferSize;
    private long position;

    FileBackedInputStream(File source) throws IOException {
        // The window size comes from a system property. If it is unset or not a number, parseInt
        // throws and 8192 stays.
        int size=8192;
        try {
            size = Integer.parseInt(System.getProperty("org.galteza.util.BackedInputStream.filebuffer"));
        }
        catch (Throwable e) {
        }
        this.bufferSize = size;
        this.source = source;
        this.file = new RandomAccessFile(source, "r");
        this.buffer = new byte[bufferSize];
        this.bufferStart = Long.MAX_VALUE;
        this.startOffset = 0;
        this.totalLength = source.length();
    }

    @Override
    public BackedInputStream createSubStream(long offset, long length) {
        if (length == -1L)
            length = length() - offset;
        return new FileBackedInputStream(this,offset,length);
    }

    /**
     * The sub-stream leaves file and buffer null and shares only the File, so its first read opens
     * its own RandomAccessFile in fillBuffer.
     */
    private FileBackedInputStream(FileBackedInputStream fbis, long offset, long length) {
        if (offset + length > fbis.length() || offset < 0 || length < 0)
            throw new IllegalArgumentException();
        this.source = fbis.source;
        this.bufferSize = fbis.bufferSize;
        // Offsets add up: a sub-stream at 100 of a sub-stream at 50 reads from absolute byte 150.
        this.startOffset = fbis.startOffset+offset;
        this.totalLength = length;
        this.bufferStart = Long.MAX_VALUE;
    }

    @Override
    public boolean isFileBased() {
        return true;
    }

    @Override
    public void seek(long position) throws IOException {
        if (position < 0)
            throw new IOException("Seek of " + position + " beyond start of file");
        if (position > totalLength)
            throw new IOException("Seek of " + position + " beyond end of file " + totalLength);
        this.position = position;
    }

    @Override
    public long tell() {
        return position;
    }

    @Override
    public long length() {
        return totalLength;
    }

    @Override
    public int available() {
        // Bytes readable without a refill, capped by the bytes left in the stream, and 0 when the
        // buffer doesn't cover the position. At position 100 with bufferStart 0, bufferSize 8192
        // and totalLength 5000, this is 4900.
        if (position < bufferStart || position >= bufferStart + bufferSize)
            return 0;
        return (int)Math.min(totalLength - position, bufferSize - (int)(position - bufferStart));
    }

    @Override
    public void close() throws IOException {
        if (file!=null) 
            file.close();
        file = null;
        buffer = null;
        bufferStart = Long.MAX_VALUE;
    }

    private void fillBuffer(long position) throws IOException {
        // The window start is clamped so the window ends at the stream end when it can. With
        // totalLength 20000, bufferSize 8192 and position 15000, the window starts at 11808 and
        // still covers 15000. A stream shorter than the window starts it at 0.
        position = Math.max(0, Math.min(totalLength-bufferSize, position));
        if (file == null) {
            file = new RandomAccessFile(source, "r");
            buffer = new byte[bufferSize];
        }
        file.seek(startOffset+position);
        // Reads repeat until the window is full or the file ends, since one read may return fewer
        // bytes.
        for (int i=bufferSize,j=0;i>0;) {
            int k = file.read(buffer, j, i);
            if (k<0)
                break;
            i -= k;
            j += k;
        }
        bufferStart = position;
    }

    @Override
    public int read() throws IOException {
        if (position == totalLength)
            return -1;
        if (position < bufferStart || position >= bufferStart + bufferSize)
            fillBuffer(position);
        return buffer[(int)(position++-bufferStart)] & 0xff;
    }

    @Override
    public int read(byte[] buf, int pos, int len) throws IOException {
        if (position == totalLength)
            return -1;
        if (position < bufferStart || position >= bufferStart + bufferSize)
            fillBuffer(position);
        // available() caps the copy length, so one call never crosses the window or the stream
        // end.
        int available = available();
        if (len > available)
            len = available;
        System.arraycopy(buffer, (int)(position - bufferStart), buf, pos, len);
        position += len;
        return len;
    }
}
