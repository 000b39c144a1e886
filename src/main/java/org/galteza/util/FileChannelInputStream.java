/*
 * Reads a byte range of a file through a FileChannel and serves reads from a per-thread pool of 32
 * KiB buffers, matched by channel identity and absolute file position. A root stream opens the
 * channel and registers a ChannelCloser with Langolier.cleanup. Sub-streams point at the root,
 * share its channel and add their offset to every position. read and available use the calling
 * thread's ReadBufferPool, which reuses a buffer that covers the position or refills one of its
 * two slots. writeTo skips the pool and copies with transferTo when the target exposes a plain
 * file channel.
 */
package org.galteza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

/**
 * BackedInputStream that uses a thread-local cache of recently-read data
 * to speed up repeated reads. This implementation uses {@link FileChannel}
 * based calls; each thread keeps a small number of buffers per channel, so
 * repeated reads from the same region by the same thread do not access the
 * underlying file again.
 *
 */

final class FileChannelInputStream extends BackedInputStream {

    // Maximum size of each entry
    private static final int maxBufChunk = 32768;
    // Maximum number of cache entries per thread
    private static final int maxCacheLen = 2;
  
    /**
     * Always the root stream, or null for a root itself, so sub-streams never nest more than one
     * level deep and all of them reach the root's channel directly.
     */
    private final FileChannelInputStream parent; 
    private final File file;
    private FileChannel channel;
    /**
     * offset is absolute in the file; length bounds seek and ends reads.
     */
    private final long offset, length;
    private ChannelCloser closer;
    private long position; // Current position

    /**
     * Construct a new stream from a File object
     */
    FileChannelInputStream(File f) throws IOException {
        parent = null;
        file = f;
        channel = new FileInputStream(f).getChannel();
        offset = 0;
        length = channel.size();
        // The closer is kept so that close() can unregister it; it holds only the channel and
        // path, not this stream.
        Langolier.cleanup(this, closer = new ChannelCloser(channel, f));
    }

    /**
     * Construct a new stream from a FileInputStream object. As no File is
     * known, the channel cannot be reopened once closed.
     *
     */
    FileChannelInputStream(FileInputStream fis) throws IOException {
        parent = null;
        file = null;
        channel = fis.getChannel();
        offset = 0;
        length = channel.size();
        Langolier.cleanup(this, closer = new ChannelCloser(channel, null));
    }

    private FileChannelInputStream(FileChannelInputStream parent, long offset, long length) {
        // Bounds are checked against the immediate parent, so start is relative to it; e.g. a
        // parent at offset 100 with start 20 gives an absolute offset of 120.
        if (offset + length > parent.length() || offset < 0 || length<0)
            throw new IllegalArgumentException();
        this.parent = parent.parent==null ? parent : parent.parent;
        this.file = null;
        this.channel = this.parent.channel;
        this.offset = parent.offset + offset;
        this.length = length;
    }

    public boolean isFileBased() {
        return true;
    }
    
    public BackedInputStream createSubStream(long start, long length) {
        // -1 means up to the end of this stream; e.g. length 500 and start 200 give 300.
        if (length ==-1)  
            length = this.length - start;
        return new FileChannelInputStream(this, start, length);
    }

// Statemanagement    

    public void seek(long pos) throws IOException {
        // pos equal to length is allowed and positions at end of stream.
        if (pos<0 || pos>length)
            throw new IOException("Seek to " + pos + " outside range 0.." + length);
        position = pos;
    }
    
    public long tell() {
        return position;
    }
    
    public long length() {
        return length;
    }

    public int available() {
        // Counts only bytes this thread already holds for this channel at the absolute position,
        // capped by what remains in the stream, so it is 0 before the first read.
        return Math.min(threadPools.get().cachedBytes(channel, this.offset + position), (int)(length - position));
    }

// Reading

    public void close() throws IOException {
        // Only a root owns the channel; closing a sub-stream just drops its reference, and a later
        // read fetches it again via openChannel.
        if (parent==null && channel!=null) {
            Langolier.remove(closer); // If we're closing the file, don't need closer
            closer = null;
            channel.close();
           	// clean up thread pool if applicable
            ReadBufferPool pool = threadPools.get();
            // Only the calling thread's pool is reachable here; other threads' buffers keep the
            // old channel, which a reopened channel never matches because lookup compares
            // identity.
            for (int i=0;i<pool.buffers.length;i++) {
                if (pool.buffers[i].channel == channel) {
                    pool.buffers[i].channel = null;
                }
            }
        }
        channel = null;
    }

