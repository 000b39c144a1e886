package org.galteza.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
*
* An <code>InputStream</code> which is additionally capable of seeking within itself.
*
*/
public abstract class SeekableInputStream extends InputStream {

    /**
     * Each thread gets one 8192-byte scratch array, shared by every writeTo call on that thread.
     * Its contents mean nothing between calls.
     */
    protected static final ThreadLocal WRITEBUFFER = new ThreadLocal() { protected synchronized Object initialValue() { return new byte[8192]; } };

    /**
    * Read a single byte and return the value, <code>-1</code> if
    * end-of-stream was reached without a byte being read, or throw
    * an <code>IOException</code> if another error occurred.
    */
    public abstract int read() throws IOException;

    /**
    * Close the stream and release any resources
    */
    public abstract void close() throws IOException;
  
    /** 
    * Return the number of bytes which can read into memory without
    * blocking, or 0 if there are no <i>more</i> bytes available (which
    * differs from {@link java.io.InputStream#available InputStream}
    * slightly)
    */
    public abstract int available() throws IOException;

    /**
    * Return the current seek position in the stream. This is the value
    * one would pass to {@link #seek(int)} to set the stream back to
    * the current position
    */
    public abstract int tell();

    /**
    * Set the pointer of the next location to be read.
    *
    * @param newpos the offset from the start of the stream
    * @exception IOException if the end of stream is reached, or the
    * stream does not support seeking to this location
    */
    public abstract void seek(int newpos) throws IOException;


