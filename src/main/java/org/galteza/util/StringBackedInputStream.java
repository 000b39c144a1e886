/*
 * Treats each character of a String as one byte, keeping only its low eight bits, and tracks a
 * read position into it. Sub-streams and ByteBuffers are built from substrings, so their offsets
 * start again at zero.
 */
package org.galteza.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

/** 
 * A BackedInputStream that's backed by a String, with one byte per character.
 */
final class StringBackedInputStream extends BackedInputStream {
    
    private final String string;
    private int position;
    
    StringBackedInputStream(String string) {
        this.string = string;
    }

    public boolean isFileBased() {
        return false;
    }

    public BackedInputStream createSubStream(int offset, int length) {
        if (length == -1) {
            length = length() - offset;
        }
        // substring throws IndexOutOfBoundsException when the range falls outside the string.
        return new StringBackedInputStream(this.string.substring(offset, offset + length));
    }

    public ByteBuffer getByteBuffer(int offset, int length) {
        if (length == -1) {
            length = length() - offset;
        }
        return new ByteBuffer(this.string.substring(offset, offset + length));
    }

    public void seek(int position) throws IOException {
        if (position > length() || position < 0) {
            throw new EOFException();
        }
        this.position = position;
    }
    
    public int length() {
        return string.length();
    }
    
    public int tell() {
        return position;
    }

    public int available() {
        return length()-position;
    }
    
    public void close() {
        // Nothing to release
    }
    
    public void writeTo(OutputStream out) throws IOException {
        // Writes the rest from the current position and leaves the position unchanged;
        // OutputStream.write keeps the low eight bits of each char.
        for (int i=position;i<length();i++) {
            out.write(string.charAt(i));
        }
    }

    public int read() throws IOException {
        if (position == length()) {
            return -1;
        }
        // For example a char of 0x141 reads as 0x41.
        return string.charAt(position++) & 255;
    }
    
    public int read(byte[] buf, int off, int len) {
        if (position == length()) {
            return -1;
        }
        // Reads are capped at the characters left, and -1 is returned only at the end.
        if (len > length()-position) {
            len = length()-position;
        }
        for (int i=0;i<len;i++) {
            buf[off++] = (byte) string.charAt(position++);
        }
        return len;
    }

}