    private FileChannel openChannel() throws IOException {
        // A sub-stream resyncs whenever the root's channel differs from its own, e.g. after the
        // root closed, so it asks the root to reopen instead of using a closed channel.
        if (channel == null || (parent != null && channel != parent.channel)) {
            if (parent != null) {
                channel = parent.openChannel();
            } else if (file != null) {
                channel = new FileInputStream(file).getChannel();
                Langolier.cleanup(this, closer = new ChannelCloser(channel, file));
            } else {
                // A stream built from a FileInputStream has no File, so it cannot reopen after
                // close.
                throw new IOException("Channel is closed");
            }
        }
        return channel;
    }

    public int read() throws IOException {
        if (position == length) {
            return -1;
        }
        // findOrLoad returns a buffer starting at or below the absolute position and less than
        // maxBufChunk before it, so byteAt is a valid index.
        ReadBuffer readBuffer = threadPools.get().findOrLoad(openChannel(), offset+position);
        int byteAt = (int)(offset+position - readBuffer.start);
        position++;
        return readBuffer.array[byteAt] & 0xff;
    }

    public int read(byte[] buffer, int off, int len) throws IOException {
        if (position == length) {
            return -1;
        }
        ReadBuffer readBuffer = threadPools.get().findOrLoad(openChannel(), offset+position);
        int byteAt = (int)(offset+position - readBuffer.start);
        // A read never crosses the end of the cached buffer or the stream, so it may return fewer
        // bytes than asked; e.g. byteAt 32000 with len 4096 yields 768.
        len = (int)Math.min(len, Math.min(readBuffer.array.length-byteAt, length-position));

        position += len;
        System.arraycopy(readBuffer.array, byteAt, buffer, off, len);
        return len;
    }

    /** 
     * Transfers directly between channels when the target is a FileOutputStream,
     * or a CountingOutputStream without a MessageDigest wrapping one; otherwise
     * falls back to the superclass implementation.
     */
    public void writeTo(OutputStream os, long len) throws IOException {
        FileChannel out = null;
        MessageDigest digest = null;
        // Flushing first makes bytes already written through the stream reach the file before
        // transferTo writes through the channel.
        if (os instanceof FileOutputStream) {
        	FileOutputStream fos = (FileOutputStream)os;
        	fos.flush();
        	out = fos.getChannel();
        } else if (os instanceof CountingOutputStream &&
        		   ((CountingOutputStream)os).getOutputStream() instanceof FileOutputStream) {
        	CountingOutputStream cos = (CountingOutputStream)os;
        	// With a digest the bytes must go through the stream's write methods to be hashed, so
        	// this case falls back to the superclass.
        	digest = cos.getMessageDigest();
        	if (digest == null) {
        		cos.flushBuffer();
        		FileOutputStream fos = (FileOutputStream)((CountingOutputStream)os).getOutputStream();
        		fos.flush();
        		out = fos.getChannel();
        	}
        }
        if (digest != null || out == null) {
        	super.writeTo(os, len);
        	return;
        }

        if (len == -1) {
        	len = length - position;
        }
        
       	long bytesToRead = len;
       	long pos = this.offset+this.position;
        FileChannel src = openChannel();
       	while (bytesToRead > 0) {
       		// transferTo reads from an absolute position and may move fewer bytes than asked, so
       		// the loop continues from the advanced position in chunks of at most 16 MiB.
       		long read = src.transferTo(pos, Math.min(bytesToRead, 1024*1024*16), out);
       		bytesToRead -= read;
       		pos += read; 
       	}
       	position += len;
    	// The counting stream is told about the bytes because they bypassed its write methods.
    	if (os instanceof CountingOutputStream) {
    		((CountingOutputStream)os).incrementPosition(len);
    	}
    }

// Caching infrastructure
    
    private static class ReadBuffer {
        final java.nio.ByteBuffer byteBuffer;
        /**
         * Backing array of byteBuffer; callers index it directly.
         */
        final byte[] array;
        FileChannel channel;
        long start;
     
