/*
 * Serves a byte range of an in-memory array as a seekable BackedInputStream, built either from a
 * caller's array slice or by draining a whole InputStream into a new array. Sub-streams and byte
 * buffers share the same array, only shifting the offset. The position is relative to the offset
 * and stays within 0..length through reads, seek and writeTo.
 */
package org.galteza.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ByteArrayBackedInputStream extends BackedInputStream {
  private final byte[] data;
  private final int offset, length;
  private int position;

  ByteArrayBackedInputStream(byte[] data, int offset, int length) {
    this.data = data;
    this.offset = offset;
    this.length = length;
  }

  public BackedInputStream sever() throws IOException {
    // A stream that spans the entire array returns itself; a narrower slice defers to the
    // superclass.
    return offset==0 && length==data.length ? this : super.sever();
  }

  public boolean isFileBased() {
    return false;
  }

  public int hashCode() {
    // A constant hash keeps the hashCode contract with equals, which compares byte content rather
    // than identity.
    return 0;
  }
  public boolean equals(Object o) {
    if (o instanceof ByteArrayBackedInputStream) {
      ByteArrayBackedInputStream obj = (ByteArrayBackedInputStream)o;
      if (this.length != obj.length) {
        return false;
      }
      // The same array at the same offset and length holds identical bytes, so the byte loop is
      // skipped.
      if (this.data==obj.data && this.offset==obj.offset) {
        return true;
      }
      for (int ii=0;ii<length;ii++) {
        if (data[offset+ii] != obj.data[obj.offset+ii]) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  ByteArrayBackedInputStream(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int len;
    while (true) {
      len = in.read(buf,0,buf.length);
      if (len<0) {
        break;
      }
      out.write(buf,0,len);
    }
    this.data = out.toByteArray();
    this.offset = 0;
    this.length = data.length;
  }

  public BackedInputStream createSubStream(long offset,long length) {
    if (length==-1) {
      // A length of -1 means up to the end: with length() 100 and offset 30, length becomes 70.
      length = this.length()-offset;
    }
    if (offset+length > length() || offset<0 || length<0) {
      throw new IllegalArgumentException();
    }
    // Offsets are relative to this slice, so a sub-stream at 5 within a slice starting at 10
    // begins at array index 15.
    return new ByteArrayBackedInputStream(data,this.offset+(int)offset,(int)length);
  }

  public org.galteza.util.ByteBuffer getByteBuffer(long offset,long length) {
    if (length==-1) {
      length = this.length()-offset;
    }
    if (offset+length > length() || offset<0 || length<0) {
      throw new IllegalArgumentException();
    }
    return new org.galteza.util.ByteBuffer(data,this.offset+(int)offset,(int)length);
  }

  public void seek(long seek) throws IOException {
    // Seeking to exactly length is allowed and leaves the stream at its end, where read returns
    // -1.
    if (seek>length || seek<0) {
      throw new EOFException();
    }
    this.position = (int)seek;
  }

  public long length() {
    return this.length;
  }

  public long tell() {
    return this.position;
  }

  public int available() {
    return this.length-position;
  }

  public void close() { }

  public void writeTo(OutputStream out,int length) throws IOException {
    if (length<0) {
      // A negative length writes every remaining byte.
      length = this.length-position;
    }
    out.write(data,offset+position,length);
    this.position += length;
  }

  public int read() throws IOException {
    if (position==length) {
      return -1;
    } else {
      // Masking gives 0..255, so a stored 0xFF byte is never mistaken for the -1 end marker.
      return data[offset+position++] & 0xFF;
    }
  }

  public int read(byte[] buffer,int offset,int length) {
    if (position==this.length) {
      return -1;
    }
    // Requests beyond the remaining bytes are shortened to what is left.
    if (length > this.length-position) {
      length = this.length - position;
    }
    System.arraycopy(this.data,this.offset+position,buffer,offset,length);
    this.position += length;
    return length;
  }
}
