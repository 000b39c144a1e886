/*
 * Serves bytes from the slice of an array between offset and offset+length, with position counted
 * from the start of that slice. Sub-streams and ByteBuffers share the same array rather than
 * copying it, so each one only adds its own offset to this stream's offset. The copying
 * constructor instead drains an InputStream into a fresh array that starts at zero.
 */
package org.galteza.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 
 * A BackedInputStream that's backed by a byte array.
 */
final class ArrayBackedInputStream extends BackedInputStream {
    
    private final byte[] data;
    private final int offset;
    private final int length;
    private int position;
    
    ArrayBackedInputStream(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public boolean isFileBased() {
        return false;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ArrayBackedInputStream)) {
            return false;
        }
        ArrayBackedInputStream o = (ArrayBackedInputStream) obj;
        if (length != o.length) {
            return false;
        }
        else if (data == o.data && offset == o.offset) {
            return true;
        }
        for (int i=0;i<length;i++) {
            if (data[offset + i] != o.data[o.offset + i]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Create an ArrayBackedInputStream, copying data from an InputStream
     */
    ArrayBackedInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads chunks through the buffer from WRITEBUFFER until read returns -1; a read of 0
        // bytes just writes nothing and loops.
        byte[] buf = (byte[]) WRITEBUFFER.get();
        int i;
        while ((i = in.read(buf, 0, buf.length)) >= 0) {
            bos.write(buf, 0, i);
        }
        data = bos.toByteArray();
        offset = 0;
        length = data.length;
    }
    
    public BackedInputStream createSubStream(int offset, int length) {
        if (length == -1) {
            length = length() - offset;
        }
        if (offset + length > length() || offset < 0 || length < 0) {
            throw new IllegalArgumentException();
        }
        // Offsets are relative to this stream, so they are shifted by this.offset; for example a
        // stream at array offset 100 of length 50 asked for (20, -1) gets length 30 at array
        // offset 120.
        return new ArrayBackedInputStream(data, this.offset + offset, length);
    }

    public ByteBuffer getByteBuffer(int offset, int length) {
        if (length == -1) {
            length = length() - offset;
        }
        if (offset + length > length() || offset < 0 || length < 0) {
            throw new IllegalArgumentException();
        }
        return new ByteBuffer(data, this.offset + offset, length);
    }

    public void seek(int position) throws IOException {
        if (position > length || position < 0) {
            throw new EOFException();
        }
        this.position = position;
    }
    
    public int length() {
        return length;
    }
    
    public int tell() {
        return position;
    }

    public int available() {
        return length-position;
    }
    
    public void close() {
        // Nothing to release
    }
    
    public void writeTo(OutputStream out) throws IOException {
        // Writes everything from the current position to the end without moving the position.
        out.write(data, offset+position, length-position);
    }

    public int read() throws IOException {
        if (position == length) {
            return -1;
        }
        return data[offset+position++] & 255;
    }
    
    public int read(byte[] buffer, int bufferOffset, int len) {
        if (position == length) {
            return -1;
        }
        // Reads are capped at the bytes left, so a request past the end returns a short count, and
        // -1 comes only once the position reaches length.
        if (len > length-position) {
            len = length-position;
        }
        System.arraycopy(data, offset+position, buffer, bufferOffset, len);
        position += len;
        return len;
    }

}
