package org.galteza.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An <code>InputStream</code> that wraps another <code>InputStream</code>,
 * permitting it to have limited <code>mark()</code>-type behaviour.
 * <p>
 * Typical usage is to wrap a stream in an
 * <code>SemiSeekableInputStream</code> immediately after it is
 * opened with an <code>buffersize</code> set to the maximum amount the
 * stream might want to seek backwards, or to some larger figure if the
 * stream is of indeterminate size.  Provided the seek operation does
 * not back up more than <code>buffersize</code> bytes, the seek will
 * succeed, and the data will be read from an internal buffer.   
 */

public class SemiSeekableInputStream extends SeekableInputStream {

    /**
     * Circular record of the last bytes taken from the source. writeIndex is the next slot to
     * overwrite. bufferedCount is how many of the most recent recorded bytes are replayed before
     * the source is read again.
     */
    private byte[] buffer;
    private final InputStream source;
    /**
     * Bytes taken from the source so far. The logical read point is position minus bufferedCount.
     */
    private long position;
    private int writeIndex, bufferedCount;
    private boolean closed;
    
    /**
     * Creates a <code>SemiSeekableInputStream</code> to read from specified
     * <code>source</code>, with a buffer of size <code>1024</code>.
     */
    public SemiSeekableInputStream(InputStream source) {
        this(source,1024);
    }
    
    /**
     * Creates a <code>SemiSeekableInputStream</code> to read from specified
     * <code>source</code>, with a buffer of size <code>max</code> (which must
     * be greater than 0)
     */
    public SemiSeekableInputStream(InputStream source, int max) {
        super();
        if (max <= 0)
            throw new IllegalArgumentException("bufsize=" + max);
        this.source = source;
        buffer = new byte[max];
    }

    /**
     * Read the next byte from the stream, returning its 8-bit value, or
     * -1 if the end of the stream has been reached.
     */
    public int read() throws IOException {
        if (closed)
            throw new IOException("Stream is closed");
        int i;
        if (bufferedCount > 0) {
            // Replay starts bufferedCount slots behind writeIndex and wraps. With a 1024-byte
            // buffer, writeIndex 10 and bufferedCount 20 give slot 1014.
            i = writeIndex - bufferedCount;
            if (i < 0)
                i += buffer.length;
            i = buffer[i]&0xFF;
            bufferedCount--;
        } else {
            i = source.read();
            if (i < 0)
                return i;
            buffer[writeIndex++] = (byte)i;
            if (writeIndex == buffer.length)
                writeIndex = 0;
            position++;
        }
        return i;
    }

    public long skip(long bytes) throws IOException {
        long skipped = 0;
        if (bufferedCount > 0) {
            skipped = Math.min(bytes, bufferedCount);
            bufferedCount -= skipped;
            bytes -= skipped;
        }
        if (bytes > 0) {
            byte[] trash = new byte[(int)Math.min(bytes, buffer.length)];
            while (bytes > 0) {
                int i = read(trash, 0, (int)Math.min(bytes, trash.length));
                if (i < 0)
                    break;
                skipped += i;
                bytes -= i;
            }
        }
        return skipped;
    }
    
