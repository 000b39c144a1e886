package org.galteza.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * <p> An <code>BackedInputStream</code> is an {@link java.io.InputStream} that has a
 * fixed length, and an associated random-access backing store (either memory, a file,
 * or a resource on another server). It differs from a regular InputStream in that
 * it maintains a filepointer, and supports the {@link #seek(long)} operation to move it. 
 * Additionally, the {@link #createSubStream(long, long)} method allows reading from
 * a different part of the data.
 * <p>The {@link #getInstance(URL)} and other getInstance() static methods return
 * an instance suited to the source of the data.
 */
public abstract class BackedInputStream extends SeekableInputStream {
    private static final boolean MAPPED_BUFFER_SUPPORTED;
    static {
        // Any Throwable from the probe, including linkage errors, leaves mapped false. File
        // streams then use RandomAccessInputStream.
        boolean mapped = false;
        try {
            Class.forName("java.nio.MappedByteBuffer");
            mapped = true;
        } catch (Throwable t) {};
        MAPPED_BUFFER_SUPPORTED = mapped;
    }
    
   /**
    * Create a duplicate of this <code>BackedInputStream</code>, reading from 0 to 
    * {@link #length()}
    * @return an equivalent BackedInputStream
    */
    public BackedInputStream duplicate() {
        // The duplicate covers the whole stream from 0, whatever this stream's current position
        // is.
        return createSubStream(0,length());
    }

   /**
    * Severs the connection between this <code>BackedInputStream</code> and the backing
    * store, returning a new <code>BackedInputStream</code> backed by an in-memory
    * copy of the data and positioned at the same offset as this one.
    *
    * @throws IllegalStateException if the stream is longer than {@link Integer#MAX_VALUE}
    */
    public BackedInputStream sever() throws IOException {
        // The copy is held in a single byte array, so the length must fit in an int.
        if (length() > Integer.MAX_VALUE)
            throw new IllegalStateException();
        int det = (int)length();
        ByteArrayOutputStream out = new ByteArrayOutputStream(det);
        long startpos = tell();
        // The stream is rewound so the copy holds everything from the start. The position is then
        // restored both here and on the copy.
        seek(0);
        writeTo(out);
        seek(startpos);
        BackedInputStream b = getInstance(out.toByteArray(),0,det);
        b.seek(startpos);
        return b;
    }
        
   /**
    * Return a sub-stream of this <code>BackedInputStream</code>, which may be more
    * efficient than reading the bytes and creating a new <code>BackedInputStream</code>.
    * The stream will use the same backing store as this one, so any changes to the
    * backing store will be reflected in the new <code>BackedInputStream</code>
    *
    * @param start the first byte to read from
    * @param len the length of the new <code>BackedInputStream</code>
    * @return an equivalentBackedInputStream
    */
    public abstract BackedInputStream createSubStream(long start, long len);
    
   /**
    * Obtain a {@link ByteBuffer} with the full contents of this <code>BackedInputStream</code>.
    *
    * @return a ByteBuffer with the full content of this stream.
    * @throws IllegalArgumentException if the stream is longer than {@link Integer#MAX_VALUE}
    */
    public ByteBuffer getByteBuffer() throws IOException {
        return getByteBuffer(0,length());
    }
        
   /**
    * Obtain a {@link ByteBuffer} with the specifed contents of this stream.
    * The current position of the stream is restored afterwards.
    *
    * @param start the first byte to read from
    * @param len the length of the ByteBuffer to return, or -1 to indicate all bytes to end
    * @return a ByteBuffer with the requested content of this stream.
    * @throws IllegalArgumentException if the specified area falls outside the stream
    * or is longer than {@link Integer#MAX_VALUE}
    */
    public ByteBuffer getByteBuffer(long start, long len) throws IOException {
        // -1 is replaced before the bounds check. With length 100 and start 40, len becomes 60.
        // start equal to length with len 0 gives an empty buffer.
        if (len == -1) len = length()-start;
        if (start < 0 || start+len > length())
            throw new IllegalArgumentException();
        if (len > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Buffer overflow");
        int count;        
        int det = (int)len;
        byte[] bytes = new byte[det];
        long startpos = tell();
        seek(start);
        int pos=0;
        // read may return fewer bytes than asked, so the loop continues until det reaches 0 or the
        // stream ends. If it ends early, the rest of the array stays zero.
        while (det > 0 && (count = read(bytes,pos,det)) >= 0) {
            pos += count;
            det -= count;
        }
        // The caller's read position is left as it was.
        seek(startpos);
        return new ByteBuffer(bytes);
    }        
    
   /**
    * Returns <code>true</code> if data has been lost reading from the backing store.
    *
    * @return <code>false</code> always
    */

    public boolean isDamaged() {
        return false;
    }

   /**
    * Returns <code>true</code> if this is a file-based stream.
    */
     
    public abstract boolean isFileBased();
    
    /**
     * Returns the number of bytes skipped
     * @param n The number of bytes to skip
     * @throws IOException if an I/O error occurs
     */

    public long skip(long n) throws IOException {
        long pos = tell();
        // The target is capped at length(). At position 90 of 100, skip(50) seeks to 100 and
        // returns 10.
        seek(Math.min(pos+n,length()));
        return tell()-pos;
    }

   /**
    * Return the total length of the <code>BackedInputStream</code>
    * @return the length of the stream
    */
    public abstract long length();
    
    
   /**
    * Tells the BackedInputStream that the specified range may be read at some point in the future,
    * so it can be fetched from the backing store in advance.
    * @param start the first byte to be read from the Stream
    * @param len the length of the range to read from the Stream
    */
    public void fetch(long start, long len) {
        // No-op
    }

   /**
    * Adds a listener to the <code>BackedInputStream</code>, to be called when all the contents
    * from <code>start</code> up to but not inclusive of <code>start+len</code> are available.
    * This implementation runs the handler immediately and returns <code>null</code>.
    */
    public FetchState addFetchListener(long start, long len, Runnable handler) {
        // The handler runs on the caller's thread before this returns. A null FetchState means
        // nothing is pending, so callers must allow for null.
        handler.run();
        return null;
    }
    
   /**
    * Returns <code>true</code> if {@link #addFetchListener(long, long, Runnable)} is supported
    * for this BackedInputStream
    */
    public boolean supportsFetch() {
        return false;
    }
    
   /**
    * Opens a file located on the system as a BackedInputStream. NIO is used if available,
    * unless the system property <code>org.galteza.util.BackedInputStream.nonio</code> is set
    * to a value other than "false".
    *
    * @param file the file to open.
    * @return an BackedInputStream representing the file passed in.
    */
    public final static BackedInputStream getInstance(File file) throws IOException {
        boolean b = MAPPED_BUFFER_SUPPORTED;
        try {
            // equals is case sensitive, so any value other than exactly "false", including
            // "FALSE", disables NIO.
            b &= (System.getProperty("org.galteza.util.BackedInputStream.nonio")==null || System.getProperty("org.galteza.util.BackedInputStream.nonio").equals("false"));
        } catch (Exception e) {} // property may be inaccessible under a security manager
        if (b) {
            return new FileChannelInputStream(file);
        } else
            return new RandomAccessInputStream(file);
    }    

   /**
    * Opens a URL as an BackedInputStream. If the URL points to an http or https resource,
    * what's returned is a {@link UrlBackedStream}. File URLs are opened as files, and
    * any other resource is read into memory and returned as a {@link ByteArrayBackedInputStream}.
    *
    * @throws IOException if the URL could not be opened
    * @param source the URL of the object to load
    * @return a BackedInputStream representing the url passed in.
    */
    public final static BackedInputStream getInstance(URL source) throws IOException {
        String protocol = source.getProtocol();
        if ("http".equals(protocol) || "https".equals(protocol)) {
            return new UrlBackedStream(source);
        }
        else if ("file".equals(protocol)) {
            File file;
            try {
                file = new File(source.toURI());
            } catch (URISyntaxException e) {
                file = new File(source.getFile());
            } catch (IllegalArgumentException e) {
                file = new File(source.getFile());
            }
            return getInstance(file);
        }
        // The stream is closed whether or not the copy succeeds. A failure on close is ignored so
        // it cannot replace the result or the original exception.
        InputStream in = null;
        try {
            in = source.openStream();
            return new ByteArrayBackedInputStream(in);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {}
        }
    }
    
    /**
     * Return an BackedInputStream that wraps an <code>InputStream</code>.
     * If the <code>InputStream</code> is already an instance of <code>BackedInputStream</code>, a duplicate
     * of it 
     * is returned. If the input stream is an instance of {@link FileInputStream} and NIO is available,
     * the file channel is used to back the returned BackedInputStream. Otherwise the entire content
     * of the stream is read into and backed by a byte array.
     *
     * @param in the input stream to copy
     * @param allowFileBased whether the resulting stream may be backed by a file, ignored
     * if the <code>InputStream</code> is already a <code>BackedInputStream</code>.
     * @return a BackedInputStream with the contents of the InputStream
     * @throws IOException if a read fails
     */
    public final static BackedInputStream getInstance(InputStream in, boolean allowFileBased) throws IOException {
        // allowFileBased is cleared when NIO is unavailable or disabled by the property.
        allowFileBased &= MAPPED_BUFFER_SUPPORTED;
        try {
            allowFileBased &= (System.getProperty("org.galteza.util.BackedInputStream.nonio")==null || System.getProperty("org.galteza.util.BackedInputStream.nonio").equals("false"));
        } catch (Exception e) {} // property may be inaccessible under a security manager
        // This is tested first, so allowFileBased has no effect on BackedInputStream input.
        if (in instanceof BackedInputStream) {
            return ((BackedInputStream)in).duplicate();
        }
        else if (MAPPED_BUFFER_SUPPORTED && allowFileBased && in instanceof FileInputStream) {
            return new FileChannelInputStream((FileInputStream)in);
        }
        else {
            return new ByteArrayBackedInputStream(in);
        }
    }
    
   /**
    * Return an BackedInputStream that wraps the body of a <code>String</code>.
    */
    public static final BackedInputStream getInstance(String s) {
        return new StringInputStream(s);
    }
    
   /**
    * Return an BackedInputStream that wraps a <code>byte[]</code>.
    */
    public static final BackedInputStream getInstance(byte[] b, int off, int len) {
        return new ByteArrayBackedInputStream(b,off,len);
    }
    
    /**
     * Return an BackedInputStream that wraps a <code>byte[]</code>.
     */
     
    public static final BackedInputStream getInstance(byte[] b) {
        return getInstance(b,0,b.length);
    }
    
    /**
     * Contains current state relating to in-progress fetches.
     */
    public interface FetchState {
    
        /** 
         * Total bytes that this fetch has fetched so far 
         * @return the number of bytes fetched
         */
        
        public abstract long getBytes();
        
        /** 
         * Return the estimated number of milliseconds remaining to read this block
         * @return number of milliseconds left to read 
         */
        public abstract int getTimeRemaining();
        
        /**
         * Bytes that this fetch still has to read 
         * @return number of bytes left to read
         */
        public abstract long getBytesRemaining();
        
    }
    

    
}
