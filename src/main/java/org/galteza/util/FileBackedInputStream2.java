/*
 * Reads a file, or a slice of one, through a FileChannel, going through a per-thread cache of two
 * 32768-byte chunks. A root stream owns the channel and registers a ChannelCloser for it.
 * Sub-streams record the root as parent, borrow its channel, and add baseOffset to every position
 * they read. Each read asks the calling thread's cache for the chunk covering baseOffset+position
 * and copies no further than that chunk's end. writeTo skips the cache and uses
 * FileChannel.transferTo when the target is a file stream with no digest to feed.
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
 * An implementation of <code>BackedInputStream</code> that only works on files,
 * reading through a per-thread cache of chunks.
 */
final class FileBackedInputStream2 extends BackedInputStream {

    /**
     * Always the root stream (see the private constructor), or null when this stream is itself a
     * root.
     */
    private final FileBackedInputStream2 parent;
    private final File file;
    /**
     * baseOffset is the absolute file offset of this view's byte 0; length is the size of the
     * view, not of the file.
     */
    private final long baseOffset, length;
    private FileChannel channel;
    private ChannelCloser closer;
    private long position;

    /**
     * Each thread gets its own ChunkCache, shared by every stream that thread reads; chunks are
     * told apart by channel identity.
     */
    private static final ThreadLocal chunkCache = new ThreadLocal() {
        protected Object initialValue() { return new ChunkCache(); }
        };

    FileBackedInputStream2(File file) throws IOException {
        this.parent = null;
        this.file = file;
        this.channel = new FileInputStream(file).getChannel();
        this.baseOffset = 0;
        this.length = channel.size();
        // The closer holds only the channel and the path, never this stream.
        Langolier.cleanup(this, closer = new ChannelCloser(channel, file));
    }

    FileBackedInputStream2(FileInputStream is) throws IOException {
        this.parent = null;
        this.file = null;
        this.channel = is.getChannel();
        this.baseOffset = 0;
        this.length = channel.size();
        Langolier.cleanup(this, closer = new ChannelCloser(channel, null));
    }

    // Construct a new stream which borrows the channel of the root stream that owns it.
    // The chunks in the ChunkCache are shared.
    private FileBackedInputStream2(FileBackedInputStream2 parent, long offset, long length) {
        // The range is checked in the parent's coordinates, against the parent's view length.
        if (offset+length > parent.length() || offset<0 || length<0)
            throw new IllegalArgumentException();
        // Keeps the parent chain one level deep: a sub-stream at offset 20 of a sub-stream at
        // offset 100 gets baseOffset 120 on the root's channel.
        this.parent = parent.parent==null ? parent : parent.parent;
        this.file = null;
        this.channel = this.parent.channel;
        this.baseOffset = parent.baseOffset + offset;
        this.length = length;
    }

    public boolean isFileBased() {
        return true;
    }

    public BackedInputStream createSubStream(long offset, long length) {
        if (length == -1)
            length = this.length-offset;
        return new FileBackedInputStream2(this, offset, length);
    }


    public void seek(long pos) throws IOException {
        // pos equal to length is allowed and puts the stream at its end.
        if (pos <0 || pos > length) throw new IOException("Seek to "+pos+" outside range 0.."+length);
        this.position = pos;
    }

    public long tell() { return position; }

    public long length() { return length; }

    public int available() {
        // Reports only bytes already held in this thread's cache, capped at what remains in the
        // view, so it can be 0 even when bytes remain.
        return Math.min(((ChunkCache)chunkCache.get()).bytesCached(channel, baseOffset+position), (int)(length-position));
    }

    public void close() throws IOException {
        // Only a root closes the channel; a sub-stream merely drops its reference. Chunks in the
        // calling thread's cache are detached so they no longer match this channel.
        if (parent == null && channel != null) {
            Langolier.remove(closer);
            closer = null;
            channel.close();
            ChunkCache cache = (ChunkCache)chunkCache.get();
            for (int i=0;i<cache.chunks.length;i++) {
                if (cache.chunks[i].channel == channel)
                    cache.chunks[i].channel = null;
            }
        }
        channel = null;
    }

    private FileChannel openChannel() throws IOException {
        // A sub-stream whose channel differs from the root's reopens through the root. A root with
        // a File reopens and registers a new closer. A root built from a FileInputStream cannot
        // reopen.
        if (channel == null || (parent != null && channel != parent.channel)) {
            if (parent != null)
                channel = parent.openChannel();
            else if (file != null) {
                channel = new FileInputStream(file).getChannel();
                Langolier.cleanup(this, closer = new ChannelCloser(channel, file));
            }
            else
                throw new IOException("Channel is closed");
        }
        return channel;
    }

    public int read() throws IOException {
        if (position == length)
            return -1;
        ByteChunk chunk = ((ChunkCache)chunkCache.get()).chunkFor(openChannel(), baseOffset+position);
        // The chunk may start before the requested byte, because fill shifts windows near the end
        // of the file, so this offset can be anywhere in the chunk.
        int offset = (int)(baseOffset+position-chunk.start);
        position++;
        return chunk.bytes[offset] & 0xff;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        if (position == length)
            return -1;
        ByteChunk chunk = ((ChunkCache)chunkCache.get()).chunkFor(openChannel(), baseOffset+position);
        int offset = (int)(baseOffset+position-chunk.start);
        // A single read stops at the chunk's end. With chunk start 0, position 32760 and len 100,
        // only 8 bytes are returned.
        len = (int)Math.min(len, Math.min(chunk.bytes.length-offset, length-position));
        position += len;
        System.arraycopy(chunk.bytes, offset, buf, off, len);
        return len;
    }

