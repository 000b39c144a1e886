package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

/**
* <p>An <code>InputStream</code> implemented over another
* <code>InputStream</code> which adds the ability to seek back at least
* a certain number of bytes, ie to any parts of the stream which are
* still held in the internal buffer.
* <p>Seeking forwards is unlimited, but if the seek position precedes the 
* start of the internal cache, an {@link java.io.IOException} is thrown
* and the position is left unchanged.
*/

public class SemiSeekableInputStream extends SeekableInputStream {
    private byte[] buffer;
    private final InputStream source;
    /**
     * buffer is a ring of the last bytes taken from source, and writeIndex is its next free slot.
     * buffered counts bytes already taken but stepped back over by seek. tell() is
     * totalRead-buffered.
     */
    private int totalRead, writeIndex, buffered;
    private boolean closed;

    /**
    * Construct a new <code>SemiSeekableInputStream</code> from an existing <code>InputStream</code>
    * with a buffer 1024 bytes large
    *
    * @param source the source <code>InputStream</code>
    */
    public SemiSeekableInputStream(InputStream source) {
	this(source, 1024);
    }

    /**
    * Construct a new <code>SemiSeekableInputStream</code> from an existing <code>InputStream</code>
    *
    * @param source the source <code>InputStream</code>
    * @param bufsize the size of the buffer. This determines how far back it is possible to seek without breaking the stream
    * @exception IllegalArgumentException if <code>bufsize</code> is &lt;= zero
    */
    public SemiSeekableInputStream(InputStream source, int bufsize) {
	if (bufsize<=0)
	    throw new IllegalArgumentException("bufsize="+bufsize);
	this.source = source;
	this.buffer = new byte[bufsize];
    }
	
    public int read() throws IOException {
	if (closed)
	    throw new IOException("Stream is closed");
	int c;
	if (buffered>0) {
	    // The next byte to replay lies buffered slots behind writeIndex, wrapping past 0.
	    int idx = writeIndex-buffered;
	    if (idx<0)
		idx += buffer.length;
	    c = buffer[idx] & 0xff;
	    buffered--;
	}
	else {
	    c = source.read();  
	    if (c >= 0) {
		buffer[writeIndex++] = (byte)c;
		if (writeIndex == buffer.length)
		    writeIndex = 0;
		totalRead++;
	    }
	}
	return c;
    }

    public int read(byte[] b,int off,int len) throws IOException {
	if (closed)
	    throw new IOException("Stream is closed");
	int tot = 0;
	if (len>0) {
	    while (buffered > 0 && len > 0) { // Read from the buffer
		int idx = writeIndex-buffered;
		int len2;
		// Wrapped data is copied in two passes. For example, with size 1024, writeIndex 10 and
		// buffered 30, it copies 20 bytes from 1004, then 10 from 0.
		if (idx<0) {
		    len2 = -idx;
		    idx += buffer.length;
		} else {
		    len2 = buffered;
		}
		if (len<len2)
		    len2=len;
		System.arraycopy(buffer,idx,b,off,len2);
		tot += len2;
		off += len2;
		len -= len2;
		buffered -= len2;
	    }
	    if (len>0) { // Read from the stream
		int r = source.read(b,off,len);
		if (r<0) {
		    // -1 is returned only if the ring supplied nothing. Otherwise the partial count is
		    // returned.
		    if (tot == 0)
			tot = -1;
		}
		else {
		    tot += r;
		    totalRead += r;
		    // Only the last buffer.length bytes can ever be sought back to.
		    if (r>=buffer.length) { // Will overwrite entire buffer
			System.arraycopy(b,off+r-buffer.length,buffer,0,buffer.length);
			writeIndex=0;
		    }
		    else if (r<buffer.length-writeIndex) { // Ah, easy
			System.arraycopy(b,off,buffer,writeIndex,r);
			writeIndex+=r;
		    }
		    else { // Around the corner
			int len2 = buffer.length-writeIndex;
			System.arraycopy(b,off,buffer,writeIndex,len2);
			System.arraycopy(b,off+len2,buffer,0,r-len2);
			writeIndex = r-len2;
		    }
		}
	    }
	}
	return tot;
    }

    public int tell() {
	return totalRead-buffered;
    }

    public void seek(int newpos) throws IOException {
	if (closed)
	    throw new IOException("Stream is closed");
	if (newpos<0)
	    throw new IllegalArgumentException(Long.toString(newpos));
	int dif = newpos-tell();
	// This covers backward seeks and forward seeks within replayable bytes. A seek too far back
	// throws and leaves the stream where it was.
	if (dif<=buffered) {
	    if (buffered-dif>buffer.length)
		throw new IOException("Seek of -"+(totalRead-newpos)+" outruns buffer "+buffer.length);
	    buffered-=dif;
	}
	else {
	    dif -= buffered;
	    buffered = 0;
	    // Everything but the final buffer.length bytes is skipped, so those bytes pass through
	    // read() and stay available for later backward seeks.
	    if (dif > buffer.length) { // Skip over stuff we'll never care about 
		long n;
		while (dif > buffer.length && (n = source.skip(dif-buffer.length)) > 0) {
		    totalRead += n;
		    dif -= n;
		}
	    }
	    if (dif>0) { // Read into the buffer
		int tot=0;
		byte[] tmp = new byte[dif<buffer.length?dif:buffer.length];
		int r;
		while (dif>0 && (r=read(tmp,0,dif<tmp.length?dif:tmp.length))>=0)
		    dif-=r;
	    }
	}
    }

    public void close() throws IOException {
	closed=true;
	source.close();
    }

    public int available() throws IOException {
	return source.available()+buffered;
    }
}
