/*
 * Serves stream reads, seeks and sub-streams from a window of a byte array, given by an offset and
 * a length inside it. The position counts from the window start, and read, writeTo and seek move
 * it. Sub-streams and byte buffers share the same array and only shift the offset.
 */
package org.galteza.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ByteArrayBackedInputStream extends BackedInputStream {
    private final byte[] buffer;
    private final int length;
    private final int offset;
    private int position;

    /**
     * Wraps the array without copying, and the range is not checked here.
     */
    ByteArrayBackedInputStream(byte[] data, int offset, int length) {
        this.buffer = data;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public boolean isFileBased() {
        return false;
    }

    /**
     * Every instance hashes to 0, which keeps hashCode consistent with equals comparing contents.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ByteArrayBackedInputStream) {
            ByteArrayBackedInputStream fbis = (ByteArrayBackedInputStream)o;
            if (length != fbis.length)
                return false;
            // The same array at the same start means the same bytes, so the byte loop is skipped.
            if (buffer==fbis.buffer && offset == fbis.offset)
                return true;
            for (int i=0;i<length;i++) {
                if (buffer[offset+i] != fbis.buffer[fbis.offset+i])
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Drains the stream in 8192-byte chunks until read returns -1, and keeps the whole content.
     */
    ByteArrayBackedInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] temp = new byte[8192];
        for (int i;(i=in.read(temp,0,temp.length))>=0;)
            baos.write(temp,0,i);
        this.buffer = baos.toByteArray();
        this.offset = 0;
        this.length = buffer.length;
    }

    @Override
    public BackedInputStream createSubStream(long offset, long length) {
        // A length of -1 means up to the end. With length() 100 and offset 30, the sub-stream gets
        // 70 bytes starting at array index this.offset + 30.
        if (length == -1L)
            length = length() - offset;
        if (offset + length > length() || offset < 0 || length < 0)
            throw new IllegalArgumentException();
        return new ByteArrayBackedInputStream(buffer, this.offset + (int)offset, (int)length);
    }

    @Override
    public ByteBuffer getByteBuffer(long offset, long length) {
        if (length == -1L)
            length = length() - offset;
        if (offset + length > length() || offset < 0 || length < 0)
            throw new IllegalArgumentException();
        return new ByteBuffer(buffer, this.offset + (int)offset, (int)length);
    }

    @Override
    public void seek(long position) throws IOException {
        // Seeking to exactly length is allowed and leaves the stream at its end, where read
        // returns -1.
        if (position > length || position < 0)
            throw new EOFException();
        this.position = (int)position;
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public long tell() {
        return position;
    }

    @Override
    public int available() {
        return length - position;
    }

    @Override
    public void close() {
    }

    public void writeTo(OutputStream out, int length) throws IOException {
        // A negative length writes everything from the position to the end.
        if (length < 0)
            length = this.length - position;
        out.write(buffer,offset+position,length);
        position += length;
    }

    @Override
    public int read() throws IOException {
        if (position == length)
            return -1;
        return buffer[offset+position++] & 0xff;
    }

    @Override
    public int read(byte[] buf, int pos, int len) {
        if (position == length)
            return -1;
        else if (len > length - position)
            len = (length - position);
        // len was capped to what remains, so with 10 bytes left a request for 64 copies and
        // returns 10.
        System.arraycopy(buffer,offset+position,buf,pos,len);
        position += len;
        return len;
    }
}