    /**
     * Read bytes from the stream into the specified byte array buffer.
     * The <code>off</code> and <code>len</code> parameters identify the
     * number of bytes that can be stored in <code>buffer</code> read from
     * the stream. Returns the number of bytes read from the stream, less than 
     * or equal to <code>len</code>, or -1 if the end of the stream has 
     * been reached.
     */
    public int read(byte[] buffer, int off, int len) throws IOException {
        if (closed)
            throw new IOException("Stream is closed");
        int sum = 0;
        if (len <= 0)
            return 0;
    
        while (true) {
            int cnt;
            if (bufferedCount > 0 && len > 0) {
                int r = writeIndex - bufferedCount;
                if (r < 0) {
                    // When the replay span wraps, only the slots up to the buffer end are copied
                    // now. The next pass continues from slot 0.
                    cnt = -r;
                    r += this.buffer.length;
                } else {
                    cnt = bufferedCount;
                }
                cnt = (len < cnt) ? len : cnt;
                System.arraycopy(this.buffer, r, buffer, off, cnt);
                off += cnt;
                sum += cnt;
                len -= cnt;
                bufferedCount -= cnt;
            } else if (len > 0) {
                cnt = source.read(buffer,off,len);
                if (cnt < 0) {
                    if (sum != 0)
                        return sum;
                    else
                        return -1;
                }
                sum += cnt;
                position += cnt;
                // A read larger than the buffer keeps only its last buffer.length bytes, which
                // then fill the buffer in order from slot 0.
                if (cnt >= this.buffer.length) {
                    System.arraycopy(buffer,(off+cnt)-this.buffer.length,this.buffer,0,this.buffer.length);
                    writeIndex = 0;
                } else if (cnt < this.buffer.length - writeIndex) {
                    System.arraycopy(buffer, off, this.buffer, writeIndex, cnt);
                    writeIndex += cnt;
                } else {
                    // Split copy. When cnt exactly reaches the buffer end, the second copy is
                    // empty and writeIndex wraps to 0.
                    int cnt2 = this.buffer.length - writeIndex;
                    System.arraycopy(buffer, off, this.buffer, writeIndex, cnt2);
                    System.arraycopy(buffer, off+cnt2, this.buffer, 0, cnt - cnt2);
                    writeIndex = cnt - cnt2;
                }
                return sum;
            } else {
                break;
            }
        }
        
        return sum;
    }

    /**
     * Returns the current {@link #seek(long) position} of the stream, in bytes.
     */
    public long tell() {
        return position - bufferedCount;
    }
    
    /**
     * Seek to the specified absolute file position. If <code>pos</code>
     * represents a position behind the current read-point by at most
     * the buffer size, the operation will succeed, and future
     * reads will read byte <code>pos</code> data. If <code>pos</code>
     * is beyond the end of the stream, the seek may read up to the end
     * of the stream without reaching it.
     */
    public void seek(long pos) throws IOException {
        if (closed)
            throw new IOException("Stream is closed");
        if (pos < 0)
            throw new IllegalArgumentException(Long.toString(pos));
        long need = pos - tell();
        // A negative need is a backward seek and grows bufferedCount. At position 5000, seek(4500)
        // replays 500 bytes, but with a 1024-byte buffer seek(3900) needs 1100 and fails.
        if (need <= bufferedCount) {
            if (bufferedCount - need > buffer.length)
                throw new IOException("Seek of -" + (position - pos) + " outruns buffer " + buffer.length);
            bufferedCount -= need;
        } else {
            need -= bufferedCount;
            bufferedCount = 0;
            // Skip only to buffer.length bytes short of the target, so the final stretch is read
            // normally and recorded. The bytes before pos then stay available to a later backward
            // seek.
            while (need > buffer.length) {
                long tmp = source.skip(need - buffer.length);
                if (tmp == 0)
                    break;
                else {
                    need -= tmp;
                    position += tmp;
                }
            }
            if (need > buffer.length)
                throw new EOFException("Unable to skip");
            if (need > 0) {
                byte[] trash = new byte[(int)need];
                while (need > 0) {
                    int l = ((int)need < trash.length) ? (int)need : trash.length;
                    int i = read(trash, 0, l);
                    // End of input stops the seek short of pos without an error.
                    if (i < 0)
                        break;
                    need -= i;
                }
            }
        }
    }

    /**
     * Close the input.
     */
    public void close() throws IOException {
        closed = true;
        source.close();
    }
    
    /**
     * Returns the number of bytes that can be read from this input stream without blocking.
     */
    public int available() throws IOException {
        return source.available() + bufferedCount;
    }
}
