package org.galteza.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>An <code>InputStream</code> that can be seeked.</p>
 */
public abstract class SeekableInputStream extends InputStream implements DamageSensing {

    /**
     * Position saved by mark(int) and restored by reset(). Any position can be returned to, so the
     * read limit is ignored.
     */
    private long markPos;
    /**
     * True means multi-byte values are read low byte first. It is set only through setBigEndian,
     * which stores the inverse of its argument.
     */
    private boolean is16Bit;

    // Required methods
    public abstract int read() throws IOException;
    public abstract void close() throws IOException; 
    public abstract int available() throws IOException;
    public abstract long tell();
    public abstract void seek(long pos) throws IOException;

    /**
     * Reads one byte at a time, so it stops exactly at end of stream. Returns the count actually
     * skipped, or 0 for n <= 0.
     */
    public long skip(long n) throws IOException {
        long i = n;
        while(i > 0) {
            if(read() < 0)
                break;
            i--;
        }
        return n - i;
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int n) {
        markPos = tell();
    }

    public void reset() throws IOException {
        seek(markPos);
    }

    public int read(byte x[]) throws IOException {
        return read(x, 0, x.length);
    }

    /**
     * Advance the input stream until the <code>byte[]</code> <code>s</code> is matched, returning
     * <code>true</code> if the byte-pattern was found, or <code>false</code> if the end of stream was
     * reached. The successful return value will leave the stream positioned at the start of the
     * byte pattern.
     */
    public boolean search(byte[] s) throws IOException {
        return search(s, Long.MAX_VALUE);
    }

    /**
     * Advance the input stream until the <code>byte[]</code> <code>s</code> is matched, returning
     * <code>true</code> if the byte-pattern was found, or <code>false</code> if the end of stream was
     * reached, or <code>skip</code> positions have been tried. The successful return value will leave
     * the stream positioned at the start of the byte pattern. The <code>skip</code> value has the
     * following effects:
     *
     * <ul><li>If <code>skip</code> is positive, <code>search</code> tries the current stream position
     * and each following one, and returns <code>false</code> after <code>skip</code> positions.</li>
     *
     * <li> If <code>skip</code> is negative, <code>search</code> tries the current stream position
     * and then each earlier one, moving back at most <code>-skip</code> bytes or to the start of
     * the stream.</li>
     *
     * <li> If <code>skip</code> is the largest possible long value then the search effectively
     * continues to the end of the stream.</li></ul>
     */
    public boolean search(byte[] s, long skip) throws IOException {
        if (s.length == 0)
            return true;
        // Offset from the starting position of the candidate being tried. It moves by one each
        // round, forward or backward by the sign of skip.
        long sn = 0;
        long tell = tell();
        int c = 0;
        for(;;) {
            int i = 0;
            // Each candidate starts from a fresh seek, because a partial match has already
            // consumed bytes past the candidate start.
            seek(tell + sn);
            while (i < s.length && (c=read()) == (s[i]&0xff)) 
                i++;
            if (c == -1)
                return false;
            if (i == s.length) {
                // Rewinds the i matched bytes so the stream sits at the first byte of the pattern.
                seek(tell() - i);
                return true;
            }
            sn += skip < 0 ? -1 : 1;
            // Stops once skip candidates have been tried, or before seeking to a negative
            // position.
            if (sn == skip || (tell + sn) < 0) 
                return false;
        }
    }

    /**
     * Return <code>true</code> if the next bytes in the stream match the array <code>s</code>
     */
    public boolean matches(byte[] s) throws IOException {
        // An empty array matches. The position is restored whether or not the bytes match.
        boolean match=true;
        long now = tell();
        for (int i=0;i<s.length&&match;i++)
            match = read()==(s[i]&0xff);
        seek(now);
        return match;
    }

    /** 
     * Back up one byte in the stream
     */
    public void unread() throws IOException {
        seek(tell()-1);
    }

    /**
     * Write the remainder of this stream to <code>out</code>
     */
    public void writeTo(OutputStream out) throws IOException {
        writeTo(out, -1L);
    } 

    /**
     * Write <code>len</code> bytes of this stream to <code>out</code> (or the remainder of the 
     * stream if there are less than <code>len</code> bytes remaining). If <code>len</code> is
     * negative, then writes the remainder of this stream to <code>out</code>.
     * @param len Either a number of bytes, or a negative value for the remainder of the stream
     */
    public void writeTo(OutputStream out, long len) throws IOException {
        byte[] buf = new byte[8192];
        if (len<0) 
            len=Long.MAX_VALUE;
        int buflen;
        while(len>0) {
            if (len <= buf.length) {
                buflen = (int)len;
            } else {
                buflen = buf.length;
            }
            // Asks for at most the remaining length, so a bounded write never reads past len
            // bytes.
            if ((buflen=read(buf,0,buflen)) < 0 ) {
                break;
            }
            out.write(buf, 0, buflen);
            len -= buflen;
        }
    }

    /**
     * Read a single byte. Same thing as read(), except it throws an exception
     * if it reaches the end of the stream.
     */
    public final int readeof() throws IOException {
        int i = read();
        if (i < 0)
            throw new EOFException();
        return i;
    }

