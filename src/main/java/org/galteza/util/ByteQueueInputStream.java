package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Queue held in a circular buffer. readPos is the head, count is the number of queued bytes, and
 * the tail is (readPos+count) modulo capacity. Subclasses add bytes with push() from fillQueue().
 */
public abstract class ByteQueueInputStream extends InputStream implements ResettableFilterInputStream {

    protected InputStream in;
    private byte[] buffer;
    private int readPos;
    private int count;

    public ByteQueueInputStream(InputStream in) {
        this(in, 512);
    }
    
    public ByteQueueInputStream(InputStream in, int initialsize) {
        this.in = in;
        buffer = new byte[initialsize];
    }

	// Protected methods for use by subclasses

    // Add data to end of queue
	
	protected final void push(byte[] data) {
		push(data, 0, data.length);
	}

	protected final void push(byte[] data, int off, int len) {
		if (len+count > buffer.length) {	// not enough capacity, grow the buffer
			grow(len);
		}
		// The tail wraps past the end of the array. For example, with capacity 8, readPos 6 and
		// count 1, the next byte goes to slot 7.
		int pos = (readPos+count) % buffer.length;
		// Copy in two parts: first up to the array end, then the rest from index 0. With pos 7 and
		// len 3, one byte lands at 7 and two at 0.
		int firstPart = len < (buffer.length-pos) ? len : buffer.length-pos;
		System.arraycopy(data, off, buffer, pos, firstPart);
		System.arraycopy(data, off+firstPart, buffer, 0, len-firstPart);
		count += len;
	}

	protected final void push(byte data) {
		if (count==buffer.length) {			// full, grow it.
			grow(1);
		}
		buffer[(readPos+count) % buffer.length] = data;
		count++;
	}

    // Grow the buffer by enough to store an extra length size, plus up to 50%
    // growth (Used by push, above)

	private void grow(int length) {
		// Grow by at least half the current capacity. With 512 slots, count 500 and len 20, 520 is
		// under 768, so capacity becomes 768.
		if (length+count < buffer.length+(buffer.length>>1)) {
			length = buffer.length>>1;
		}
		byte[] newqueue = new byte[buffer.length+length];
		
		// Unwrap the queue so the head sits at index 0 of the new array, which is why readPos is
		// reset.
		System.arraycopy(buffer, readPos, newqueue, 0, buffer.length-readPos);
		System.arraycopy(buffer, 0, newqueue, buffer.length-readPos, readPos);
		
		buffer = newqueue;
		readPos = 0;
	}

    // InputStream methods

	public final int read() throws IOException {
	    if (count == 0) {
	        // The queue is empty, so the head is moved back to 0 before refilling.
	        readPos = 0;
            fillQueue(buffer.length);
        }
	    // fillQueue() may add nothing at end of input. An empty queue after filling means end of
	    // stream.
	    if (count == 0) {
	        return -1;
	    }
		int b = buffer[readPos] & 0xFF;
		readPos = (readPos+1) % buffer.length;
		count--;
		return b;
	}

	public final int read(byte[] b, int off, int len) throws IOException {
	    if (count == 0) {
            readPos = 0;
            fillQueue(buffer.length);
        }
	    if (count == 0) {
	        return -1;
	    }
	    int ret = len < count ? len : count;
        System.arraycopy(buffer, readPos, b, off, ret);
        readPos = (readPos + ret) % buffer.length;
        count -= ret;
		return ret;
	}

    // Abstract methods - implemented by subclass

    /**
     * Add <var>need</var> bytes to this queue by calling push().  Typically
     * the stream will need to read data from the underlying input stream and
     * translate it in some way.
     * @param need the amount of data actually needed. This is a signal, but may
     * be ignored or even surpassed
     */
    protected abstract void fillQueue(int need) throws IOException;

	/**
	 * Drops all queued bytes and zeroes the buffer, keeping its current capacity.
	 */
	public void reset(InputStream in) {
        this.in = in;
        this.count = 0;
        this.readPos = 0;
        for (int i=0; i<buffer.length; i++) {
            buffer[i] = 0;
        }
	}
}
