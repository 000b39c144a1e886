package org.galteza.util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * An OutputStream that allows you to determine the number of bytes written to it. It also
 * allows the optional creation of a MessageDigest, to create a checksum on the fly. Data is
 * buffered internally when writing to speed things along.
 *
 */
public class CountingOutputStream extends OutputStream
{
    private OutputStream out;
    private final byte[] buffer;
    private int bufferCount;
    private MessageDigest digest;
    private long position;

    public CountingOutputStream(OutputStream out) { 
        this(out,8192);
    }

    public CountingOutputStream(OutputStream out, int size) { 
        this.out=out;
        // The size must be at least 1, or write(int) indexes past an empty buffer.
        buffer=new byte[size];
    }

    /**
     * Set a MessageDigest to use for creating a hash of the data
     *
     */
    public void setMessageDigest(MessageDigest digest) throws IOException {
        // Flushing before the swap means bytes still in the buffer are hashed by the digest that
        // was set when they were written. Setting the same digest again does nothing.
        if (digest!=this.digest) { 
            flushBuffer();
            this.digest=digest;
        }
    }

    public MessageDigest getMessageDigest() {
        return digest;
    }

    /**
     * Fast write a string straight out as bytes. Only use this if your
     * string is guaranteed to have characters less than 256
     *
     */
    public void write(String s) throws IOException {
        int l=s.length();
        byte[] b=new byte[l];
        for (int i=0;i<l;i++) { 
            char c=s.charAt(i);
            // Each char becomes exactly one byte. Chars above 255 become '?', so "é" (233) gives
            // 0xE9 and "€" (8364) gives '?'.
            b[i]=c>255?(byte)'?':(byte)c;
        }
        write(b,0,l);
    }

    public void write(int b) throws IOException {
        if (bufferCount==buffer.length) {
            flushBuffer();
        }
        buffer[bufferCount++]=(byte)b;
        position++;
    }

    public void write(byte[] b) throws IOException {
        write(b,0,b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // Writes at least as large as the buffer skip it. Flushing first keeps bytes in order,
        // both in the output and in the digest.
        if (len>=buffer.length) {
            flushBuffer();
            out.write(b,off,len);
            if (digest!=null) {
                digest.update(b,off,len);
            }
        } else {
            if (bufferCount+len>buffer.length) {
                flushBuffer();
            }
            System.arraycopy(b,off,buffer,bufferCount,len);
            bufferCount+=len;
        }
        // This counts bytes accepted, including ones still buffered, so tell() can be ahead of
        // what the wrapped stream has received.
        position+=len;
    }

    public long tell() {
        return position;
    }

    public void flushBuffer() throws IOException {
        if (bufferCount>0) {
            out.write(buffer,0,bufferCount);
            if (digest!=null) {
                digest.update(buffer,0,bufferCount);
            }
            bufferCount=0;
        }
    }

    public void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

    public void close() throws IOException { 
        flush();
        out.close();
    }

    public OutputStream getOutputStream() { 
        return out;
    }

    public void setOutputStream(OutputStream out) throws IOException { 
        // Buffered bytes go to the old stream before the swap, never to the new one.
        flushBuffer();
        this.out=out;
    }

    /**
     * This moves the count without writing anything and without touching the digest.
     */
    public void incrementPosition(long l) {
        position+=l;
    }

    public String toString() {
        return "{counting out="+out+" count="+position+"}";
    }

}
