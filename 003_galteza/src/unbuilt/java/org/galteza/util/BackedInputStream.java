package org.galteza.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * A <tt>BackedInputStream</tt> is a <tt>SeekableInputStream</tt> that supports
 * duplicating itself, converting itself to a <tt>ByteBuffer</tt>,
 * and optional fetch notifications.<p>
 *
 * Use one of the static <tt>getInstance()</tt> methods to create one of these.
 * In some of those methods a <tt>boolean</tt> parameter is passed to choose between
 * I/O (ie stream-based) and NIO (ie memory-mapped) access. By passing <tt>true</tt>,
 * BackedInputStream will use an NIO implementation if one is available, otherwise uses I/O.<p>
 */

public abstract class BackedInputStream extends SeekableInputStream {

    // Whether we have NIO byte buffers, and therefore support NIO access
    private static final boolean mappedBufferAvailable;

    static {
        // Probes for the NIO class. Any Throwable, including linkage errors, leaves mapping
        // unavailable.
        boolean tempAvail = false;
        try {
            Class.forName("java.nio.MappedByteBuffer");
            tempAvail = true;
        } catch (Throwable t) {}
        mappedBufferAvailable = tempAvail;
    }

    /**
     * Create a copy of this <tt>BackedInputStream</tt> reading over the same data.<p>
     *
     * Calling this on a <tt>closed</tt> <tt>BackedInputStream</tt> is not defined.
     *
     * @return a duplicated BackedInputStream
     */
    public BackedInputStream duplicate() {
        return createSubStream(0, length());
    }

    /**
     * Create an in-memory <tt>BackedInputStream</tt> holding a copy of all the data in
     * this <tt>BackedInputStream</tt>, positioned at the current position of this stream.
     */
    public synchronized BackedInputStream sever() throws IOException {
        // Byte arrays and ByteArrayOutputStream are int-sized, so longer streams cannot be copied.
        if (length()>Integer.MAX_VALUE) {
            throw new IllegalStateException();
        }
        else {
            int len = (int)length();
            ByteArrayOutputStream b = new ByteArrayOutputStream(len);
            long oldpos = tell();
            // The position is saved and restored around the copy, so this stream is left where it
            // was.
            seek(0); writeTo(b); seek(oldpos);
            BackedInputStream s = new MemoryBackedInputStream(b.toByteArray(), 0, len);
            // The copy starts at the same position as this stream.
            s.seek(oldpos);
            return s;
        }
    }

    public boolean isDamaged() {
        return false;
    }

    /**
     * Return <tt>true</tt> if this BackedInputStream is backed by a File.
     */
    public abstract boolean isFileBased();

    /**
     * Create a sub stream accessing a section of this <tt>BackedInputStream</tt>. Note that
     * as with other <tt>BackedInputStream</tt>s it's important to close the returned value.
     *
     * @see #duplicate()
     */
    public abstract BackedInputStream createSubStream(long offset, long length);

    /**
     * Return a <tt>ByteBuffer</tt> containing the full contents of this stream.
     *
     * @return a ByteBuffer referencing the contents of this BackedInputStream
     * @see #getByteBuffer(long,long)
     */
    public ByteBuffer getByteBuffer() throws IOException {
        return getByteBuffer(0, length());
    }

    /**
     * Retrieve a <tt>ByteBuffer</tt> of backing data starting at the specified
     * position and containing the specified length, or up to the end of the stream
     * if the length is <tt>-1</tt>. The current position is restored afterwards.
     *
     * @return a ByteBuffer containing the specified data
     */
    public ByteBuffer getByteBuffer(long offset, long length) throws IOException {
        // -1 means up to the end. For example, with length 100 and offset 30, 70 bytes are read.
        if (length == -1) {
            length = length() - offset;
        }
        // The range is checked only after -1 has been resolved.
        if (offset < 0 || offset + length > length()) {
            throw new IllegalArgumentException();
        }
        if (length > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Buffer overflow");
        } else {
            int remaining = (int) length;
            byte buf[] = new byte[remaining];
            long fpos = tell();
            seek(offset);
            // A read may return fewer bytes than asked, so the loop continues until the buffer is
            // full or the stream ends. Any bytes not filled stay zero.
            for (int p = 0; remaining > 0;) {
                int ret = read(buf, p, remaining);
                if (ret < 0) break;
                p += ret;
                remaining -= ret;
            }
            // The caller's position is restored whatever range was read.
            seek(fpos);
            return new ByteBuffer(buf);
        }
    }

    /**
     * Return the length of this <tt>BackedInputStream</tt>
     */
    public abstract long length();

    /**
     * Skip up to the given number of bytes, stopping at the end of the
     * <tt>BackedInputStream</tt>.
     *
     * @return the number of bytes skipped
     */
    public long skip(long l) throws IOException {
        long fpos = tell();
        // The target is clamped at the length, so fewer than l bytes may be skipped.
        seek(Math.min(fpos + l, length()));
        return tell() - fpos;
    }

    /******************** Fetch support ********************/

    /**
     * Request that data be fetched. The default implementation does nothing.
     */
    public void fetch(long initial, long hardMax) { }

