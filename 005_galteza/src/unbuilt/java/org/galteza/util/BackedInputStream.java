package org.galteza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>An abstract subclass of a {@link java.io.InputStream InputStream} that provides
 * the capacity for random access reads.
 *
 * <p>Implementations of this class include {@link FileBackedInputStream},
 * {@link MappedFileBackedInputStream}, {@link StreamBackedInputStream}
 * and {@link PathBackedInputStream}.
 *
 */

public abstract class BackedInputStream extends SeekableInputStream {
    
    /**
     * Return a copy of this stream, operating from the same data source.
     * Calling this method on a BackedInputStream
     * is equivalent to calling <code>{@link #createSubStream createSubStream}(0,{@link #length})</code>.
     */
    public BackedInputStream duplicate() { 
        return createSubStream(0L, length()); 
    }

    /**
     * Return a sub-stream of this stream, making stream data available from position <code>pos</code>
     * to position <code>pos+length-1</code>.
     * @param pos the position in the stream that will be logically position 0 in the new stream
     * @param length the number of bytes available from the new stream
     */
    public abstract BackedInputStream createSubStream(long pos, long length);

    /**
     * Return a {@link ByteBuffer ByteBuffer} containing the data in the stream.
     * The data is read into memory in its entirety, so you should only call this
     * method if you're <em>sure</em> the data fits in memory.
     */
    public ByteBuffer getByteBuffer() throws IOException { 
        return getByteBuffer(0L,length()); 
    }

    public abstract boolean isFileBased();
    
    /**
     * Return a {@link ByteBuffer ByteBuffer} containing data from this stream.
     * The read pointer is restored afterwards.
     * @param pos the start position of the required chunk of data
     * @param size the size in bytes of the required chunk of data, or -1 to read to the end of the stream
     * @throws IllegalArgumentException if the range is outside the stream or larger than an array can hold
     */
    public ByteBuffer getByteBuffer(long pos, long size) throws IOException {
        // A size of -1 means "to the end", so pos=100 on a 1000-byte stream gives size 900.
        if (size==-1) size = length() - pos;
        // The range is checked against the whole stream before allocating, so a bad request fails
        // without touching the read pointer.
        if (pos<0 || pos+size>length())
            throw new IllegalArgumentException();
        // A Java array cannot hold more than Integer.MAX_VALUE bytes, so larger ranges are refused
        // before the cast below.
        if (size>Integer.MAX_VALUE) 
            throw new IllegalArgumentException("Buffer overflow");
        byte d[] = new byte[(int)size];
        // The current position is saved so the caller's read pointer is unchanged after the copy.
        long p = tell();
        seek(pos);
        int off = 0;
        int len = d.length;
        // A single read may return fewer bytes than asked, so keep reading until the range is
        // filled.
        while (len>0) {
            int l = read(d, off, len);
            // At end of stream, stop; any unfilled tail of the array stays zero.
            if (l<0) break;
            off += l;
            len -= l;
        }
        seek(p);
        return new ByteBuffer(d);
    }
    
    /**
     * Skipping never moves past the end; the return value is the distance actually moved, so
     * skip(50) at position 990 of 1000 returns 10.
     */
    public long skip(long bytes) throws IOException {
        long p = tell();
        seek(Math.min(p + bytes, length()));
        return tell() - p;
    }

    public abstract long length();

    
    /**
     * Create the right kind of BackedInputStream using the data provided on an InputStream.
     * If the InputStream is already a BackedInputStream, a duplicate of it is returned.
     * If it is a FileInputStream, <code>bestperformance</code> is true, memory-mapped buffers
     * are available and the system property <code>org.galteza.util.BackedInputStream.nonio</code>
     * is unset or "false", a memory-mapped implementation is used. Otherwise a
     * {@link StreamBackedInputStream} is returned.
     * @param in the InputStream to read
     * @param bestperformance whether a memory-mapped implementation may be used
     *
     * @return a BackedInputStream backed by the data in <code>in</code>.
     * @throws IOException if the stream could not be opened
     */
    public static final BackedInputStream getInstance(InputStream in, boolean bestperformance) throws IOException {
        boolean mappingOk = bestperformance && mappedBufferAvailable;
		// Reading a system property can throw a SecurityException; if it does, mappingOk keeps the
		// value computed above.
		try {
			mappingOk = mappingOk && ( System.getProperty("org.galteza.util.BackedInputStream.nonio")==null || System.getProperty("org.galteza.util.BackedInputStream.nonio").equals("false"));
		} catch (Exception e) {}
        // An existing BackedInputStream is duplicated rather than rewrapped, so the mapping
        // settings do not apply to it.
        if (in instanceof BackedInputStream)
            return ((BackedInputStream)in).duplicate();
        if (mappedBufferAvailable && mappingOk && in instanceof FileInputStream)
            return new MappedFileBackedInputStream((FileInputStream)in);
        else
            return new StreamBackedInputStream(in);
    }

    /**
     * Create the right kind of BackedInputStream for a File.
     * @param file the file to read
     * @return a BackedInputStream backed by the contents of <code>file</code>.
     * @throws IOException if the file could not be opened
     */
    public static final BackedInputStream getInstance(File file) throws IOException {
        // Unlike the InputStream form, this form has no performance flag, so mapping is used
        // whenever it is available and not turned off by the property.
        boolean mappingOk = mappedBufferAvailable;
		try {
		    mappingOk = mappingOk && (System.getProperty("org.galteza.util.BackedInputStream.nonio")==null || System.getProperty("org.galteza.util.BackedInputStream.nonio").equals("false"));
		} catch (Exception e) {}
        if (mappingOk) 
            return new MappedFileBackedInputStream(file);
        else 
            return new FileBackedInputStream(file);
    }

    /**
     * Create a BackedInputStream for a file path
     * @param filename the path of the file to open
     * @return a BackedInputStream backed by the contents of <code>filename</code>.
     */
    public static final BackedInputStream getInstance(String filename) {
        return new PathBackedInputStream(filename);
    }

    /**
     * Create a BackedInputStream for an array of bytes
     * from <code>offset</code> for <code>length</code> bytes.
     * @param data The array to read from
     * @param offset The start position in the array to read from
     * @param length the number of bytes to read
     * @return a BackedInputStream backed by data in an in-memory array
     */
    public static final BackedInputStream getInstance(byte[] data, int offset, int length) {
        return new StreamBackedInputStream(data, offset, length);
    }

    /**
     * Create a BackedInputStream for an array of bytes. 
     * @param data The array to read from
     * @return a BackedInputStream backed by the contents of <code>data</code>.
     */
    public static final BackedInputStream getInstance(byte[] data) {
        return getInstance(data, 0, data.length);
    }

    private static final boolean mappedBufferAvailable;
    static {
        boolean m = false;
        // Throwable is caught so that a missing class or linkage error leaves mapping disabled
        // instead of failing class initialisation.
        try {
            Class.forName("java.nio.MappedByteBuffer");
            m = true;
        } catch (Throwable t) {}
        mappedBufferAvailable = m;
    }
}
