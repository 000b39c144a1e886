package org.galteza.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Checksum;

/**
 * An InputStream which supports random access via <tt>seek()</tt> and <tt>tell()</tt>.
 * <p>
 * In addition to the <tt>seek()</tt>, <tt>tell()</tt> and other methods,
 * a SeekableInputStream also provides a stack of useful methods that aren't
 * defined in <tt>DataInput</tt>, such as readZeroString() and readUInt24()
 * and so on
 *</p>
 * <p>
 * Any InputStream can be wrapped using a SemiSeekableInputStream
 *</p>
 *
 */
public abstract class SeekableInputStream extends InputStream implements DamageSensing
{
    private boolean littleEndian;
    private long markPosition;

    public abstract int read() throws IOException;

    public abstract void close() throws IOException;

    public abstract int available() throws IOException;

    public abstract long tell();

    public abstract void seek(long offset) throws IOException;

    /**
     * Try to skip up to <tt>n</tt> bytes forward, by reading from the stream and ignoring
     * the bytes read. Returns the number of bytes successfully skipped.
     *
     */
    public long skip(long n) throws IOException {
        long nn=n;
        // This skips byte by byte. It returns fewer than n if the stream ends, and 0 when n is
        // zero or negative.
        while (nn>0) { 
            if (read()<0) { 
                break;
            }
            nn--;
        }
        return n-nn;
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int readlimit) {
        // The readlimit is ignored. reset() relies on seek(), so on a SemiSeekableInputStream it
        // throws if the mark has fallen out of the retained window.
        markPosition=tell();
    }

    public void reset() throws IOException {
        seek(markPosition);
    }

    public int read(byte[] b) throws IOException {
        return read(b,0,b.length);
    }

    /**
     * Calculate the checksum of the rest of the stream, using the supplied <tt>Checksum</tt> object. 
     * Note that this call changes the current position of the stream.
     *
     */
    public void checksum(Checksum checksum) throws IOException {
        byte[] buf=new byte[8192];
        int l;
        // This runs until read() returns -1, leaving the position at the end of the stream.
        while ((l=read(buf,0,buf.length))>=0) {
            checksum.update(buf,0,l);
        }
    }

    /**
     * Search forwards for a sequence of bytes, returning true if they exist following the current
     * position, else false. The position is advanced to the start of this sequence if true is returned,
     * else it remains unchanged
     *
     */
    public boolean search(byte[] b) throws IOException {
        return search(b,Long.MAX_VALUE);
    }

    /**
     * Search forwards or backwards for a sequence of bytes, starting at the current position. If a negative
     * position is supplied, then the search is done backwards instead of forwards.
     *
     */
    public boolean search(byte[] b, long limit) throws IOException {
        // An empty pattern matches at once, and the position is not moved.
        if (b.length==0) { 
            return true;
        }
        long delta=0;
        long currentPos=tell();
        while (true) { 
            // Every candidate start is re-seeked and compared from scratch, stepping one byte
            // forward, or backward if limit is negative.
            seek(currentPos+delta);
            int pos=0, i=0;
            while (pos<b.length&&(i=read())==(b[pos]&255)) {
                pos++;
            }
            // When the whole pattern matched, the loop stops on pos without reading again, so i is
            // the last matched byte and never -1.
            if (i==-1) { 
                break;
            } else if (pos==b.length) {
                // This rewinds over the matched bytes to leave the position at the start of the
                // match.
                seek(tell()-pos);
                return true;
            }
            delta+=limit<0?-1:1;
            // limit counts candidate positions, and a backward search stops before position 0.
            if (delta==limit||currentPos+delta<0) {
                break;
            }
        }
        seek(currentPos);
        return false;
    }

    /**
     * Return true if the stream, from the current position, exactly matches the sequence of bytes
     * supplied. The position is unchanged.
     *
     */
    public boolean matches(byte[] b) throws IOException {
        boolean matches=true;
        long p=tell();
        for (int i=0;matches&&i<b.length;i++) { 
            int ch=read();
            // A -1 at end of stream never equals a masked byte (0..255), so a short stream gives
            // false. The &255 turns (byte)0xFF into 255.
            matches=(ch==(b[i]&255));
        }
        seek(p);
        return matches;
    }

    /**
     * Move the current pointer back by a single byte. Only works on a SeekableInputStream,
     * since the data must already exist internally somewhere - SemiSeekableInputStreams support
     * this only for a limited amount of data, and if you try to back up too far an IOException
     * will be thrown.
     *
     */
    public void unread() throws IOException {
        seek(tell()-1);
    }

    /**
     * Write the entire remainder of the stream to the OutputStream, returning the number of bytes
     * written.
     *
     */
    public long writeTo(OutputStream out) throws IOException {
        return writeTo(out,-1);
    }