        ReadBuffer() {
            byteBuffer = java.nio.ByteBuffer.allocate(FileChannelInputStream.maxBufChunk);
            array = byteBuffer.array();
            // Long.MAX_VALUE makes pos minus start negative, so an unfilled buffer never matches
            // in findOrLoad or cachedBytes.
            start = Long.MAX_VALUE;
        }
        
        void fill(FileChannel newChannel, long pos) throws IOException {
            channel = newChannel;
            long size = newChannel.size();
            // The start is pulled back so a full chunk fits before end of file; e.g. size 100000
            // and pos 90000 give start 67232. A file shorter than a chunk starts at 0 and reads
            // size bytes.
            pos = Math.max(0, Math.min(size - FileChannelInputStream.maxBufChunk, pos));
            long bufsize = Math.min(FileChannelInputStream.maxBufChunk, size);
            byteBuffer.position(0);
            start = pos;
            while (bufsize>0) {
                // A channel read may return fewer bytes, so the loop runs until the chunk is
                // complete; -1 before that is reported as an IOException.
                int r = newChannel.read(byteBuffer, pos);
                if (r < 0)
                    throw new IOException("Unexpected end of file");
                bufsize -= r;
                pos += r;
            }
        }
    }
     
    private static class ChannelCloser implements Runnable {
        private final FileChannel channel;
        private final String path; 
        ChannelCloser(FileChannel channel, File path) {
            this.channel = channel;
            this.path = path == null ? null : path.getPath();
        }
        /**
         * Task handed to Langolier: closes the channel and ignores any IOException.
         */
        public void run() {
            try {
                channel.close();
            } catch (IOException e) {
                // Ignore.
            }
        }
        public String toString() {
            return "closer:"+path;
        }
    }    
    
    private static class ReadBufferPool {
        final ReadBuffer[] buffers = new ReadBuffer[FileChannelInputStream.maxCacheLen];           
     
        /**
         * Slot to refill on the next miss; it starts at 0, so the first miss wraps to the last
         * slot.
         */
        private int nextIndex;
           
        ReadBufferPool() {
            for (int i=0;i<buffers.length;i++) {
                buffers[i] = new ReadBuffer();
            }
        }
    
        private ReadBuffer findOrLoad(FileChannel channel, long pos) throws IOException {
            int matchingIndex = -1;
            // Optimisation - ensure we get the closest buffer, so for each hit we reduce
            // our search space
            long minDelta = maxBufChunk;
            for (int index=0; index<buffers.length; index++) {
                ReadBuffer buffer = buffers[index];
                if ( buffer.channel == channel ) {
                    long delta = pos - buffer.start;
                    // Among covering buffers, the one starting closest below pos wins, since it
                    // leaves the most bytes after pos.
                    if (delta >= 0 && delta < maxBufChunk && delta < minDelta) {
                        minDelta = delta;
                        matchingIndex = index;
                    }
                }
            }
            // On a miss the slot before the last-used one is refilled; with two slots this evicts
            // the one not used most recently. From nextIndex 0 a miss wraps to 1, the next miss
            // goes to 0.
            if (matchingIndex >= 0) {
                // Something matches, reuse
            } else if (--nextIndex >= 0) {
                // move to the previous slot
            } else {
                // wrap around and reuse the last slot
                nextIndex = buffers.length-1;
            }
            if (matchingIndex<0) {
                buffers[nextIndex].fill(channel, pos);
            } else {
                // just reuse current one
                nextIndex = matchingIndex;
            }
            return buffers[nextIndex];
        }
        
        int cachedBytes(FileChannel channel, long pos) {
            int maxcount = 0;
            for (int index=0; index<buffers.length; index++) {
                ReadBuffer buffer = buffers[index];
                if ( buffer.channel == channel && pos>=buffer.start ) {
                    // Uses the full array length; available caps the result by the stream's
                    // remaining length.
                    long end = buffer.start + buffer.array.length;
                    if (pos < end) {
                        long count = end - pos;
                        if (count > maxcount) {
                            maxcount = (int)count;
                        }
                    }
                }
            }
            return maxcount;
        }
                
    }
        
    /**
     * Each thread gets its own pool on first use, so buffers are never shared between threads and
     * need no locking; each reading thread holds two 32 KiB buffers.
     */
    private static final ThreadLocal<ReadBufferPool> threadPools = new ThreadLocal<ReadBufferPool>() {
        protected ReadBufferPool initialValue() { 
            return new ReadBufferPool(); 
        }
    };
  
}
