/*
 * Serves a String's characters as a seekable byte stream, one byte per char. A single cursor,
 * position, is shared by seek, tell, available and the read methods. Sub-streams and byte buffers
 * are built from substrings of the text. writeTo copies from the cursor onward without moving it.
 */
package org.galteza.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A <code>BackedInputStream</code> based on a String's characters.
 */
final class StringBackedInputStream extends BackedInputStream {

    private final String text;
    private int position;

    StringBackedInputStream(String text) {
        this.text = text;
    }

    public boolean isFileBased() {
        return false;
    }

    public BackedInputStream createSubStream(long offset, long length) {
        // A length of -1 means "to the end": for text of length 10 and offset 4 the length becomes
        // 6.
        if (length == -1)
            length = length() - offset;
        if (offset <= text.length() && offset+length <= text.length())
            return new StringBackedInputStream(text.substring((int)offset, (int)(offset+length)));
        throw new StringIndexOutOfBoundsException();
    }

    public ByteBuffer getByteBuffer(long offset, long length) {
        if (length == -1)
            length = length() - offset;
        if (offset <= text.length() && offset+length <= text.length())
            return new ByteBuffer(text.substring((int)offset, (int)(offset+length)));
        throw new StringIndexOutOfBoundsException();
    }

    public void seek(long pos) throws IOException {
        // Seeking to exactly length() is allowed and leaves the stream at its end, where read
        // returns -1.
        if (pos>length() || pos<0) throw new EOFException();
        position = (int)pos;
    }

    public long length() {
        return text.length();
    }

    public long tell() {
        return position;
    }

    public int available() {
        return text.length() - position;
    }

    public void close() {}

    public void writeTo(OutputStream out) throws IOException {
        // OutputStream.write(int) keeps only the low eight bits of each char.
        for (int i=position;i<length();i++)
            out.write(text.charAt(i));
    }

    public int read() throws IOException {
        // Only the low eight bits of the char are returned, so a char above 255 yields a truncated
        // byte value.
        return position == length() ? -1 : ((int)text.charAt(position++)) & 0xFF;
    }

    public int read(byte[] b, int off, int len) {
        int pos = position, length = text.length();
        if (pos == length)
            return -1;
        // The request is clamped to what remains: with text length 10, position 7 and len 5, three
        // bytes are copied and position becomes 10.
        if (len > length-pos)
            len = (int)(length-pos);
        for (pos=position;pos<position+len;pos++)
            b[off++] = (byte)text.charAt(pos);
        position += len;
        return len;
    }

}
