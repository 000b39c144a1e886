package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Similar to a ByteArrayOutputStream, but with various methods to make it more
 * suitable for writing within a binary file
 *
 */

public final class SeekableByteArrayOutputStream extends OutputStream {

    /**
     * Content lives in buffer from offset to offset+count; capacity is the usable length from
     * offset.
     */
    private int offset,count,capacity;
    private byte[] buffer;
    private final boolean growable;

    /**
     * Construct a SeekableByteArrayOutputStream capable of containing a
     * resizeable stream of data.
     */
    public SeekableByteArrayOutputStream() {
        this(512);
    }

    /**
     * Construct a SeekableByteArrayOutputStream capable of containing a
     * resizeable stream of data.
     * @param capacity the initial capacity of the stream
     */
    public SeekableByteArrayOutputStream(int capacity) {
        this.buffer = new byte[capacity];
        this.offset = 0;
        this.capacity = capacity;
        this.growable = true;
    }

    /**
     * Construct a SeekableByteArrayOutputStream capable of containing a
     * non-resizeable stream of data whose maximum capacity will be that of
     * <code>bytes</code>
     */
    public SeekableByteArrayOutputStream(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    /**
     * Construct a SeekableByteArrayOutputStream capable of containing a
     * non-resizeable stream of data whose maximum capacity will be that of
     * the region of <code>bytes</code> extending from <code>off</code> with
     * length <code>len</code>. Writing will begin at offset <code>off</code>
     * @param bytes
     * @param off
     * @param len
     */
    public SeekableByteArrayOutputStream(byte[] bytes, int off, int len) {
        this.buffer = bytes;
        this.offset = off;
        this.capacity = len;
        this.growable = false;
    }

    /**
     * Growable streams always have offset 0, so copying from index 0 keeps the content. The new
     * size is the larger of minCapacity and 1.5 times capacity, so 512 becomes 768. A stream over
     * a caller's array cannot grow and throws instead.
     */
    private void ensureCapacity(int minCapacity) {
        if (growable) {
            int newCapacity = Math.max(minCapacity, capacity + (capacity>>1));
            byte[] newBuffer = new byte[newCapacity];
            System.arraycopy(buffer, 0, newBuffer, 0, count);
            this.buffer = newBuffer;
            this.capacity = this.buffer.length;
            this.offset = 0;
        } else
            throw new ArrayIndexOutOfBoundsException("End of buffer reached");
    }

    public void write(int b) {
        if (count==capacity)
            ensureCapacity(count+1);
        buffer[offset+count++] = (byte)b;
    }

    /**
     * Big-endian, most significant byte first; write(int) keeps only the low eight bits of each
     * shifted value.
     */
    public void writeLong(long l) {
        write((int)(l>>56));
        write((int)(l>>48));
        write((int)(l>>40));
        write((int)(l>>32));
        write((int)(l>>24));
        write((int)(l>>16));
        write((int)(l>>8));
        write((int)(l>>0));
    }

    public void writeInt(int i) {
        write(i>>24);
        write(i>>16);
        write(i>>8);
        write(i);
    }

    /**
     * Only the low 16 bits of s are written, high byte first.
     */
    public void writeShort(int s) {
        write(s>>8);
        write(s);
    }

    public void write(byte[] buf, int off, int len) {
        if (off<0 || off+len>buf.length || len<0)
            throw new IndexOutOfBoundsException("offset "+off+" and length "+len+" outside range 0-"+buf.length);
        if (len>0) {
            int newcount = count+len;
            if (newcount>capacity)
                ensureCapacity(newcount);
            System.arraycopy(buf, off, buffer, offset+count, len);
            count=newcount;
        }
    }

    public void write(byte[] buf) {
        write(buf, 0, buf.length);
    }

    /**
     * Read data from an InputStream and write it to this OutputStream.
     */
    public void write(InputStream in) throws IOException {
        // Copies until read returns -1. The input stream is left open.
        byte[] buf=new byte[8192];
        int i=in.read(buf);
        while (i>=0) {
            write(buf, 0, i);
            i=in.read(buf);
        }
    }

    /**
     * Write the contents of this SeekableByteArrayOutputStream to the
     * supplied OutputStream.
     */
    public void writeTo(OutputStream o) throws IOException {
        o.write(buffer, offset, count);
    }

    /**
     * Clear the contents of this SeekableByteArrayOutputStream and reset it's length to 0.
     */
    public void reset() {
        // The buffer and its capacity are kept, so later writes reuse the same array.
        count=0;
    }

    /**
     * This can only shorten the content; length must lie between 0 and the current size.
     */
    public void setLength(int length) {
        if (length<=count && length>=0)
            this.count = length;
        else
            throw new IllegalArgumentException("Length 0 <= "+length+" <= "+this.count);
    }

    /**
     * Return the underlying byte array being used by this SeekableByteArrayOutputStream,
     * or a copy of its contents if the array is not exactly filled by the stream.
     */
    public byte[] getUnderlyingByteArray() {
        // When the content fills the whole array from index 0, the live array is returned rather
        // than a copy, so writes after reset or setLength show up in it.
        if (offset==0 && count==capacity) {
            return buffer;
        } else {
            byte[] newBuffer=new byte[count];
            System.arraycopy(buffer, offset, newBuffer, 0, count);
            return newBuffer;
        }
    }

    /**
     * Return the number of bytes in this SeekableByteArrayOutputStream.
     */
    public int size() {
        return count;
    }

    /**
     * Return this SeekableByteArrayOutputStream's contents as a string, assuming
     * ISO-8859-1 character set
     */
    public String toString() {
        try {
            // ISO-8859-1 maps each byte to the char of the same value, so the string has exactly
            // count chars.
            return new String(buffer, offset, count, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new Error(); // This will never happen
        }
    }

    /**
     * Return the contents of this SeekableByteArrayOutputStream as a ByteBuffer
     */
    public ByteBuffer getAsByteBuffer() {
        return new ByteBuffer(buffer, offset, count);
    }

}
