package org.galteza.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SeekableInputStream is an abstract superclass for a class derived from InputStream
 * which allows seeking anywhere in the content, and tells you how far along you are.
 */
public abstract class SeekableInputStream extends InputStream implements DamageSensing
{ 
  /**
   * Defaults to false, so multi-byte values are read big endian until setBigEndian(false) is
   * called.
   */
  private boolean littleEndian;

  /**
   * Return the next byte in the stream
   */
  abstract public int read() throws IOException;

  /**
   * Close the stream and free any resources associated with it.
   */
  abstract public void close() throws IOException;

  /**
   * Return the number of bytes available to read without blocking
   */
  abstract public int available() throws IOException;

  /**
   * Return the current position in the stream (similar to ftell())
   */
  abstract public long tell();

  /**
   * Seek to the specified location in the stream
   */
  abstract public void seek(long position) throws IOException;

  /**
   * Skip n bytes in the stream.
   * @return actual number of bytes skipped
   */
  public long skip(long n) throws IOException {
    // Reads one byte at a time, so this works for any subclass. It stops early at EOF and returns
    // the count actually skipped, which may be less than n.
    long r = n;
    while (n>0 && read()>=0) 
      n--;
    return r-n;
  }

  /**
   * Holds a single position, and the mark limit is ignored. reset() can only return here if the
   * subclass's seek can still reach it.
   */
  private long mark;

  /**
   * Return true, as marking is always supported
   */
  public boolean markSupported() {
    return true;
  }
    
  /**
   * Mark the current location in the stream for a future call to {@link #reset()}
   */
  public void mark(int limit) {
    mark = tell();
  }

  /**
   * Reset the current position in the stream to the position most recently marked by
   * {@link #mark(int)}
   */
  public void reset() throws IOException {
    seek(mark);
  }

  /**
   * Read into a buffer
   *
   * @param b the buffer to read into
   * @return the number of bytes read
   */
  public int read(byte[] b) throws IOException {
    return read(b,0,b.length);
  } 

  /**
   * Search forward (or backward if <code>limit</code> is negative) until the byte 
   * sequence defined by <code>pattern</code> is matched. If a match
   * is found, returns true and the current position is the start of the 
   * matching sequence. If a match is not found the result is undefined and the
   * caller should re-seek if required.
   * 
   * @param pattern the pattern to search for; an empty pattern always matches
   * @param limit the maximum amount to search - negative to search backward
   * @return true if the pattern was matched by the end of the search
   */
  public boolean search(byte[] pattern) throws IOException {
    return search(pattern,Long.MAX_VALUE);
  }
  /**
   * Each attempt re-seeks to start+offset and compares from there. The offset moves one byte per
   * attempt, forward or backward by the sign of limit. With limit 3 the offsets tried are 0, 1 and
   * 2; with limit -3 they are 0, -1 and -2. A backward search also stops before the offset would
   * go below position 0.
   */
  public boolean search(byte[] pattern, long limit) throws IOException {
    if (pattern.length==0)
      return true;
    long offset = 0;
    long start = tell();
    while (true) {
      seek(start+offset);
      int p = 0;
      int b = 0;
      // The mask maps pattern bytes to 0..255 so they can equal read(). A byte of -1 becomes 255,
      // never the EOF value.
      while (p<pattern.length && (b=read()) == (pattern[p]&0xFF)) {
        p++;
      }
      // Hitting EOF during any attempt ends the whole search.
      if (b==-1) { // end of data
        return false;
      }
      if (p==pattern.length) { // pattern found
        // After a full match the stream is p bytes past the start of the match.
        seek(tell()-p); // go back to the start of it
        return true;
      }
      offset += (limit<0) ? -1 : 1;
      if (offset==limit || start+offset<0)
        break;
    }
    return false;
  }

  /**
   * Return true if the next bytes in this InputStream match the contents of
   * <code>bytes</code> exactly. Will never return true past the end of the
   * InputStream. The current position is left unchanged.
   * 
   * @param bytes the byte array to test
   */
  public boolean matches(byte[] bytes) throws IOException {
    boolean match = true;
    // This local copy shadows the field, so an earlier mark() is kept. An empty array matches. EOF
    // returns -1, which never equals a masked byte, so a match past the end is impossible.
    long mark = tell();
    for (int i=0;match && i<bytes.length;i++)
      match = (read()==(bytes[i]&0xFF));
    seek(mark);
    return match;
  }

  /**
   * UnRead one character. The current position is set back this byte,
   * which can be read again. In a stream which is occasionally read
   * sequentially, it might be easier to do <code>is.unread()</code>
   * after a call to read() when you find you needed that byte, rather
   * than <code>is.seek(is.tell()-1)</code>.
   */
  public void unread() throws IOException {
    seek(tell()-1);
  }

  /**
   * Writes all bytes from the current position to the end of the stream
   * out to the given OutputStream. Will advance the current position to the end
   */
  public void writeTo(OutputStream out) throws IOException {
    writeTo(out,-1);
  }

