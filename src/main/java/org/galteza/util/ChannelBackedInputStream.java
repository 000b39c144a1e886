/*
 * Reads a region of a file through a FileChannel, staging bytes in an 8192-byte window that is
 * cached per thread in a ThreadLocal and shared by every stream read on that thread. Sub-streams
 * reuse the root stream's channel and add their own start, so start+position is an absolute offset
 * in the file. A read refills the window whenever it belongs to a different channel or does not
 * cover that offset. writeTo copies channel to channel with transferTo when the target is a file,
 * and otherwise uses the superclass copy.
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
 * A BackedInputStream that's backed by a FileChannel.
 */
final class ChannelBackedInputStream extends BackedInputStream {

    // One window per thread, shared by all streams read on that thread
    private static final ThreadLocal windowCache = new ThreadLocal() {
        protected Object initialValue() {
            return new ChannelWindow();
        }
    };

    private final File sourceFile;       // The File if opened as-per-parameter
    private final ChannelBackedInputStream parent;
    private FileChannel channel;                // Channel that's open on the file
    private final int start, length;      // start and length of stream as represented by this BackedInputStream
    private ChannelWindow window;                  // The window for this stream, or null if never read from

    private int position;               // position relative to the BackedInputStream
    
    ChannelBackedInputStream(File file) throws IOException {
        parent = null;
        this.sourceFile = file;
        channel = new FileInputStream(file).getChannel(); // We don't work with write-modes
        start = 0;
        length = (int) channel.size();
    }
    
    ChannelBackedInputStream(FileInputStream in) throws IOException {
        parent = null;
        sourceFile = null;
        channel = in.getChannel();
        start = 0;
        length = (int) channel.size();
    }
    
    private ChannelBackedInputStream(ChannelBackedInputStream parent, int offset, int length) {
        if (offset + length > parent.length() || offset < 0 || length < 0) {
            throw new IllegalArgumentException();
        }
        // Parents are flattened: a sub-stream of a sub-stream records the root stream as its
        // parent, while start accumulates the offsets, so start is an absolute file position.
        this.parent = parent.parent == null ? parent : parent.parent;
        this.sourceFile = null;
        channel = this.parent.channel;
        start = offset + parent.start;
        this.length = length;
    }

    public boolean isFileBased() {
        return true;
    }

    public BackedInputStream createSubStream(int offset, int length) {
        if (length == -1) {
            length = length() - offset;
        }
        return new ChannelBackedInputStream(this, offset, length);
    }
    
    public void seek(int position) throws IOException {
        if (position < 0 || position > length) {
            throw new IOException();
        }
        this.position = position;
    }
    
    public int tell() {
        return position;
    }
    
    public int length() {
        return length;
    }
    
    public int available() {
        // This is 0 before the first read or when the window doesn't cover the current position.
        // Otherwise it counts the bytes in the window from the current position, up to the stream end.
        if (window == null || start + position < window.windowStart || start + position >= window.windowStart + window.byteBuffer.capacity()) {
            return 0;
        }
        // For example start 0, window start 0, position 8000 and length 20000 gives min(12000,
        // 192) = 192.
        return Math.min(length-position, window.byteBuffer.capacity() - (start + position - window.windowStart));
    }
    
    public void close() throws IOException {
        // Only the root owns the channel. Closing it also detaches this thread's window from the
        // channel so a later read refills, and drops the thread's cached window; a sub-stream
        // close just forgets its references, and a later read reopens through the root.
        if (parent == null && channel != null) {
            channel.close();
            if (window != null) {
                window.windowChannel = null;
            }
            try {
                windowCache.remove();
            }
            catch (Throwable e) {
                // ignore
            }
        }
        window = null;
        channel = null;
    }

    // Open the channel if it isn't open already. Associate with a window if possible.
    private FileChannel openChannel() throws IOException {
        // A sub-stream's channel goes stale when the root has been closed and reopened, so it is
        // fetched again from the root; a root built from a FileInputStream has no file to reopen.
        if (channel == null || (parent != null && channel != parent.channel)) {
            if (parent == null) {
                if (sourceFile == null) {
                    throw new IOException("Channel is closed");
                }
                channel = new FileInputStream(sourceFile).getChannel();
            }
            else {
                channel = parent.openChannel();
            }
        }
        if (window == null) {
            window = (ChannelWindow) windowCache.get();
        }
        return channel;
    }
    
