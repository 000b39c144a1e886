package org.galteza.pdf2;

import java.io.OutputStream;

import org.galteza.util.BackedInputStream;

/**
 * A store for temporary data, such as stream content while it is being written.
 * Each piece of data is held in an {@link Entry}: it is written through
 * {@link Entry#getOutputStream}, closed, and then read back as often as needed.
 */
abstract class Cache {

    /**
     * Create a new, empty entry.
     * @param size the expected size in bytes, or 0 if not known
     */
    abstract Entry newEntry(int size);

    abstract static class Entry {
        /**
         * Return the stream to write the data to. Always the same stream for one entry.
         */
        abstract OutputStream getOutputStream();

        /**
         * Finish writing. The data can be read once this is called.
         */
        abstract void close();

        /**
         * Return the number of bytes written.
         */
        abstract int size();

        /**
         * Return a new stream reading the data from the start. Closes the entry first if needed.
         */
        abstract BackedInputStream getInputStream();
    }
}
