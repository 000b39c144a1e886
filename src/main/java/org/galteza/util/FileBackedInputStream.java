/*
 * Reads a region of a file through a RandomAccessFile and its own byte buffer, refilling the
 * buffer whenever the position falls outside it. Positions are relative to the stream, and start
 * is added only when seeking the file. A sub-stream keeps just the file, buffer size and offsets,
 * so its first read opens its own RandomAccessFile in fillBuffer, as does a read after close. A
 * bufferStart of Integer.MAX_VALUE marks an empty buffer so the first read always fills.
 */
package org.galteza.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A BackedInputStream that's backed by a file
 */
final class FileBackedInputStream extends BackedInputStream {
    
    private final int bufferSize;
    private final File sourceFile;
    private final int start, length;
    
    private RandomAccessFile file;
    private byte[] buffer;  // a buffer over the file data
    private int bufferStart;
    private int position;
    
    FileBackedInputStream(File file) throws IOException {
        int size = 8192;
        try {
            // A missing property makes parseInt throw, which keeps 8192; zero or negative values
            // are also ignored.
            int value = Integer.parseInt(System.getProperty("org.galteza.util.BackedInputStream.filebuffer"));
            if (value > 0) {
                size = value;
            }
        }
        catch (Throwable e) {
            // keep the default size
        }
        this.bufferSize = size;
        this.sourceFile = file;
        this.file = new RandomAccessFile(file, "r");
        buffer = new byte[bufferSize];
        bufferStart = Integer.MAX_VALUE;
        start = 0;
        length = (int) file.length();
    }
    
    public BackedInputStream createSubStream(int offset, int length) {
        if (length == -1) {
            length = length() - offset;
        }
        return new FileBackedInputStream(this, offset, length);
    }
    
    private FileBackedInputStream(FileBackedInputStream parent, int offset, int length) {
        if (offset + length > parent.length() || offset < 0 || length < 0) {
            throw new IllegalArgumentException();
        }
        this.sourceFile = parent.sourceFile;
        this.bufferSize = parent.bufferSize;
        // start accumulates so it stays an absolute file offset for nested sub-streams.
        this.start = offset + parent.start;
        this.length = length;
        bufferStart = Integer.MAX_VALUE;
    }

    public boolean isFileBased() {
        return true;
    }
    
    public void seek(int position) throws IOException {
        if (position < 0 || position > length) {
            throw new IOException();
        }
        this.position = position;
    }
    
    public int tell() {
        return position;
    }
    
    public int length() {
        return length;
    }
    
    public int available() {
        // This is the number of bytes readable without a refill, 0 when the buffer doesn't cover
        // the position. For example, bufferStart 0, size 8192 and position 8000 gives 192.
        if (position < bufferStart || position >= bufferStart + bufferSize) {
            return 0;
        }
        return Math.min(length-position, bufferSize - (position - bufferStart));
    }
    
    public void close() throws IOException {
        if (file != null) {
            file.close();
        }
        // Dropping the file and buffer and resetting bufferStart lets a later read reopen the file
        // and refill.
        file = null;
        buffer = null;
        bufferStart = Integer.MAX_VALUE;
    }

    // Fill the buffer so it contains the data at the specified position, starting
    // earlier if the position is within bufferSize of the end of the stream.
    // The file is reopened if it has been closed.
    private void fillBuffer(int position) throws IOException {
        // For length 10000, buffer size 8192 and position 9000 this gives 1808, so the buffer ends
        // at the stream end; a stream shorter than the buffer gives a negative value, clamped to
        // 0.
        int bufferStart = Math.max(0, Math.min(length-bufferSize, position));
        if (file == null) {
            file = new RandomAccessFile(sourceFile, "r");
            buffer = new byte[bufferSize];
        }
        file.seek(start + bufferStart);
        int count = bufferSize;
        int buffered = 0, i;
        // Loops because RandomAccessFile.read can return fewer bytes than asked, and stops at end
        // of file.
        while (count > 0 && (i = file.read(buffer, buffered, count)) >= 0) {
            buffered += i;
            count -= i;
        }
        this.bufferStart = bufferStart;
    }
    
    public int read() throws IOException {
        if (position == length) {
            return -1;
        }
        if (position < bufferStart || position >= bufferStart + bufferSize) {
            fillBuffer(position);
        }
        return (int) buffer[position++-bufferStart] & 255;
    }
    
    public int read(byte[] data, int offset, int len) throws IOException {
        if (position == length) {
            return -1;
        }
        if (position < bufferStart || position >= bufferStart + bufferSize) {
            fillBuffer(position);
        }
        // Copies at most the bytes the buffer holds past the position, so a read may return fewer
        // than len before the end.
        int remaining = available();
        if (len > remaining) {
            len = remaining;
        }
        System.arraycopy(buffer, position-bufferStart, data, offset, len);
        position += len;
        return len;
    }

}
