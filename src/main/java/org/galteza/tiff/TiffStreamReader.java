package org.galteza.tiff;

import java.io.IOException;

import org.galteza.util.BackedInputStream;

/**
 * TiffStreamReader reads the primitive TIFF types over a {@link BackedInputStream},
 * honouring the byte order declared in the TIFF header. To get an <code>InputStream</code> that
 * decodes a strip or tile, use the {@link StripDecoder} class.
 */
class TiffStreamReader {

    private final BackedInputStream stream;
    private final boolean bigEndian;

    /**
     * Create a reader over the specified stream, checking the TIFF header
     * and setting the byte order of the stream from it.
     */
    TiffStreamReader(BackedInputStream stream) throws IOException {
        this.stream = stream;
        // getPosition returns an int, so streams longer than Integer.MAX_VALUE bytes are refused
        // here.
        if (stream.length() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Stream too large");
        }
        // The marker is "MM" (0x4D4D, big-endian) or "II" (0x4949, little-endian). Both bytes are
        // equal, so it reads the same in either order before the byte order is known.
        int m = (int)readUnsignedShort();
        if (m == 0x4D4D) {
            bigEndian = true;
            stream.setBigEndian(true);
        } else if (m == 0x4949) {
            bigEndian = false;
            stream.setBigEndian(false);
        } else {
            throw new IOException("TIFF: not a TIFF image - no magic number");
        }
        // Read after the byte order is set, so 42 is decoded in the file's own order.
        if (readUnsignedShort() != 42) {
            throw new IOException("TIFF: Not a TIFF image - no version marker");
        }
    }

    void prefetch(long offset, int length) throws IOException {
        stream.fetch(offset, length);
    }

    /**
     * Check whether the current TIFF file is big-endian (Motorola byte ordering) or little-endian (Intel
     * byte ordering)
     */
    boolean isBigEndian() {
        return bigEndian;
    }

    int getPosition() {
        // The constructor rejects longer streams, so the position fits in an int.
        return (int)stream.tell();
    }

    void seek(long position) throws IOException {
        stream.seek(position);
    }

    /**
     * Read an unsigned byte from the image stream
     * @exception IOException if an IO error occurs
     */
    int readByte() throws IOException {
        return stream.readeof();
    }

    /**
     * Read an unsigned 16 bit short value from the TIFF stream.
     * @exception IOException if an IO error occurs
     */
    int readUnsignedShort() throws IOException {
        return stream.readUShort();
    }

    /** 
     * Read a 32-bit integer from the TIFF stream.
     * @exception IOException if an IO error occurs
     */
    int readInt() throws IOException {
        return (int)stream.readInt();
    }

    /**
     * Read a signed byte from the image stream
     * @exception IOException if an IO error occurs
     */
    int readSignedByte() throws IOException {
        // The cast sign-extends, e.g. 0xFF becomes -1.
        return (byte)stream.readeof();
    }

    /**
     * Read a signed 16 bit short value from the TIFF stream.
     * @exception IOException if an IO error occurs
     */
    int readShort() throws IOException {
        return stream.readShort();
    }

    /** 
     * Read a signed 32-bit integer from the TIFF stream.
     * @exception IOException if an IO error occurs
     */
    int readInt32() throws IOException {
        return (int)stream.readInt();
    }

    /** 
     * Read an unsigned rational from the image stream
     * @exception IOException if an IO error occurs
     */
    double readUnsignedRational() throws IOException {
        // Both halves are masked to unsigned before dividing, e.g. 0xFFFFFFFF/1 gives 4294967295
        // rather than -1. A zero denominator gives infinity or NaN, not an exception.
        return ((double)(stream.readInt()&0xFFFFFFFFl) / (double)(stream.readInt()&0xFFFFFFFFl));
    }

    /** 
     * Read a signed rational from the image stream
     * @exception IOException if an IO error occurs
     */
    double readSignedRational() throws IOException {
        // The numerator is read first. Division by zero yields infinity or NaN.
        return (double)stream.readInt() / (double)stream.readInt();
    }

    /** 
     * Read an IEEE single-precision floating point from the image stream
     * @exception IOException if an IO error occurs
     */
    double readIeeeFloat() throws IOException {
        return stream.readIEEEFloat();
    }

    /** 
     * Read an IEEE double-precision floating point from the image stream
     * @exception IOException if an IO error occurs
     */
    double readDouble() throws IOException {
        // Each readInt already honours the byte order. The high word comes first in big-endian
        // files and second in little-endian ones.
        long i1 = stream.readInt()&0xFFFFFFFFl;
        long i2 = stream.readInt()&0xFFFFFFFFl;
        long v;
        if (bigEndian) {
            v = ((i1<<32) | i2);
        } else {
            v = ((i2<<32) | i1);
        }
        return Double.longBitsToDouble(v);
    }

    /**
     * Return the length of this TIFF stream
     */
    public long length() {
        return stream.length();
    }

    /**
     * Return the underlying {@link BackedInputStream}.
     */
    BackedInputStream getStream() {
        return stream;
    }

}