    /**
     * Add a Runnable to be run when the specified fetch completes. The default
     * implementation runs <tt>runnable</tt> immediately and returns null.
     *
     * @see #supportsFetch()
     */
    public FetchState addFetchListener(long bytes, long timeout, Runnable runnable) {
        // The runnable runs synchronously on the calling thread before null is returned.
        runnable.run();
        return null;
    }

    /**
     * Returns true if {@link #fetch(long,long)} and {@link #addFetchListener(long,long,Runnable)}
     * are supported.
     */
    public boolean supportsFetch() {
        return false;
    }

    /************************************* Static setup ****************************************/

    /**
     * Return a BackedInputStream for a given <tt>InputStream</tt>. If <tt>progressive</tt>
     * is true and NIO access is available, a <tt>FileInputStream</tt> is memory-mapped.
     */
   public static final BackedInputStream getInstance(InputStream inputstream, boolean progressive) throws IOException {
        // Mapping is requested only if NIO is present.
        progressive = progressive & mappedBufferAvailable;
        try {
            // Any value of the nonio property other than "false" turns mapping off. If reading the
            // property throws, for example a SecurityException, the setting found so far is kept.
            progressive = progressive & (System.getProperty("org.galteza.util.BackedInputStream.nonio")==null || System.getProperty("org.galteza.util.BackedInputStream.nonio").equals("false"));
        } catch (Exception e) {
            // Assume we're OK.
        }
        // An existing BackedInputStream is duplicated rather than wrapped, so reading the result
        // does not move the caller's stream.
        if (inputstream instanceof BackedInputStream) {
           return ((BackedInputStream)inputstream).duplicate();
        }
        // Only a FileInputStream can be mapped. Every other stream, or NIO being off, reads the
        // whole input into memory.
        if (mappedBufferAvailable && progressive) {
            if (inputstream instanceof FileInputStream) {
                return new MappedBackedInputStream((FileInputStream)inputstream);
            }
        }
        return new MemoryBackedInputStream(inputstream);
    }

    /**
     * Return a BackedInputStream for a given <tt>File</tt>. The file is memory-mapped
     * if NIO access is available and not disabled by the
     * <tt>org.galteza.util.BackedInputStream.nonio</tt> system property.
     */
   public static final BackedInputStream getInstance(java.io.File file) throws IOException {
        // This uses the same NIO and property test as the stream variant.
        boolean progressive = mappedBufferAvailable;
        try {
            progressive = progressive & (System.getProperty("org.galteza.util.BackedInputStream.nonio")==null || System.getProperty("org.galteza.util.BackedInputStream.nonio").equals("false"));
        } catch (Exception e) {
            // Assume we're OK.
        }
        if (progressive) {
            return new MappedBackedInputStream(file);
        } else {
            return new FileBackedInputStream(file);
        }
    }

   /**
    * Return a BackedInputStream for a given path.
    */
    public static final BackedInputStream getInstance(String path) {
        return new PathBackedInputStream(path);
    }

    /**
     * Return a BackedInputStream reading the specified range of the passed <tt>byte[]</tt>.
     *
     * @see #getInstance(byte[])
     */
    public static final BackedInputStream getInstance(byte buf[], int off, int len) {
        return new MemoryBackedInputStream(buf, off, len);
    }

    /**
     * Return a BackedInputStream reading the whole of the passed <tt>byte[]</tt>.
     *
     * @see #getInstance(byte[],int,int)
     */
    public static final BackedInputStream getInstance(byte buf[]) {
        return getInstance(buf, 0, buf.length);
    }

    /**
     * Return a new BackedInputStream reading from the specified URL. HTTP and HTTPS URLs
     * are read as they are needed, file URLs are opened as a File, and any other URL
     * is read fully into memory.
     */
    public static final BackedInputStream getInstance(URL url) throws IOException {
        String protocol = url.getProtocol();
        if ("http".equals(protocol) || "https".equals(protocol)) {
            return new UrlBackedInputStream(url);
        } else if ("file".equals(protocol)) {
            java.io.File f;
            try {
                f = new java.io.File(url.toURI());
            } catch (URISyntaxException e) {
                f = new java.io.File(url.getFile());
            } catch (IllegalArgumentException e) {
                f = new java.io.File(url.getFile());
            }
            return BackedInputStream.getInstance(f);
        } else {
            BackedInputStream in = null;
            InputStream urlin = null;
            // The URL is read fully into memory here. The URL stream is always closed afterwards,
            // and an error while closing is ignored.
            try {
                in = new MemoryBackedInputStream(urlin = url.openStream());
             } finally {
                if (urlin != null) {
                  try { urlin.close(); } catch (IOException e) {}
                }
            }
            return in;
        }
    }

    /**
     * The state of a fetch, as returned by {@link #addFetchListener(long,long,Runnable)}.
     */
    public interface FetchState {
        /**
         * Return the number of bytes of data now available 
         */
        public long getBytes();

        /**
         * Return the number of bytes of data that are total required for the fetch to
         * be complete, if the total number of bytes available is known, or <tt>-1</tt>.
         */
        public long getBytesRemaining();

        /**
         * Return the time remaining in milliseconds that it's estimated it will take the fetch to
         * to be complete, or -1 if unknown.
         */
        public int getTimeRemaining();
    }
}
