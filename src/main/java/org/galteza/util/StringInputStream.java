/*
 * Serves the characters of a String as bytes, each char cut to its low 8 bits, with the position
 * counted in chars. Sub-streams and ByteBuffers are built from substrings of the same text.
 * writeTo copies the rest of the text without moving the position.
 */
package org.galteza.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>BackedInputStream that wraps a String.</p>
 *
 */

final class StringInputStream extends BackedInputStream {

    private final String text;
    private int position;

    StringInputStream(String text) { 
        this.text = text;
    }

    public boolean isFileBased() {
        return false;
    }
    
    public BackedInputStream createSubStream(long start, long length) {
        // -1 means the rest of the text, e.g. 10 chars with start 4 gives 6; a range past the text
        // end raises StringIndexOutOfBoundsException.
        if (length ==-1)  
            length = length() - start;
        StringIndexOutOfBoundsException ste;
        try {
            if (start > this.text.length())
                throw new StringIndexOutOfBoundsException();
            if (start + length > this.text.length())
                throw new StringIndexOutOfBoundsException();
            return new StringInputStream(text.substring((int)start, (int)(start+length)));
        } catch (StringIndexOutOfBoundsException se) {
            ste = se;
        }
        throw ste;
    }
    
    public ByteBuffer getByteBuffer(long start, long length) {
        // Same range rules as createSubStream, but the substring goes into a ByteBuffer.
        if (length ==-1)  
            length = length() - start;
        StringIndexOutOfBoundsException ste;
        try {
            if (start > this.text.length())
                throw new StringIndexOutOfBoundsException();
            if (start + length > this.text.length())
                throw new StringIndexOutOfBoundsException();
            return new ByteBuffer(text.substring((int)start, (int)(start+length)));
        } catch (StringIndexOutOfBoundsException se) {
            ste = se;
        }
        throw ste;
    }
    
// Statemanagement    

    public void seek(long pos) throws IOException {
        // Out-of-range seeks raise EOFException; pos equal to the length is allowed.
        if (pos>length() || pos<0)
            throw new EOFException();
        position = (int)pos;
    }
    
    public long length() {
        return text.length();
    }

    public long tell() {
        return position;
    }
    
    public int available() {
        // The whole remainder is always available because the text is in memory.
        return text.length()-position;
    }

    /**
     * Nothing to release; the stream stays readable after close.
     */
    public void close() {
    }
    
    public void writeTo(OutputStream os) throws IOException {
        // Writes from the current position to the end without advancing it; write(int) keeps only
        // the low 8 bits of each char.
        for (int pos = position;pos<length();pos++) {
            os.write((int)text.charAt(pos));
        }
    }
    
// Reading

    public int read() throws IOException {
        if (position==length())
            return -1;
        return text.charAt(position++) & (int)0xff;
    }

    public int read(byte[] buffer, int off, int len) {
        int pos = position;
        int textlen = text.length();
        if (pos==textlen)
            return -1;
        // len is capped at the chars left, so the loop never reads past the text.
        int remaining = textlen - pos;
        if (len > remaining) {
            len = remaining;
        }
        StringIndexOutOfBoundsException sioob;
        try {
            for (int i = pos; i < pos + len; i++) {
                buffer[off++] = (byte) text.charAt(i);
                // position advances once per copied char.
                position++;
            }
        } catch (StringIndexOutOfBoundsException se) {
            sioob = se;
            throw sioob;
        }
        return len;
    }

}
