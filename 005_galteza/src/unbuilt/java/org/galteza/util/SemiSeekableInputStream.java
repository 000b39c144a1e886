package org.galteza.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides the "semi-seekable" functionality for SeekableInputStream,
 * by preserving the last (n) bytes of the InputStream it's reading from.
 * Any call to seek() backwards by a distance &lt; n characters will work,
 * will will throw an IOException if the distance exceeds n.
 * Attempts to seek forwards to positions beyond which have been physically
 * read will not work, but <tt>skip(n)</tt> is used to advance the stream -
 * and so actual IO is only required if a location beyond the end of stream,
 * or before the end of the buffer are read.
 * <p>
 * Only supports byte-values of less than 256
 * <p>
 * This class is not thread safe
 *</p>
 *
 */
public class SemiSeekableInputStream extends SeekableInputStream
{
    private final InputStream in;
    private byte[] buffer;
    private long tail, head;
    private long pos;
    private long mask;

    /**
     * Create a new SemiSeekableInputStream backed by the supplied InputStream, with
     * a requested buffer length of 8192.
     */
    public SemiSeekableInputStream(InputStream in) {
        this(in,8192);
    }

    /**
     * Create a new SemiSeekableInputStream backed by the supplied InputStream, with
     * a buffer sized to twice the next power-of-2 (at least 512) of the requested length
     */
    public SemiSeekableInputStream(InputStream in, int bufferLength) {
        // The size is rounded up to a power of two (at least 512) and then doubled. For example
        // 8192 gives 16384 with mask 16383, and 1000 gives 2048.
        int bufbits=512;
        while (bufbits<bufferLength) { 
            bufbits<<=1;
        }
        bufbits<<=1;
        mask=bufbits-1;
        this.in=in;
        this.buffer=new byte[bufbits];
    }

    /**
     * Returns true if the underlying InputStream implements DamageSensing and
     * reports itself as damaged, else false.
     */
    public boolean isDamaged() {
        return (in instanceof DamageSensing && ((DamageSensing)in).isDamaged());
    }

    public String toString() {
        return "{\"type\":\"semiseek\",\"head\":"+head+",\"tail\":"+tail+",\"pos\":"+pos+",\"in\":"+in+"}";
    }

    /**
     * Fill the input buffer from the InputStream, returning true if the InputStream
     * has been exhaused, else false
     */
    private boolean fillBuffer() throws IOException {
        int start=(int)(head&(mask));
        // Only the first fill may use the whole buffer. Later fills take at most half, so earlier
        // bytes survive for backward seeks. Each fill also stops at the end of the array and never
        // wraps within one read.
        int maxread=pos==0?buffer.length:buffer.length/2;
        maxread=Math.min(maxread,buffer.length-start);
        int l=in.read(buffer,start,maxread);
        if (l<0) {
            return true;
        }
        head+=l;
        // Bytes more than buffer.length behind head have been overwritten, so tail moves up to
        // stay within that distance.
        long nt=head-buffer.length;
        if (nt>tail) { 
            tail=nt;
        }
        return false;
    }

    public int read() throws IOException {
        if (pos==head) {
            // After close() head is Long.MIN_VALUE, so reads return -1.
            if (head<0) {
                return -1;
            }
            if (fillBuffer()) { 
                return -1;
            }
        }
        // The buffer length is a power of two, so pos&mask is pos modulo the length.
        int i=buffer[((int)pos)&((int)mask)]&255;
        pos++;
        return i;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (pos==head) {
            if (head<0) {
                return -1;
            }
            if (fillBuffer()) { 
                return -1;
            }
        }
        // Only bytes already buffered are returned, so this may return fewer than len.
        len=(int)Math.min(len,head-pos);
        int start=(int)(pos&(mask));
        int ll=buffer.length-start;
        if (ll>len) {
            System.arraycopy(buffer,start,b,off,len);
            pos+=len;
            return len;
        } else {
            // The data wraps past the end of the array, so it is copied in two parts.
            System.arraycopy(buffer,start,b,off,ll);
            System.arraycopy(buffer,0,b,off+ll,len-ll);
            pos+=len;
            return len;
        }
    }

    public long skip(long n) throws IOException {
        long start=pos;
        while (n>0) {
            if (pos==head) {
                if (head<0) {
                    throw new EOFException("Stream is closed");
                }
                if (fillBuffer()) {
                    break;
                }
            }
            // Skipping only advances pos over buffered bytes and copies nothing.
            int maxread=(int)Math.min(head-pos,n);
            pos+=maxread;
            n-=maxread;
        }
        return pos-start;
    }

    public long tell() {
        return pos;
    }

    public void unread() throws IOException {
        if (pos>tail) { 
            pos--;
        } else { 
            // When pos is at tail, seek(pos-1) lies below tail and throws an IOException.
            super.unread();
        }
    }

    public void seek(long l) throws IOException {
        if (l<tail) {
            throw new IOException("Position "+l+" out of range "+tail+".."+head);
        } else if (l>head) {
            if (pos<0) { 
                throw new IOException("Stream is closed");
            }
            // A forward seek past head reads ahead through skip(), and fails with an EOFException
            // if the stream ends first.
            long skip=l-pos;
            if (skip(skip)!=skip) {
                throw new EOFException("Position "+l+" out of range "+tail+".."+head);
            }
        } else {
            pos=l;
        }
    }
    
    public void close() throws IOException {
        // Long.MIN_VALUE marks the stream closed for read(), skip() and seek().
        head=tail=pos=Long.MIN_VALUE;
        in.close();
    }

    public int available() throws IOException {
        // This counts unread buffered bytes plus what the wrapped stream reports.
        return (int)(head-pos)+in.available();
    }
}
