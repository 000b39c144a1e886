package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
*
* This class implements an <code>OutputStream</code> which provides additional methods useful
* for preparing data to be fed to a <code>SeekableInputStream</code>. 
* It is seekable and can be written either using the standard {@link #write(int) write} methods
* (which write starting at the current location), or by positioning the byte stream
* using {@link #seek} and then writing or overwriting as desired.
*
*/

public final class SeekableByteArrayOutputStream extends OutputStream {

    /**
     * Byte i of the stream lives at buffer[offset+i]. The fields keep 0 <= position <= count <=
     * capacity.
     */
    private byte[] buffer;
    private int count;       // Current size of written data
    private int offset;      // Index into buffer of #0
    private int capacity;    // Size of backing buffer
    private int position;    // Current position of write
    private boolean overwriteMode;
    private final boolean growable;
    private boolean closed;

    /**
    * Construct a new <code>SeekableByteArrayOutputStream</code> with an internal buffer which
    * will grow beyond its initial size as needed
    */
    public SeekableByteArrayOutputStream() {
	this(512);
    }

    /**
    * Construct a new <code>SeekableByteArrayOutputStream</code> with an internal buffer of the
    * specified size. The <code>size</code> is a current-size limit rather than a maximum-size limit.
    *
    * @param size The initial size of the buffer
    */
    public SeekableByteArrayOutputStream(int size) {
	if (size < 0)
	    throw new IllegalArgumentException("Negative initial size: " +size);
	this.buffer = new byte[size]; 
	this.offset = 0;
	this.capacity = size; 
	growable = true;
    }

    /**
    * Construct a new <code>SeekableByteArrayOutputStream</code> which uses the specified byte array
    * as its backing array. The underlying array cannot be enlarged. Data will only be written
    * at the offset specified in the array.
    *
    * @param buffer The backing array
    * @param offset The offset into the backing array
    * @param length the maximum number of bytes which will be written to the array
    */
    public SeekableByteArrayOutputStream(byte[] buffer, int offset, int length) {
	// The array is shared, not copied, and growable is false, so writing beyond length bytes
	// throws instead of reallocating.
	this.buffer = buffer;	
	this.offset = offset;
	this.capacity = length;
	this.growable = false;
    }

    /* Construct a new <code>SeekableByteArrayOutputStream</code> which uses the specified byte array
    * as its backing array.
    *
    * @param buffer The backing array
    */
    public SeekableByteArrayOutputStream(byte[] buffer) {
	this(buffer, 0, buffer.length);
    }


    /**
    * Set the current write position
    *
    * @param index the index at which further writes will take place, which must be
    * in the range <code>0 &lt;= index &lt;= size()</code>
    * @exception IllegalArgumentException if <code>index</code> is outside its range
    */
    public void seek(int index) {
	// index may equal count, the end of the data, where writes append in either mode.
	if (index<0 || index>count)
	    throw new IllegalArgumentException("Position "+index+" is outside range 0 to "+count);
	position = index;
    }

    /**
    * Return the current write position
    */
    public int tell() {
	return position;
    }

    /**
    * Put the stream in overwrite mode, where all writes  
    * will overwrite any existing data starting at the current location
    * unless the end of the buffer is reached. The buffer
    * length will only be increased if necessary.
    *
    * @see #setInsertMode
    */
    public void setOverwriteMode() {
	overwriteMode=true;
    }

    /**
    * Put the stream in insert mode, where all writes
    * will insert data at the current location, increasing
    * the length and shifting any existing data following
    * the location to the right. This is the default mode.
    *
    * @see #setOverwriteMode
    */
    public void setInsertMode() {
	overwriteMode=false;
    }

    /**
    * Set the current length of the stream. If this is greater
    * than the current length, more 0x00 bytes will be added
    *
    * @param length The new desired length. Must be non-negative
    * @exception IllegalArgumentException if <code>length</code> is negative
    */
    public void setLength(int length) {
	if (length<0)
	    throw new IllegalArgumentException("Length "+length+" is negative");
	// Growing zero-fills the new bytes. Shrinking only lowers count, so the old bytes stay in the
	// array but are no longer part of the stream.
	if (length>count) {
	    extend(length);
            for (int i=count;i<length;i++)
		buffer[offset+i] = (byte) 0x00;
	}
	// Both cases leave the write position at the new end.
	position=count=length;
    }

// Ensure that the array size is at least minCapacity big. 
// Has no effect if the array is already at least this big, otherwise expands internal buffer
    public final void extend(int minCapacity) throws ArrayIndexOutOfBoundsException {
	// Capacity at least doubles so repeated small writes stay cheap. For example, capacity 512
	// asked for 513 becomes 1024. A capacity of 0 doubles to 0, so the requested size is used
	// instead.
	if (minCapacity>capacity) {
	    if (!growable)
		throw new ArrayIndexOutOfBoundsException("End of buffer reached");
            if (minCapacity<(capacity<<1)) minCapacity=capacity<<1;
            byte[] newbuf = new byte[minCapacity];
            System.arraycopy(buffer,0,newbuf,0,count);
            buffer = newbuf;
            capacity=minCapacity;
	    // Only the byte[] constructor sets a nonzero offset, and that stream is not growable and
	    // threw above. So here offset was already 0, and copying from index 0 keeps every byte at
	    // the same index.
	    offset=0;
        }
    }

    /**
    * Write a single byte.
    *
    * @param b the byte to be written
    * @exception IllegalStateException If the stream has already been closed
    */
    public void write(int b) { 
	ensureNotClosed();
	// Overwrite mode replaces the byte in place and keeps count unchanged, except at the end,
	// where it appends like insert mode.
	if (!overwriteMode || position==count) {
	    // Room must exist before the tail is shifted right by one place.
	    extend(count+1);
	    if (position != count) {
		// Move along the end of the array if necessary to make room for extra byte
		System.arraycopy(buffer,offset+position,buffer,offset+position+1,count-position);
            }
	    count++;
	}
	buffer[offset+(position++)] = (byte) b; 
    }

    /**
    * Write eight bytes of data at the current position, the big-endian long
    * encoded by <code>l</code>. This is the same as <code>write((int)(l&gt;&gt;56)); write((int)l); ...</code>
    */ 
    public void writeLong(long l) {
	// write(int) keeps only the low 8 bits, so shifting alone picks each byte. Each byte follows
	// the current mode, so insert mode inserts all eight.
	write((int)(l>>56)); write((int)(l>>48)); write((int)(l>>40)); write((int)(l>>32));
	write((int)(l>>24)); write((int)(l>>16)); write((int)(l>>8)); write((int)(l>>0));
    }

    /*
    * Write four bytes of data at the current position, the big-endian int
    * encoded by <code>i</code>. This is the same as <code>write(i&gt;&gt;24); write(i&gt;&gt;16); ...</code>
    */ 
    public void writeInt(int i) {
	write(i>>24); write(i>>16); write(i>>8); write(i);
    } 

    /*
    * Write two bytes of data at the current position, the big-endian short
    * encoded by <code>s</code>. This is the same as <code>write(i&gt;&gt;8); write(i);</code>
    */ 
    public void writeShort(int s) {
	write(s>>8); write(s);
    }

    /**
    * Write <code>length</code> bytes from the byte array <code>src</code> at the current position
    *
    * @param src The source of the data to be written
    * @param srcoff the start offset in the data
    * @param length the number of bytes to write
    * @exception IndexOutOfBoundsException if <code>srcoff</code> and <code>length</code> don't lie inside <code>src</code>
    * @exception IllegalStateException If the stream has already been closed
    */
    public void write(byte[] src, int srcoff, int length) { 
	ensureNotClosed();
	// The srcoff+length<0 test catches int overflow. For example, srcoff 10 with length
	// Integer.MAX_VALUE wraps to a negative sum.
	if (srcoff<0 || srcoff>src.length || length<0 || srcoff+length>src.length || srcoff+length<0)
	    throw new IndexOutOfBoundsException("offset "+srcoff+" and length "+length+" outside range 0-"+src.length);
	if (length>0) {
	    // Example with count 10 and length 5 at position 8: overwrite mode replaces the 2 bytes up
	    // to the end and appends 3, giving 13. Insert mode gives 15.
	    int newcount = count+length - (overwriteMode?
		 length< count-position ? length : count-position // Length overwritten in place
		: 0);                                             // Insert mode overwrites nothing
	    if (newcount > capacity)
		extend(newcount);
	    // The tail must move before src is copied in, or the copy would land on bytes that still
	    // have to move. arraycopy handles the overlap.
	    if (!overwriteMode && position != count) {
		// Move along the end of the array if necessary
		System.arraycopy(buffer,offset+position,buffer,offset+position+length,count-position);
            }
	    System.arraycopy(src,srcoff,buffer,offset+position,length);
	    count = newcount;
	    position += length;
	}
    } 

    /**
    * Write the contents of the byte array at the current position.
    */
    public void write(byte[] src) {
	write(src,0,src.length);
    }

    /**
    * Write the data from <code>in</code> at the current position, until there
    * is no data remaining in <code>in</code>.
    *
    * @param in the InputStream to read data from
    */
    public void write(InputStream in) throws IOException {
	ensureNotClosed();
	byte[] buf = new byte[1024];
	// A read of 0 bytes simply loops again. Only -1 ends the copy. The chunk buffer is reused
	// because write copies each chunk at once.
	for (int i=in.read(buf); i>=0; i=in.read(buf))
	    write(buf,0,i);
    }

    /**
    * Write the contents of this array out to the specified OutputStream.
    * Regardless of any {@link #seek seeking} that's been done, this writes the
    * entire contents of this stream.
    *
    * @param out The outputstream to write to
    * @see #getUnderlyingByteArray
    */
    public void writeTo(OutputStream out) throws IOException {
	// Starts at offset, so a wrapped array's leading bytes are never written.
	out.write(buffer, offset, count);
    }

    /**
    * A fast alternative to {@link #writeTo(OutputStream)} when writing to
    * another <code>SeekableByteArrayOutputStream</code>.
    *
    * @param out The stream to write to
    */
    public void writeTo(SeekableByteArrayOutputStream out) {
	// This goes through out's own write, so out's mode and position decide where the bytes land.
	out.write(buffer, offset, count);
    }

    /**
    * Clear the buffer and reset the write position to the beginning.
    *
    * @see #seek
    */
    public void reset() {
	setLength(0);
    }

    /**
    * Return the underlying byte array which stores the contents of the OutputStream.
    * If the array holds anything besides the written data then this method will return a copy
    */
    public byte[] getUnderlyingByteArray() {
	// The live array is returned only when it holds exactly the data. Changes made to it then
	// change this stream. Otherwise a count-byte copy is returned.
	if (offset==0 && count==capacity) 
	    return buffer;

	byte[] data = new byte[count]; 
	System.arraycopy(buffer,offset,data,0,count);
	return data;
    }

    /**
    * Return the current size of the data written
    *
    * @see #getUnderlyingByteArray
    */
    public int size() { return count; }

    /**
    * Return the contents of the underlying stream in a String. This is the same
    * as <code>new String(getUnderlyingByteArray());
    *
    * @see #getUnderlyingByteArray
    */
    public String toString() { return new String(buffer,offset,count); }

    private final void ensureNotClosed() {
	if (closed)
	    throw new IllegalStateException("Stream has already been closed, cannot be written to");
    }

    /**
    * Return true if this stream has been closed.
    */
    public boolean isClosed() {
	return closed;
    }

    /**
    * Close this stream. After a stream is closed, no further data
    * may be written to it. Closing a stream
    * releases any excess buffer space back to the garbage collector.
    */
    public void close() {
	if (!closed) {
	    // Trims only when more than 10000 bytes are spare, and never for a wrapped array, which
	    // stays shared.
	    if (capacity-count>10000 && growable) {
		byte[] newbuf = new byte[count];
		System.arraycopy(buffer,0,newbuf,0,count);
		buffer = newbuf;
		offset = 0;
		capacity = count;
	    }
	    closed = true;
	}
    }


    /**
    * Return this stream as a ByteBuffer over the underlying array.
    */
    public ByteBuffer getAsByteBuffer() {
	return new ByteBuffer(buffer, offset, count);
    }

}