    public void readFully(byte[] buf) throws IOException {
        readFully(buf, 0, buf.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        int n;
        while(len>0) {
            n = read(b, off, len);
            if (n < 0) {
                break;
            }
            off += n;
            len -= n;
        }
        // If the stream ends early, the bytes read so far stay in b, but the call still fails.
        if (len != 0)
            throw new EOFException();
    }

    /**
     * <p>Return a ZeroString or DBString from the stream, decoded from the 
     * given charset. A 0 byte terminates the string; reaching the end of
     * the stream first throws an <code>EOFException</code>.</p>
     */
    public final String readZeroString(String enc) throws IOException {
        // Each byte maps to the char of the same value, so no charset decoder is needed. The
        // terminating 0 byte is consumed but not returned.
        if (enc==null || "ISO-8859-1".equals(enc)) {
            char[] c = new char[256];
            int cn = 0;
            int c2;
            while((c2=readeof())>0) {
                // Grows by half once one slot is left, for example 256 to 384.
                if (cn == c.length-1) {
                    char[] c1 = new char[c.length + (c.length>>1)];
                    System.arraycopy(c, 0, c1, 0, c.length);
                    c = c1;
                }
                c[cn++] = (char)c2;
            }
            return new String(c, 0, cn);
        } else {
            byte[] c = new byte[256];
            int cn = 0;
            int c2;
            while((c2=readeof())>0) {
                if (cn == c.length-1) {
                    byte[] c1 = new byte[c.length + (c.length>>1)];
                    System.arraycopy(c, 0, c1, 0, c.length);
                    c = c1;
                }
                c[cn++] = (byte)c2;
            }
            return new String(c, 0, cn, enc);
        }
    }

    /**
     * <p>Return a ShortString string from the stream, decoded as ISO-8859-1.
     * The string consists of a single byte, which represents
     * the number of bytes in the string, followed by the actual string.</p>
     */
    public String readPascalString() throws IOException {
        return readFixedString(readeof(), null);
    }

    /**
     * <p>Return a FixedString string of <code>size</code> bytes from the stream,
     * decoded from the given charset (<code>null</code> is equivalent to ISO-8859-1).
     * All <code>size</code> bytes are read; reaching the end of the stream first
     * throws an <code>EOFException</code>.</p>
     */
    public String readFixedString(int size, String enc) throws IOException {
        if (enc==null || "ISO-8859-1".equals(enc)) {
            char[] c = new char[size];
            for (int i=0;i<size;i++) {
                c[i] = (char)readeof();
            }
            return new String(c, 0, size);
        } else if ("UTF-16BE".equals(enc)) {
            // Only size>>1 chars are read, so an odd size reads size-1 bytes.
            char[] c = new char[size>>1];
            for (int i=0;i<c.length;i++) {
                c[i] = (char)((readeof()<<8) + readeof());
            }
            return new String(c, 0, c.length);
        } else if ("UTF-16LE".equals(enc)) {
            char[] c = new char[size>>1];
            for (int i=0;i<c.length;i++) {
                c[i] = (char)(readeof() + (readeof()<<8)); 
            }
            return new String(c, 0, c.length);
        } else {
            byte[] c = new byte[size];
            for (int i=0;i<size;i++) {
                c[i] = (byte)readeof();
            }
            return new String(c, 0, size, enc);
        }
    }

   /**
     * Set endian-ism, true=bigendian, false=littleendian. Doesn't effect char stuff.
     */
    public final void setBigEndian(boolean a) {
        is16Bit=!a;
    }

   /**
     * Read a two-byte unsigned short
     */
    public final int readUShort() throws IOException {
        // Java evaluates operands left to right, so the first readeof() supplies the low byte here
        // and the high byte in the other branch.
        return is16Bit ? 
            readeof() | readeof()<<8 :
            readeof()<<8 | readeof();
    }

   /**
     * Read a two-byte signed short
     */
    public final int readShort() throws IOException {
        return is16Bit ? 
            (short)(readeof() | readeof()<<8) :
            (short)(readeof()<<8 | readeof());
    }

   /**
     * Read a four-byte signed int
     */
    public final int readInt() throws IOException {
        return is16Bit ? 
            readeof() | readeof()<<8 | readeof()<<16 | readeof()<<24 :
            readeof()<<24 | readeof()<<16 | readeof()<<8 | readeof();
    }

   /**
     * Read an eight-byte signed long
     */
    public final long readLong() throws IOException {
        // The low half is masked so its sign bit does not spread into the high 32 bits.
        return is16Bit ? 
            ((long)readInt() & 0xFFFFFFFFL) | ((long)readInt())<<32 :
            ((long)readInt())<<32 | ((long)readInt() & 0xFFFFFFFFL);
    }
    /**
     * Always big-endian, whatever setBigEndian was given. The low word is masked because the int
     * expression sign-extends.
     */
    public double readIEEEDouble() throws IOException {
        long   tmp1  = (readeof() << 24 | readeof() << 16 | readeof() << 8 | readeof());
        long   tmp2  = (readeof() << 24 | readeof() << 16 | readeof() << 8 | readeof())&0x00000000FFFFFFFFL;
        return(Double.longBitsToDouble((tmp1<<32) | tmp2));
    }   

    public float readIEEEFloat() throws IOException {
        int tmp = ( readeof() << 24 | readeof() << 16 | readeof() << 8 | readeof());
        return(Float.intBitsToFloat(tmp));
    }   

    /**
     * 16.16 fixed point: the bytes FF FF 80 00 give -1 + 32768/65536 = -0.5.
     */
    public double readFixedDouble() throws IOException {
        return (double)readShort() + readUShort()/65536.0;
    }

    /**
     * Double division, so a zero denominator gives an infinity or NaN rather than an exception.
     */
    public double readIntFraction() throws IOException {
        return ((double)readInt()) / readInt();
    }

    public double readShortFraction() throws IOException {
        return ((double)readShort()) / readShort();
    }

    /**
     * For example, 0x7000 gives 1 + 0x3000/16384 = 1.75, and 0xC000 gives -1.
     */
    public double read2Fraction14() throws IOException {
	int	v = readShort();
	return (v>>14) + (v&0x3FFF)/16384.0; /* 2.14 fixed point */
    }
}