  /**
   * Writes the given number of bytes out to the given OutputStream starting 
   * at the current position. Will advance the current position by the number of bytes
   * to write. If <code>nbytes</code> is negative, all bytes from the current 
   * seek pointer to the end of the stream are written
   * 
   * @param out the OutputStream to write the bytes to
   * @param nbytes the number of bytes to write
   */
  public void writeTo(OutputStream out, long nbytes) throws IOException {
    // A negative count means "until EOF", and Long.MAX_VALUE stands for it.
    if (nbytes<0) {
      nbytes = Long.MAX_VALUE;
    }
    byte[] buffer = new byte[8192];
    while (nbytes>0) {
      int sz = nbytes>buffer.length ? buffer.length : (int)nbytes;
      int n = read(buffer,0,sz);
      if (n<0)
        break;
      out.write(buffer,0,n);
      nbytes -= n;
    }
  }


  /**
   * Read the next byte in the stream, throwing {@link EOFException} if 
   * EOF is reached.
   */
  public final int readeof() throws IOException {
    int k = read();
    if (k<0) 
      throw new java.io.EOFException();
    return k;
  }

  /**
   * Read bytes into <code>b</code> until it is full or EOF is reached.
   *
   * @param b the buffer to read into
   */
  public void readFully(byte[] b) throws IOException {
    readFully(b,0,b.length);
  } 

  /**
   * Read bytes into <code>b</code>, starting at offset
   * <code>off</code>, until <code>len</code> bytes are read.
   * Throws {@link EOFException} if EOF is reached first or <code>len</code> is negative.
   *
   * @param b the buffer to read into
   * @param off the offset to read into
   * @param len the number of characters to read
   */
  public void readFully(byte[] b, int off, int len) throws IOException {
    int p;
    // At EOF the bytes read so far stay in b, but the call still fails.
    while (len>0 && (p=read(b,off,len))>=0) {
      off += p;
      len -= p;
    }
    if (len!=0)
      throw new java.io.EOFException();
  }

  /**
   * Set how multi-byte values are read from this stream - if the stream is
   * set to big endian (the default) the most significant byte is first, otherwise
   * the <b>least</b> significant byte is first.
   */
  public final void setBigEndian(boolean b) {
    littleEndian = !b;
  }
  

  /**
   * Read an unsigned 16 bit integer from the stream, in big- or little- endian
   * format depending on how {@link #setBigEndian} has been set. This will read
   * exactly 2 bytes from the stream
   */
  public final int readUShort() throws IOException {
    // Java evaluates the operands left to right, so the first readeof() is the first byte in the
    // stream. For bytes 0x12 0x34, big endian gives 0x1234 (4660) and little endian gives 0x3412.
    if (littleEndian)
      return readeof()   | (readeof()<<8);
    else
      return readeof()<<8 | readeof();
  }

  /**
   * Read a signed 16 bit integer from the stream, in big- or little- endian
   * format depending on how {@link #setBigEndian} has been set. This will read
   * exactly 2 bytes from the stream
   */
  public final int readShort() throws IOException {
    // The short cast sign-extends. For example, bytes 0xFF 0xFE read big endian give -2.
    if (littleEndian)
      return (short) (readeof()   | (readeof()<<8));
    else
      return (short) (readeof()<<8 | readeof());
  }

  /**
   * Read a signed 32 bit integer from the stream, in big- or little- endian
   * format depending on how {@link #setBigEndian} has been set. This will read
   * exactly 4 bytes from the stream
   */
  public final int readInt() throws IOException {
    // The byte shifted by 24 lands in the sign bit, so the int result is signed without a cast.
    if (littleEndian) 
      return readeof()    | (readeof()<<8) | (readeof()<<16) | (readeof()<<24);
    else
      return (readeof()<<24) | (readeof()<<16) | (readeof()<<8)  | readeof();
  }

  /**
   * Read a signed 64 bit integer from the stream in big- or little- endian
   * format depending on how {@link #setBigEndian} has been set. This will read
   * exactly 8 bytes from the stream
   */
  public final long readLong() throws IOException {
    // The low word is masked so that its sign extension cannot set the upper 32 bits. In little
    // endian order the low word comes first.
    if (littleEndian)
      return (readInt() & 0xFFFFFFFFL) | (((long)readInt())<<32); 
    else
      return (((long)readInt())<<32) | (readInt() & 0xFFFFFFFFL);
  }

