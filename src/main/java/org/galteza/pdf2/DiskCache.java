/*
 * Holds each cache entry in a byte buffer, and moves it to a temporary file once its written size
 * would pass the threshold. An entry is written through its single output stream, closed, and then
 * read back as a BackedInputStream from whichever store holds it. Writes after close throw.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.galteza.util.BackedInputStream;

/**
 * A {@link Cache} that keeps each entry in memory until it grows past a threshold,
 * and then moves it to a temporary file.
 */
class DiskCache extends Cache {

    private final File directory;
    private final int threshold;

    /**
     * @param directory where temporary files go, or null for the system default
     * @param threshold the size in bytes above which an entry moves to a file; 0 keeps
     * every entry in memory
     */
    DiskCache(File directory, int threshold) {
        this.directory = directory;
        this.threshold = threshold;
    }

    Cache.Entry newEntry(int size) {
        return new DiskEntry(size);
    }

    private final class DiskEntry extends Cache.Entry {
        private ByteArrayOutputStream memory;
        private File file;
        private OutputStream fileOut;
        private int count;
        private boolean closed;
        private final OutputStream out = new OutputStream() {
            public void write(int b) throws IOException {
                // Single bytes go through the array write, so the threshold check applies to them
                // too.
                write(new byte[] { (byte)b }, 0, 1);
            }
            public void write(byte[] b, int off, int len) throws IOException {
                if (closed)
                    throw new IOException("Cache entry closed");
                // The check runs before each write. With threshold 1000 and 900 bytes held, a
                // 200-byte write copies the 900 bytes to the file and then writes the 200 there.
                // The switch happens at most once, since file stays set.
                if (file == null && threshold > 0 && count + len > threshold) {
                    file = File.createTempFile("pdf", ".tmp", directory);
                    // Temporary files are removed when the JVM exits.
                    file.deleteOnExit();
                    fileOut = new FileOutputStream(file);
                    memory.writeTo(fileOut);
                    // From here on the data lives only in the file.
                    memory = null;
                }
                if (file == null)
                    memory.write(b, off, len);
                else
                    fileOut.write(b, off, len);
                count += len;
            }
            public void close() {
                DiskEntry.this.close();
            }
        };

        DiskEntry(int size) {
            // A size of zero or less falls back to a 256-byte starting capacity. The size only
            // sets the buffer's starting capacity, not a limit.
            memory = new ByteArrayOutputStream(size > 0 ? size : 256);
        }

        OutputStream getOutputStream() {
            return out;
        }

        void close() {
            if (!closed) {
                closed = true;
                if (fileOut != null) {
                    try {
                        fileOut.close();
                    } catch (IOException e) {
                        throw PDFObject.wrapException(e);
                    }
                }
            }
        }

        int size() {
            return count;
        }

        BackedInputStream getInputStream() {
            // Closing first flushes and releases the file stream, so the reader sees every byte,
            // and any later write fails.
            close();
            if (file == null)
                return BackedInputStream.getInstance(memory.toByteArray());
            try {
                return BackedInputStream.getInstance(file);
            } catch (IOException e) {
                throw PDFObject.wrapException(e);
            }
        }
    }
}