    /**
     * Write at most <tt>limit</tt> bytes from the current position of the stream to the OutputStream, 
     * returning the number of bytes actually written. If <tt>limit</tt> is negative, the entire remainder 
     * of the stream is written.
     *
     */
    public long writeTo(OutputStream out, long limit) throws IOException {
        byte[] b=new byte[8192];
        int l=0;
        long t=0;
        if (limit<0) limit=Long.MAX_VALUE;
        while (limit>0) {
            // Each read is capped at the 8192-byte scratch buffer. A negative limit was turned
            // into an unbounded one above.
            int count=(limit>b.length)?b.length:(int)limit;
            if ((l=read(b,0,count))<0) {
                break;
            }
            out.write(b,0,l);
            t+=l;
            limit-=l;
        }
        return t;
    }

    /**
     * Turning -1 into an EOFException keeps the multi-byte readers below from folding -1 into a
     * value.
     */
    public int readeof() throws IOException {
        int i=read();
        if (i>=0) {
            return i;
        } else {
            throw new EOFException();
        }
    }

    public void readFully(byte[] b) throws IOException {
        readFully(b,0,b.length);
    }

    public void readFully(byte[] b,int off,int len) throws IOException {
        while (len>0) {
            int l=read(b,off,len);
            if (l<0) break;
            off+=l;
            len-=l;
        }
        if (len!=0) { 
            throw new EOFException();
        }
    }

    /**
     * Set whether this stream uses Intel- or Motorola-ordering when reading multi-byte values.
     * The default is Motorola/BigEndian.
     * <p>
     * The setting of this flag doesn't have any impact on methods that read only
     * a single byte, such as the various String methods.
     *
     */
    public void setBigEndian(boolean setting) {
        littleEndian=!setting;
    }

    /**
     * Returns true if this stream uses Motorola- rather than Intel-ordering when 
     * reading multi-byte values. The default is Motorola/BigEndian.
     * <p>
     * The setting of this flag doesn't have any impact on methods that read only
     * a single byte, such as the various String methods.
     *
     */
    public boolean isBigEndian() {
        return !littleEndian;
    }

    /**
     * Read an unsigned 16-bit number.
     *
     */
    public int readUShort() throws IOException {
        if (littleEndian) {
            // Java evaluates operands left to right, so the first byte read is the low byte here.
            // For bytes 0x12 0x34 this gives 0x3412, and the big-endian branch gives 0x1234.
            return (readeof() | (readeof()<<8));
        } else {
            return ((readeof()<<8) | readeof());
        }
    }

    /**
     * Read a signed 16-bit number.
     *
     */
    public int readShort() throws IOException {
        if (littleEndian) {
            // The cast to short sign-extends, so big-endian bytes 0xFF 0xFE give -2.
            return (short)(readeof() | (readeof()<<8));
        } else {
            return (short)((readeof()<<8) | readeof());
        }
    }

    /**
     * Read an unsigned 32-bit number. In Java, int is signed so if the
     * next four bytes represent an unsigned long > 2^31-1, you'll get 
     * a negative result
     *
     */
    public int readInt() throws IOException {
        if (littleEndian) {
            // A top byte of 0x80 or more, shifted by 24, sets the sign bit.
            return readeof() | (readeof()<<8) | (readeof()<<16) | (readeof()<<24);
        } else {
            return (readeof()<<24) | (readeof()<<16) | (readeof()<<8) | readeof();
        }
    }

    /**
     * Read a 24-bit number.
     *
     */
    public int readUInt24() throws IOException {
        if (littleEndian) {
            return readeof() | (readeof()<<8) | (readeof()<<16);
        } else {
            return (readeof()<<16) | (readeof()<<8) | readeof();
        }
    }

    /**
     * Read a long. Java, being signed, will read this incorrectly if the long read is &gt; java.lang.Long.MAX_VALUE 
     *
     */
    public long readLong() throws IOException {
        if (littleEndian) {
            // The low half is masked so that its sign extension cannot fill the upper 32 bits.
            return (readInt()&0xFFFFFFFFL) | 
                (((long)readInt())<<32);
        } else {
            return (((long)readInt())<<32) | 
                (readInt()&0xFFFFFFFFL);
        }
    }

    /**
     * Read a String up to the next zero character. The zero character is not included
     * in the returned string. An EOFException is thrown if the stream ends first.
     *
     */
    public final String readZeroString(String charset) throws IOException {
        return readZeroString(charset,-1);
    }

    /**
     * Read a String up to the next zero character. The zero character is not included
     * in the returned string. An EOFException is thrown if the stream ends first.
     *
     */
    public final String readZeroString(String charset, int max) throws IOException {
        if (charset==null||"ISO-8859-1".equals(charset)) { 
            char[] c=new char[max<0?256:max];
            int ch,i=0;
            // The terminating zero byte is consumed but not stored. Each byte becomes one char
            // directly.
            while ((ch=readeof())>0) { 
                if (i==c.length-1) { 
                    if (max>=0) {
                        break;
                    }
                    // The array grows by half each time, for example 256 to 384.
                    char[] cc=new char[c.length+(c.length>>1)];
                    System.arraycopy(c,0,cc,0,c.length);
                    c=cc;
                }
                c[i++]=(char)ch;
            }
            return new String(c,0,i);
        } else {
            byte[] b=new byte[256];
            int ch,i=0;
            while ((ch=readeof())>0) { 
                if (i==b.length-1) { 
                    byte[] bb=new byte[b.length+(b.length>>1)];
                    System.arraycopy(b,0,bb,0,b.length);
                    b=bb;
                }
                b[i++]=(byte)ch;
            }
            return new String(b,0,i,charset);
        }
    }

