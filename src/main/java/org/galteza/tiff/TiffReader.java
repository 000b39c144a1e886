/*
 * Reads the TIFF header to set the byte order of the shared stream, then offers typed reads of
 * field values and positioning over that stream. The constructor must succeed before any other
 * use, and it leaves the stream just past the version marker. The stream is later handed to strip
 * and tile readers through getStream.
 */
package org.galteza.tiff;

import java.io.IOException;

import org.galteza.util.BackedInputStream;

class TiffReader {

    private BackedInputStream source;

    TiffReader(BackedInputStream source) throws IOException {
        this.source = source;
        // Both bytes of the byte-order mark are equal, so it reads the same before the order is
        // known; 0x4d4d means big-endian and 0x4949 little-endian.
        int magic = readUShort();
        if (magic == 0x4d4d) {
            source.setBigEndian(true);
        } else if (magic == 0x4949) {
            source.setBigEndian(false);
        } else {
            throw new IOException("TIFF: not a TIFF image - no magic number");

        }
        // The fixed value 42 follows, read in the byte order just chosen.
        if (readUShort() != 42) {
            throw new IOException("TIFF: Not a TIFF image - no version marker");
        }
    }

    long position() {
        return source.tell();
    }

    void seek(long pos) throws IOException {
        source.seek((int) pos);
    }

    int readByte() throws IOException {
        return source.readeof();
    }

    int readUShort() throws IOException {
        return source.readUShort();
    }

    int readInt() throws IOException {
        return source.readInt();
    }

    int readSignedByte() throws IOException {
        // The cast to byte sign-extends the value, giving -128 to 127.
        return (byte) source.readeof();
    }

    int readShort() throws IOException {
        return source.readShort();
    }

    int readOffset() throws IOException {
        return source.readInt();
    }

    /**
     * Reads the numerator then the denominator, each masked to unsigned 32 bits; a zero
     * denominator gives infinity or NaN rather than an error.
     */
    double readRational() throws IOException {
        return (double) (source.readInt() & 0xffffffffL) / (double) (source.readInt() & 0xffffffffL);
    }

    /**
     * Same layout as readRational, but both values are taken as signed.
     */
    double readSignedRational() throws IOException {
        return (double) source.readInt() / (double) source.readInt();
    }

    double readFloat() throws IOException {
        return source.readIEEEFloat();
    }

    double readDouble() throws IOException {
        return source.readIEEEDouble();
    }

    void readFully(byte[] buf, int off, int len) throws IOException {
        source.readFully(buf, off, len);
    }

    BackedInputStream getStream() {
        return source;
    }
}
