package org.galteza.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * SemiSeekableInputStream wraps an InputStream to provide more
 * seeking functionality, by providing an in-memory buffer of the
 * most recent data read. This can be used to seek around the data
 * a limited distance.
 */
public class SemiSeekableInputStream extends SeekableInputStream
{

  /**
   * buffer is a ring of the most recent bytes taken from source. writeIndex is the next slot to
   * fill. bufferedCount is how many bytes behind position the read point sits, and those bytes are
   * replayed before source is read again.
   */
  private byte[] buffer;
  private final InputStream source;
  private long position;
  private int writeIndex;
  private int bufferedCount;
  private boolean closed;

  /**
   * Construct a SemiSeekableInputStream by wrapping the given InputStream 
   * with a default-sized buffer
   * 
   * @param stream the InputStream to wrap
   */
  public SemiSeekableInputStream(InputStream stream) {
    this(stream,1024);
  }

  /**
   * Construct a SemiSeekableInputStream by wrapping the given InputStream 
   * with a buffer of the given size
   * @param source the InputStream to wrap
   * @param bufsize the size of the buffer
   */
  public SemiSeekableInputStream(InputStream source, int bufsize) {
    if (bufsize<=0)
      throw new IllegalArgumentException("bufsize="+bufsize);
    this.source = source;
    this.buffer = new byte[bufsize];
  }

  /**
   * Return true if the underlying source InputStream is damaged, if it
   * can sense this. See {@link DamageSensing} for a description
   */
  public boolean isDamaged() {
    if (!(source instanceof DamageSensing))
      return false;
    if (!((DamageSensing)source).isDamaged())
      return false;
    return true;
  }

  /**
   * Return the next byte, from the buffer if the position has been moved back,
   * otherwise from the InputStream, or -1 if EOF is reached
   */
  public int read() throws IOException {
    if (closed)
      throw new IOException("Stream is closed");
    int b;
    if (bufferedCount>0) {
      // The replay point is bufferedCount slots behind writeIndex, wrapped around the ring.
      int p = writeIndex-bufferedCount;
      if (p<0) p += buffer.length;
      b = (buffer[p]) & 0xFF;
      bufferedCount--;
    } else {
      b = source.read();
      if (b<0) 
        return b;
      // Each byte from source is recorded so that a later backward seek can replay it.
      buffer[writeIndex++] = (byte) b;
      if (writeIndex == buffer.length)
        writeIndex = 0;
      position++;
    }
    return b;
  }

  /**
   * Bytes are read one at a time, so the skipped ones are recorded in the ring.
   */
  public long skip(long n) throws IOException {
    long count = 0;
    if (n<=0) {
      // do nothing
    } else {
      int b;
      do {
        b = read();
      } while (b>-1 && ++count<n);
    }
    return count;
  }

  /**
   * Read into a buffer
   * @return the number of bytes actually read, or -1 if the seek pointer was already at the end
   */
  public int read(byte[] b, int off, int len) throws IOException {
    if (closed)
      throw new IOException("Stream is closed");
    int nread = 0;
    while (len>0) {
      if (bufferedCount>0) {
        int p = writeIndex-bufferedCount;
        int l = bufferedCount;
        // For example, with a 1024-byte ring, writeIndex 10 and bufferedCount 30, p is -20. This
        // pass copies slots 1004..1023, and the next pass copies slots 0..9.
        if (p<0) { l = -p; p += buffer.length; } // wrapped: copy up to the end of the buffer
        if (len<l) 
          l = len;
        System.arraycopy(buffer,p,b,off,l);
        len -= l;
        nread += l;
        off += l;
        bufferedCount -= l;
      } else {
        // Once replay is exhausted, at most one source read is made, so fewer than len bytes may
        // be returned.
        if (len>0) {
          int n = source.read(b,off,len);
          if (n<0) 
            return (nread==0) ? -1 : nread;
          nread += n;
          off += n;
          position += n;
          // Only the last buffer.length bytes are kept. They fill the ring in order, so the next
          // write goes to slot 0.
          if (n>=buffer.length) { // just store the end
            System.arraycopy(b,off-buffer.length,buffer,0,buffer.length);
            writeIndex = 0;
          } else if (n<(buffer.length-writeIndex)) { // doesn't wrap
            System.arraycopy(b,off-n,buffer,writeIndex,n);
            writeIndex += n;
          } else {
            int n2 = buffer.length-writeIndex;
            System.arraycopy(b,off-n,buffer,writeIndex,n2);
            System.arraycopy(b,off-n+n2,buffer,0,n-n2);
            writeIndex = n-n2;
          }
        }
        return nread;
      }
    }
    return nread;
  }

  public long tell() {
    return position-bufferedCount;
  }

  public void seek(long pos) throws IOException {
    if (closed)
      throw new IOException("Stream is closed");
    if (pos<0)
      throw new IllegalArgumentException(Long.toString(pos));
    // npos is the distance from the current position. Anything up to bufferedCount, which includes
    // every backward seek, is served by moving the replay point. Going back more than
    // buffer.length bytes throws.
    long npos = pos-tell();
    if (npos<=bufferedCount) {
      if (bufferedCount-npos <=buffer.length) {
        bufferedCount -= npos;
        return;
      }
      else 
        throw new IOException("Seek of -"+(position-pos)+" outruns buffer "+buffer.length);
    } 

    long skipped;
    // For a forward seek, the replayed bytes are dropped first. The source is then skipped,
    // leaving the last buffer.length bytes to be read normally so that the ring holds them.
    npos -= bufferedCount;
    bufferedCount = 0;
    // A skip of 0 ends the loop, because no further progress can be assumed.
    while (npos>buffer.length && (skipped=source.skip(npos-buffer.length))!=0) {
      npos -= skipped;
      position += skipped;
    }

    if (npos>buffer.length)
      throw new EOFException("Unable to skip");
    
    if (npos>0) {
      int count;
      // Reading through read() records these bytes in the ring. EOF ends this loop without an
      // error.
      byte[] buf = new byte[(int)npos];
      while (npos>0 && (count=read(buf,0,((int)npos<buf.length) ? (int)npos : buf.length))>=0) 
        npos -= count;
    }
  }

  public void close() throws IOException {
    closed = true;
    source.close();
  }

  public int available() throws IOException {
    return source.available() + bufferedCount;
  }

}