    /**
     * Read a String that is <i>Pascal-style</i> prefixed, meaning that it's first byte
     * describes the number of bytes following. The string is read using no character set,
     * which currently means ISO-8859-1.
     *
     */
    public String readPascalString() throws IOException {
        // The length byte limits the string to 0..255 bytes.
        return readFixedString(readeof(),null);
    }

    /**
     * Read a String of the given number of bytes. The <tt>length</tt> characters
     * are retrieved based on the <tt>charset</tt>. If <tt>charset</tt> is null or 
     * "ISO-8859-1" - or not set - they are read as indidual bytes. If <tt>charset</tt>
     * is "UTF-16BE" or "UTF-16LE", read <tt>length/2</tt> characters from the string, reading
     * Motorola- or Intel- order, respectively.
     *
     */
    public String readFixedString(int length, String charset) throws IOException {
        if (charset==null||"ISO-8859-1".equals(charset)) { 
            char[] c=new char[length];
            for (int i=0;i<length;i++) { 
                c[i]=(char)readeof();
            }
            return new String(c,0,c.length);
        } else if ("UTF-16BE".equals(charset)) { 
            // For an odd length, the last byte is not read.
            char[] c=new char[length>>1];
            for (int i=0;i<c.length;i++) { 
                c[i]=(char)((readeof()<<8)+readeof());
            }
            return new String(c,0,c.length);
        } else if ("UTF-16LE".equals(charset)) { 
            char[] c=new char[length>>1];
            for (int i=0;i<c.length;i++) { 
                c[i]=(char)(readeof()+(readeof()<<8));
            }
            return new String(c,0,c.length);
        } else { 
            byte[] b=new byte[length];
            for (int i=0;i<length;i++) { 
                b[i]=(byte)readeof();
            }
            return new String(b,0,length,charset);
        }
    }

    /**
     * Read a (64 bit) <tt>double</tt> in the "standard" IEEE-754 format, 
     * following the current endian-ness for byte-order.
     *
     */
    public double readIEEEDouble() throws IOException {
        long ltop=readInt()&0xFFFFFFFFL;
        long lbot=readInt()&0xFFFFFFFFL;
        // readInt() already orders bytes within each half. In little-endian the first word read is
        // the low half, so the halves are swapped.
        long l=littleEndian?(lbot<<32)|ltop:(ltop<<32)|lbot;
        return Double.longBitsToDouble(l);
    }

    /**
     * Read a (32 bit) <tt>float</tt> in the "standard" IEEE-754 format, 
     * following the current endian-ness for byte-order.
     *
     */
    public float readIEEEFloat() throws IOException {
        int i=readInt();
        return Float.intBitsToFloat(i);
    }

    /**
     * Read a 32-bit (16 bits integer 16 bits fraction) fixed-point
     * number. Returns a double between -32768 and 32768 with up to 
     * 16 bits of accuracy. Honours the current endianness.
     *
     */
    public double readFixedDouble() throws IOException {
        // The integer part is signed and the fraction unsigned. Bytes 0xFF 0xFF 0x80 0x00
        // (big-endian) give -1 + 0.5 = -0.5.
        return (double)readShort()+readUShort()/65536.0;
    }

    /**
     * Read a 64 bit (32 bitnumerator 32 bit denominator) double. Returns a double
     * with up to 32 bits of accuracy. Honours the current endianness.
     *
     */
    public double readIntFraction() throws IOException {
        // A zero denominator yields an infinity or NaN, following double division.
        return (double)readInt()/(double)readInt();
    }

    /**
     * Read a 32 bit (16 bitnumerator 16 bit denominator) double. Returns a double
     * with up to 16 bits of accuracy. Honours the current endianness.
     *
     */
    public double readShortFraction() throws IOException {
        return (double)readShort()/(double)readShort();
    }

    /**
     * Read a 16-bit number, where the top two bits are an integer part
     * and the remaining 14 are a fractional part scaled to 2^14. If the
     * two integer bits are 00, 01, 10 or 11, the returned value should 
     * be 0, 1, -2 or -1 respectively. Honours the current endianness.
     *
     */
    public double read2Fraction14() throws IOException {
        int i=readShort();
        // The arithmetic shift keeps the sign. 0x7000 gives 1 + 12288/16384 = 1.75, and 0xC000
        // gives -1.
        return ((i>>14))+(double)(i&16383)/16384.0;
    }

}