  /**
   * Read a zero-terminated string from the stream in the given encoding and return it.
   * The terminating zero byte is consumed but not included in the result. An
   * {@link EOFException} is thrown if EOF is reached before the terminating zero.
   *
   * @param encoding the character encoding to use
   * @return the string, without the trailing zero
   */
  public final String readZeroString(String encoding) throws IOException {
    // ISO-8859-1 bytes map directly to chars 0..255, so no decoder is needed. The first zero byte
    // ends the string, and EOF before it throws.
    if (encoding==null || "ISO-8859-1".equals(encoding)) { // 8 bit chars
      char[] buf = new char[256];
      int p = 0;
      int b;
      while ((b=readeof())>0) {
        // The buffer grows by half when one slot is left, for example from 256 to 384.
        if (p==buf.length-1) {
          char[] nbuf = new char[buf.length+(buf.length>>1)];
          System.arraycopy(buf,0,nbuf,0,buf.length);
          buf = nbuf;
        }
        buf[p++] = (char) b;
      }
      return new String(buf,0,p);
    } else {
      // Other encodings gather raw bytes and decode them at the end. The first zero byte still
      // ends the string, whatever the encoding.
      byte[] buf = new byte[256];
      int bc = 0;
      int b;
      while ((b=readeof())>0) {
        if (bc==buf.length-1) {
          byte[] nbuf = new byte[buf.length+(buf.length>>1)];
          System.arraycopy(buf,0,nbuf,0,buf.length);
          buf = nbuf;
        }
        buf[bc++] = (byte) b;
      }
      return new String(buf,0,bc,encoding);
    }
  }

  /**
   * Read a pascal string from this stream: a single length byte followed by
   * that many 8 bit characters.
   *
   * @return the string
   */
  public String readPascalString() throws IOException {
    // The length byte ranges from 0 to 255.
    int len = readeof();
    return readFixedString(len,null);
  }

  /**
   * Read a fixed-length string from this stream in the given encoding.
   * This method reads exactly <code>len</code> bytes from the stream if available, 
   * or throws an EOFException otherwise. The read data is interpreted 
   * with the given <code>encoding</code>.
   *
   *
   * @param len the number of bytes to read.
   * @param encoding the character encoding to use
   * @return the string
   */
  public String readFixedString(int len, String encoding) throws IOException {
    if (encoding==null || "ISO-8859-1".equals(encoding)) { // 8 bit chars
      char[] buf = new char[len];
      for (int i=0;i<len;i++) 
        buf[i] = (char) readeof();
      return new String(buf,0,len);
    } else if ("UTF-16BE".equals(encoding)) {
      // len counts bytes, and each char takes two of them.
      char[] buf = new char[len>>1];
      for (int i=0;i<buf.length;i++) 
        buf[i] = (char) ((readeof()<<8) + readeof());
      return new String(buf,0,buf.length);
    } else if ("UTF-16LE".equals(encoding)) {
      char[] buf = new char[len>>1];
      for (int i=0;i<buf.length;i++) 
        buf[i] = (char) (readeof() + (readeof()<<8));
      return new String(buf,0,buf.length);
    } else {
      byte[] buf = new byte[len];
      for (int i=0;i<len;i++) 
        buf[i] = (byte) readeof();
      return new String(buf,0,len,encoding);
    }
  }


  /**
   * Return a double encoded as a big-endian 64 bit IEEE double
   */
  public double readIEEEDouble() throws IOException {
    // Always big endian, ignoring setBigEndian.
    int d1 = (readeof()<<24) | (readeof()<<16) | (readeof()<<8) | readeof();
    int d2 = (readeof()<<24) | (readeof()<<16) | (readeof()<<8) | readeof();
    return Double.longBitsToDouble(((long)d1<<32) | (d2&0xFFFFFFFFl));
  }

  /**
   * Return a float encoded as a big-endian 32 bit IEEE float
   */
  public float readIEEEFloat() throws IOException {
    int d = (readeof()<<24) | (readeof()<<16) | (readeof()<<8) | readeof();
    return Float.intBitsToFloat(d);
  }

  /**
   * Return a double encoded as a 32 bit 16.16 fixed point number
   */
  public double readFixedDouble() throws IOException {
    // The integer half is signed and the fraction half is unsigned. Big endian bytes FF FF 80 00
    // give -1 + 0.5 = -0.5.
    return readShort() + (readUShort()/65536.0);
  }


  /**
   * Return the next bytes from the stream, encoded as a 2 word fraction, that is as
   * Int/Int.
   * @return the fraction as a Java double
   */
  public double readIntFraction() throws IOException {
    int d1 = readInt();
    int d2 = readInt();
    // A zero divisor gives Infinity or NaN, not an exception.
    return d1 / (double)d2;
  }

  /**
   * Return the next bytes from the stream, encoded as a 2 word fraction, that is as
   * Short/Short.
   * @return the fraction as a Java double
   */
  public double readShortFraction() throws IOException {
    int d1 = readShort();
    int d2 = readShort();
    return d1 / (double)d2;
  }

  /**
   * Return the next 2 bytes from the stream, encoded as a 2.14 fraction. 
   * @return the fraction as a Java double
   */
  public double read2Fraction14() throws IOException {
    int d = readShort();
    // The arithmetic shift gives the signed integer part, from -2 to 1, and the low 14 bits are
    // the fraction. 0x7000 gives 1 + 0x3000/16384 = 1.75, and 0xC000 gives -1.0.
    return (d>>14) + (d&0x3FFF)/16384.0;
  }

}
