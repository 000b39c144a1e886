/*
 * Decodes Base64 text into bytes, either as a stream over another InputStream or in one call on a
 * String. read takes four significant characters at a time from the underlying stream, skipping
 * tab, space, CR and LF. It packs their 6-bit values into buffer, then hands out the decoded bytes
 * one per call while counting down remaining. decode wraps the String in a small InputStream and
 * drains this class into a byte array, turning any IOException into an IllegalArgumentException.
 */
package org.galteza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream extends InputStream {

    /**
     * Maps each byte value to its 6-bit Base64 value, with -1 for characters outside the alphabet
     * so that decodeChar can reject them.
     */
    private static final int DECODE_TABLE[] = new int[256];
    static {
	for (int i=0;i<DECODE_TABLE.length;i++)
	    DECODE_TABLE[i] = -1;
	for (int i=0;i<"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".length();i++)
	    DECODE_TABLE["ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(i)] = i;
    }

    private final InputStream in;
    private int buffer,remaining;

    public Base64InputStream(InputStream in) {
	this.in = in;
    }

    private static final int decodeChar(int i) throws IOException {
	int ret = i < DECODE_TABLE.length ? DECODE_TABLE[i] : -1;
	if (ret<0)
	    throw new IOException("Illegal Base64 character 0x"+Integer.toHexString(i));
	return ret;
    }

    public void close() throws IOException { in.close(); }
    /**
     * An estimate only: every four pending input bytes count as three decoded bytes, ignoring
     * whitespace and padding.
     */
    public int available() throws IOException { return in.available() / 4 * 3; }
    public int read() throws IOException {
	if (remaining==0) {
	    int a,b,c,d;
	    do { a = in.read(); } while (a==10 || a==13 || a==32 || a==9);
	    if (a>=0) {
		do { b = in.read(); } while (b==10 || b==13 || b==32 || b==9);
		if (b<0) {
		    throw new IOException("Invalid Base64 stream - 1 byte too long");
		}
		do { c = in.read(); } while (c==10 || c==13 || c==32 || c==9);
		if (c<0)
		    throw new IOException("Invalid Base64 stream - 2 bytes too long");
		do { d = in.read(); } while (d==10 || d==13 || d==32 || d==9);
		if (d<0)
		    throw new IOException("Invalid Base64 stream - 3 bytes too long");
		// Trailing '=' signs decide how many bytes the quad holds; for example "TWE=" gives 19<<10
		// | 22<<4 | 4>>2 = 0x4D61, which is two bytes.
		if (d != '=') {
		    buffer = (decodeChar(a)<<18) | (decodeChar(b)<<12) | (decodeChar(c)<<6) | decodeChar(d);
		    remaining = 3;
		} else if (c != '=') {
		    buffer = (decodeChar(a)<<10) | (decodeChar(b)<<4) | (decodeChar(c)>>2);
		    remaining = 2;
		} else {
		    buffer = (decodeChar(a)<<2) | (decodeChar(b)>>4);
		    remaining = 1;
		}
	    } else remaining = 0;
	}
	// Shifts by 16, then 8, then 0 bits for a full group, so the earliest byte of the group comes
	// out first.
	return remaining==0 ? -1 : (buffer >> (--remaining * 8)) & 0xff;
    }

    public static byte[] decode(final String s) throws IllegalArgumentException {
        if (s==null) {
            return null;
        } else {
	    try {
		final int length=s.length();
		InputStream in = new InputStream() {
		    int i=0;
		    // Characters above 0xff are clamped to 0xff, which the table rejects as illegal.
		    public int read() { return i==length ? -1 : Math.min(0xff, s.charAt(i++)); }
		};
		in = new Base64InputStream(in);
		ByteArrayOutputStream bout = new ByteArrayOutputStream(s.length() / 4 * 3);
		int c; 
		while((c=in.read()) >= 0) 
		    bout.write(c);
		in.close();
		return bout.toByteArray();
	    } catch (IOException e) {
		throw new IllegalArgumentException(e.getMessage());
	    }
	}
    }
}