    public int read() throws IOException {
        if (position == length) {
            return -1;
        }
        FileChannel channel = openChannel();
        // Refills when the window holds another channel's data, such as another stream read on
        // this thread, or does not cover the absolute position start+position.
        if (window.windowChannel != channel || start+position < window.windowStart || start+position >= window.windowStart + window.byteBuffer.capacity() ) {
            window.fill(channel, position+start);
        }
        // The window index is the absolute position minus windowStart; for start 1000, windowStart
        // 1000 and position 5 this is byte 5.
        return (int) window.bytes[start-window.windowStart+position++] & 255;
    }
    
    public int read(byte[] data, int offset, int len) throws IOException {
        if (position == length) {
            return -1;
        }
        FileChannel channel = openChannel();
        if (window.windowChannel != channel || start+position < window.windowStart || start+position >= window.windowStart + window.byteBuffer.capacity()) {
            window.fill(channel, position+start);
        }
        // Copies only what the window holds from the position, so a read can return fewer bytes
        // than asked even before the end.
        int remaining = available();
        if (len > remaining) {
            len = remaining;
        }
        System.arraycopy(window.bytes, start-window.windowStart+position, data, offset, len);
        position += len;
        return len;
    }
    
    public void writeTo(OutputStream out, int length) throws IOException {
        FileChannel channel = null;
        MessageDigest signature = null;
        // Flushes the output first so bytes buffered ahead of this copy reach the file before
        // transferTo appends to its channel; a CountingOutputStream with a message digest goes to
        // the superclass copy instead.
        if (out instanceof FileOutputStream) {
            FileOutputStream fos = (FileOutputStream) out;
            fos.flush();
            channel = fos.getChannel();
        }
        else if (out instanceof CountingOutputStream && ((CountingOutputStream) out).getOutputStream() instanceof FileOutputStream) {
            CountingOutputStream cos = (CountingOutputStream) out;
            signature = cos.getMessageDigest();
            if (signature == null) {
                cos.flushBuffer();
                FileOutputStream fos = (FileOutputStream) ((CountingOutputStream) out).getOutputStream();
                fos.flush();
                channel = fos.getChannel();
            }
        }
        if (signature == null && channel != null) {
            if (length == -1) {
                length = length() - tell();
            }
            int count = length;
            int position = start + tell();
            FileChannel readChannel = openChannel();
            while (count > 0) {
                // transferTo may move fewer bytes than asked, so the loop continues by the
                // returned count, moving at most 16777216 bytes per call.
                long x = readChannel.transferTo(position, Math.min(count, 16777216), channel);
                count -= x;
                position += x;
            }
            // Keeps this stream's position, and a counting stream's position, in step with the
            // bytes moved on the channel.
            this.position += length;
            if (out instanceof CountingOutputStream) {
                ((CountingOutputStream) out).incrementPosition(length);
            }
        }
        else {
            super.writeTo(out, length);
        }
    }
    
    private static class ChannelWindow {
    
        final java.nio.ByteBuffer byteBuffer;         // A buffer to hold buffer data in
        final byte[] bytes;                 // byteBuffer, as an array
        FileChannel windowChannel;          // The channel being windowed
        int windowStart = Integer.MAX_VALUE;// channel window starts at this position in the file
        
        ChannelWindow() {
            byteBuffer = java.nio.ByteBuffer.allocate(8192);
            bytes = byteBuffer.array();
        }

        /*
         * Fill the window
         */
        void fill(FileChannel channel, int position) throws IOException {
            windowChannel = channel;
            // The window is pulled back so it ends at the file end when the position is near it;
            // for a 10000-byte file and position 9000 it starts at 1808, and for files under 8192
            // bytes it starts at 0.
            int start = Math.max(0, Math.min((int) (channel.size()-byteBuffer.capacity()), position));
            int count = Math.min(byteBuffer.capacity(), (int) channel.size());
            byteBuffer.position(0);
            int i, buffered = start;
            windowStart = start;
            while (count > 0) {
                // Reads at an absolute channel position, so the channel's own position is left
                // unchanged; reaching end of file before count bytes is an error.
                i = channel.read(byteBuffer, buffered);
                if (i < 0) {
                    throw new IOException("Unexpected end of file");
                }
                buffered += i;
                count -= i;
            }
        }
        
    }

}