    // Use NIO to transfer directly to FileOutputStreams, where no digest is
    // being computed on the output.
    public void writeTo(OutputStream os, long length) throws IOException {
        FileChannel out = null;
        MessageDigest md = null;
        // Buffered bytes are flushed first so they land before the channel transfer.
        if (os instanceof FileOutputStream) {
            ((FileOutputStream)os).flush();
            out = (FileChannel)((FileOutputStream)os).getChannel();
        }
        else if (os instanceof CountingOutputStream && ((CountingOutputStream)os).getOutputStream() instanceof FileOutputStream) {
            md = ((CountingOutputStream)os).getMessageDigest();
            // A digest has to see every byte, so the channel path is used only when there is none;
            // otherwise the generic copy below runs.
            if (md == null) {
                ((CountingOutputStream)os).flushBuffer();
                FileOutputStream fos = (FileOutputStream)((CountingOutputStream)os).getOutputStream();
                fos.flush();
                out = (FileChannel)fos.getChannel();
            }
        }
        if (md == null && out != null) {
            if (length == -1)
                length = this.length - position;
            long todo = length;
            long offset = baseOffset+position;
            FileChannel in = openChannel();
            while (todo > 0) {
                // Transfers go in pieces of at most 16777216 bytes, advancing by the count
                // transferTo actually reports.
                long done = Math.min(todo, 16777216);
                long l = in.transferTo(offset, done, out);
                todo -= l;
                offset += l;
            }
            // The counting stream's write path was bypassed, so its position is advanced here by
            // hand.
            position += length;
            if (os instanceof CountingOutputStream)
                ((CountingOutputStream)os).incrementPosition(length);
            return;
        }
        // Just a regular Java implementation
        super.writeTo(os, length);
    }

    // A container for a Chunk of bytes. Read in either 32k at a time, or the
    // length of the file, which ever is smaller.
    private static class ByteChunk {
        final java.nio.ByteBuffer buffer;
        final byte[] bytes;
        FileChannel channel;
        /**
         * Long.MAX_VALUE makes an unfilled chunk match no offset.
         */
        long start = Long.MAX_VALUE;

        ByteChunk() {
            this.buffer = java.nio.ByteBuffer.allocate(32768);
            this.bytes = buffer.array();
        }

        void fill(FileChannel channel, long offset) throws IOException {
            this.channel = channel;
            // The start is pulled back so a full window fits inside the file: for size 50000 and
            // offset 40000 the start is 17232. A file smaller than 32768 starts at 0 and reads
            // size bytes.
            offset = Math.max(0, Math.min(channel.size()-32768, offset));
            long todo = Math.min(32768, channel.size());
            buffer.position(0);
            start = offset;
            while (todo > 0) {
                long done = channel.read(buffer, offset);
                if (done < 0)
                    throw new IOException("Unexpected end of file");
                todo -= done;
                offset += done;
            }
        }
    }

    // The ChunkCache, a 2-long array of Chunks. When a Chunk is requested
    // we check if it's in the cache, and if so return it. If it's not, then
    // chunks are shuffled in and out from the end of the cache.
    private static class ChunkCache {

        final ByteChunk chunks[];
        private int next;

        ChunkCache() {
            chunks = new ByteChunk[2];
            for (int i=0;i<chunks.length;i++)
                chunks[i] = new ByteChunk();
        }

        /**
         * Among chunks on this channel, picks the one that covers offset with the smallest
         * distance from its start. On a miss, next steps backward cyclically to choose the chunk
         * to refill. On a hit, next is set to the matched chunk, so with two chunks the next miss
         * refills the other one and keeps the one just used.
         */
        private ByteChunk chunkFor(FileChannel channel, long offset) throws IOException {
            int match = -1;
            long dist = 32768;
            for (int i=0;i<chunks.length;i++) {
                if (chunks[i].channel == channel) {
                    long d = offset - chunks[i].start;
                    if (d>=0 && d<chunks[i].bytes.length && d<dist) {
                        dist = d;
                        match = i;
                    }
                }
            }
            if (match < 0) {
                if (--next < 0)
                    next = chunks.length-1;
                chunks[next].fill(channel, offset);
                match = next;
            }
            else
                next = match;
            return chunks[match];
        }

        /**
         * Returns the longest run of cached bytes from offset onward in any chunk of this channel,
         * or 0 if none covers it.
         */
        int bytesCached(FileChannel channel, long offset) {
            int cached = 0;
            for (int i=0;i<chunks.length;i++) {
                if (chunks[i].channel == channel && (offset >= chunks[i].start)) {
                    long l = (chunks[i].start + chunks[i].bytes.length) - offset;
                    if (l>0 && l>cached)
                        cached = (int)l;
                }
            }
            return cached;
        }
    }

    // A class that builds an finalizer that ensures a FileChannel is closed
    // if the parent FileBackedInputStream2 is GC'ed, but doesn't retain a
    // reference to the parent itself.
    private static class ChannelCloser implements Runnable {

        private final FileChannel channel;
        private final String path;

        ChannelCloser(FileChannel channel, File file) {
            this.channel = channel;
            this.path = file==null ? null : file.getPath();
        }

        public void run() {
            // Errors from closing are ignored.
            try { channel.close(); } catch (IOException e) { }
        }

        public String toString() {
            return "closer:"+path;
        }
    }
}