    /**
    * Unlike the default implementation of this method in 
    * {@link java.io.InputStream}, this implementation calls {@link #seek}, and
    * thus fully supports negative values
    */
    public long skip(long newpos) throws IOException {
	// The target position is held to the int range. The return value is the number of bytes
	// skipped.
	int start = tell();
	long target = newpos>Integer.MAX_VALUE ? Integer.MAX_VALUE : start+newpos;
	seek((int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, target)));
	return tell()-start;
    }
 
    /**
    * Mark. For a seekable stream this merely stores the current seek location, though
    * if you mark a large enough distance into the stream it could push data out of
    * the buffer of a {@link SemiSeekableInputStream}.
    *
    * @see #tell()
    */
    public boolean markSupported() { return true; }
    /**
     * The read limit is ignored. Only one mark is held. Reset without a prior mark seeks to 0.
     */
    public void mark(int i) { markPosition = tell(); }
    public void reset() throws IOException { seek(markPosition); }

    /**
    * Reads up to <code>length</code> bytes into the given byte array,
    * and returns the number of bytes read. Default implementation
    * calls {@link #read(byte[],int,int)} with <code>len=length</code> 
    * so reads may not return as much data as requested.
    */
    public int read(byte[] b) throws IOException {
	return read(b,0,b.length);
    }

    /**
    * Search for the next occurrance of <code>b</code> after the
    * current stream position, and seek to the start of the match. 
    * <p>An empty array will always match.
    *
    * @return true if the array was found, false if not
    */
    public boolean search(byte[] b) throws IOException {
	return search(b,Integer.MAX_VALUE);
    }

    /**
    * Works as per {@link #search(byte[])}. If <code>n</code> is
    * positive, the current position is limited to the next
    * <code>n</code> bytes. If <code>n</code> is negative,
    * the preceding bytes are searched.
    *
    * <p>An empty array will always match.
    */
    public boolean search(byte[] b, int n) throws IOException {
        // Candidate starts are tried one at a time, reseeking for each: here, here+1, … for
        // positive n, or here, here-1, … for negative n. |n| bounds the number of starts. For
        // example, n=3 tries here, here+1 and here+2.
        if (b.length == 0)
	    return true;
	int dist = 0;
	int here = tell();
        while (true) {
	    seek(here+dist);
            int i;
            for (i=0; i<b.length; i++) {
                int c = read();
                // End of stream ends the whole search. Position is left wherever reading stopped,
                // not restored.
                if (c<0)
                    return false;
                if (c != (0xFF&b[i])) {
                    break;
                }
            }
            if (i==b.length) {
                // Exactly b.length bytes were read from the candidate start, so this steps back
                // onto it.
                seek(tell()-i); // position at start of array
                return true;
            }
	    if (n<0)
		dist--;
	    else 
		dist++;
	    // dist moves away from 0 before this test, so n of 0 never stops the loop. It searches
	    // until a match or end of stream.
	    if (dist == n || here+dist<0)
		return false;
	}
    }

    /**
    * Return true if the next few bytes of the stream match the given array
    */
    public boolean matches(byte[] b) throws IOException {
	boolean match = true;
	int ptr = tell();
        // Stops at the first mismatch. At end of stream read() gives -1, which never equals a
        // masked byte. Position is restored either way.
        for (int i=0;match && i<b.length;i++)
	    match = (read() == (b[i]&0xFF));
	seek(ptr);
	return match;
    }

    /**
    * Go back to the previous character. This is implemented by calling
    * <code>seek(tell()-1)</code> so will not work correctly for double-width
    * characters.
    */
    public void unread() throws IOException { seek(tell()-1); }

    /*
    * Write all remaining data to the specified stream until the end
    */
    public void writeTo(OutputStream out) throws IOException {
	writeTo(out,-1);
    }

    /**
    * Write the next <code>n</code> bytes of data to the specified stream,
    * or all remaining data until the stream is exhausted, which ever
    * occurs first
    *
    * @param out The data destination
    */
    public void writeTo(OutputStream out, int n) throws IOException {
	byte[] buf = (byte[])WRITEBUFFER.get();
	if (n<0) n=Integer.MAX_VALUE;
	int p;
	// n<0 means "everything", so it is widened to MAX_VALUE. Each chunk is capped by both n and
	// the buffer size.
	while (n!=0 && (p=read(buf,0,n>buf.length?buf.length:n)) >= 0) {
	    out.write(buf,0,p);
	    n -= p;
	}
    }

    /**
    * Read a single byte from the stream. If the stream is exhausted an EOFException will be thrown.
    */
    public final int readeof() throws IOException {
	int b = read(); 
	if (b<0) 
	    throw new EOFException(); 
	return b; 
    }
 
    /**
    * Fill the given array with data from this stream. Throws an EOFException if there's not enough data
    */
    public void readFully(byte[] data) throws IOException {
	readFully(data,0,data.length);
    }

    /**
    * Fill the given array with data from this stream. Throws an EOFException if there's not
    * enough data.
    */
    public void readFully(byte[] data, int off, int len) throws IOException {
	int p;
	// read may return fewer bytes than asked, so this loops. On EOFException the bytes read so far
	// are already in data.
	while (len>0 && (p=read(data,off,len))>=0 ) {
	    off += p;
	    len -= p;
	}
	if (len>0) {
	    throw new EOFException();
	}
    }

    /**
    * If set to big endian, subsequent <code>readShort</code>, <code>readInt</code>
    * and <code>readLong</code> methods and all their <code>u</code> counterparts will
    * read the most significant byte first, unless overriden with a subsequent call
    * to {@link #setBigEndian}
    */
    public final void setBigEndian(boolean be) { littleEndian=!be; }

    /**
    * Read an unsigned 2-byte value
    */
    public final int readUShort() throws IOException {
	// Java evaluates operands left to right, so the first readeof() is the first byte in the
	// stream. Bytes 0x12 0x34 give 0x1234 big-endian and 0x3412 little-endian.
	if (littleEndian) return readeof() | (readeof()<<8);
	else   return (readeof()<<8) | readeof();
    }

    /**
    * Read a signed 2-byte value
    */
    public final int readShort() throws IOException {
	// The short cast sign-extends. For example, 0xFFFE gives -2.
	if (littleEndian) return (int)(short)((readeof()) | (readeof()<<8));
	else   return (int)(short)((readeof()<<8) | (readeof()));
    }

    /**
    * Read a signed 4-byte value
    */
    public final int readInt() throws IOException {
	// Each byte is 0-255, so no masking is needed. A top byte of 0x80 or more yields a negative
	// int.
	if (littleEndian) return (readeof()) | (readeof()<<8) | (readeof()<<16) | (readeof()<<24);
	else   return (readeof()<<24) | (readeof()<<16) | (readeof()<<8) | readeof();
    }

    /**
    * Read a signed 8-byte value
    */
    public final long readLong() throws IOException {
	// The low half is masked so its sign bit does not spread into the upper 32 bits. In
	// little-endian order the first int read is the low half.
	if (littleEndian) return (readInt() & 0xFFFFFFFFL) | ((long)(readInt())<<32);
	else   return (((long) readInt())<<32) | (readInt() & 0xFFFFFFFFL);
    }

    /**
    * Read a zero-terminated character string encoded in the specified encoding. If
    * <code>encoding</code> is <code>null</code> or is the standard ISO-8859-1 encoding
    * a slightly more efficient mechanism will be used
    */
    public final String readZeroString(String encoding) throws IOException {
	// Every ISO-8859-1 byte value is the same char code, so bytes map straight to chars.
	if (encoding == null || "ISO-8859-1".equals(encoding)) { // ISO-8859-1 is first 256 chars
	    char[] chr = new char[256];
	    int len=0;
	    // The zero terminator is consumed but not stored. EOF before it throws EOFException.
	    // Arrays grow by half while one slot is free: 256 becomes 384.
	    for (int c=readeof(); c>0; c=readeof()) {
		if (len==chr.length-1) {
		    char[] tmp = new char[chr.length+(chr.length>>1)];
		    System.arraycopy(chr,0,tmp,0,chr.length);
		    chr=tmp;
		}
		chr[len++] = (char) c;
	    }
	    return new String(chr, 0, len);
	}
	else {
	    byte[] bary = new byte[256];
	    int len=0;
	    for (int c=readeof(); c>0; c=readeof()) {
		if (len==bary.length-1) {
		    byte[] tmp = new byte[bary.length+(bary.length>>1)];
		    System.arraycopy(bary,0,tmp,0,bary.length);
		    bary=tmp;
		}
		bary[len++] = (byte) c;
	    }
	    return new String(bary,0,len,encoding);
	}
    }

    /**
    * Read a Pascal string encoded in ISO-8859-1 - ie a length byte followed by the same that number of bytes
    */
    public String readPascalString() throws IOException {
	// The length byte allows 0 to 255 characters.
	return readFixedString(readeof(), null);
    }

    /**
    * Read <code>len</code> bytes and convert into a character string encoded in the specified
    * encoding. If <code>encoding</code> is <code>null</code> or is the standard ISO-8859-1 encoding
    * a slightly more efficient mechanism will be used. As well as the standard encodings, the
    * encodings "UTF-16BE" and "UTF-16LE" are understood which denote big- and little-endian versions
    * of UTF-16. In these two cases <code>l</code> is the number of bytes, not characters.
    */
    public String readFixedString(int l, String encoding) throws IOException {
        if (encoding == null || encoding.equals("ISO-8859-1")) {
	    char[] chr = new char[l];
	    for (int i=0;i<l;i++) 
		chr[i]=(char)readeof();
	    return new String(chr, 0, chr.length);    
	}		
	else if (encoding == "UTF-16BE") { // Allow forcing of byte order
	    // An odd l drops the last byte without reading it. For example, l=5 reads 4 bytes and
	    // gives 2 chars.
	    char[] chr = new char[l>>1];
	    for (int i=0;i<chr.length;i++) 
		chr[i]=(char)((readeof()<<8)+readeof());
	    return new String(chr, 0, chr.length);    
	}
	else if (encoding == "UTF-16LE") { 
	    char[] chr = new char[l>>1];
	    for (int i=0;i<chr.length;i++) 
		chr[i]=(char)(readeof()+(readeof()<<8));
	    return new String(chr, 0, chr.length);    
	}
	else {
	    byte[] bary = new byte[l];
	    for (int i=0;i<l;i++) 
		bary[i]=(byte)readeof();
	    return new String(bary,0,l,encoding);
        }
    }

    /**
    * Read an IEEE double-precision value
    */
    public double readIEEEDouble() throws IOException {
	return Double.longBitsToDouble(readLong());
    }

    /**
    * Read an IEEE single-precision value
    */
    public float readIEEEFloat() throws IOException {
	return Float.intBitsToFloat(readInt());
    }

    /**
    * Read a 4-byte fixed-point double (16 bit fraction). Equivalent to
    * <code>(double)readShort() + (double)readUShort()/65536.0;</code>
    */
    public double readFixedDouble() throws IOException {
	// The integer part is signed and the fraction unsigned. For example, bytes FF FF 80 00 give -1
	// + 0.5 = -0.5.
	return readShort() + (readUShort() / 65536.0);
    }
 
    /**
    * Read an 8-byte integer fraction as two 4-byte values
    */
    public double readIntFraction() throws IOException {
	// The numerator is read first. A zero denominator gives an infinite or NaN result rather than
	// an exception.
	return (double)readInt()/(double)readInt();
    }
 
    /**
    * Read a 4-byte integer fraction as two 2-byte values
    */
    public double readShortFraction() throws IOException {
	return (double)readShort()/(double)readShort();
    }

    /**
    * Read a 2 byte value as a 2-bit int/signed / 14-bit fixed point signed pair
    */
    public double read2Fraction14() throws IOException {
      int i = readShort();
      // The arithmetic shift gives the top 2 bits as -2..1, and the low 14 bits are the fraction.
      // For example, 0x7000 gives 1 + 12288/16384 = 1.75, and 0xC000 gives -1.0.
      return (i>>14) + (i&16383)/16384.0;
    }

    private int markPosition;
    /**
     * False by default, so reads are big-endian until setBigEndian(false).
     */
    private boolean littleEndian;
}
