/*
 * Checks the TIFF header and then acts as the typed reader for the rest of the file. The
 * constructor sets the stream's byte order from the first two bytes, so every later multi-byte
 * read uses the file's endianness. Seeks work within the same BackedInputStream.
 */
package org.galteza.tiff;

import java.io.IOException;

import org.galteza.util.BackedInputStream;

class TiffHeaderReader {

    private BackedInputStream input;
    
    TiffHeaderReader(BackedInputStream input) throws IOException {
        this.input = input;
        // The order marker can be read before the byte order is set because both of its bytes are
        // equal.
        int magic = readUnsignedShort();
        if (magic==0x4d4d)
            input.setBigEndian(true);
        else if (magic==0x4949)
            input.setBigEndian(false);
        else
            throw new IOException("TIFF: not a TIFF image - no magic number");
        if (readUnsignedShort()!=42)
            throw new IOException("TIFF: Not a TIFF image - no version marker");
    }

    int getPosition() {
        return input.tell();
    }
    
    void seek(int pos) throws IOException {
        input.seek(pos);
    }
    
    int readUnsignedByte() throws IOException {
        return input.readeof();
    }
    
    int readUnsignedShort() throws IOException {
        return input.readUShort();
    }
    
    int readSignedInt() throws IOException {
        return input.readInt();
    }

    int readSignedByte() throws IOException {
        // Casting to byte makes 0xFF come back as -1.
        return (byte)input.readeof();
    }
    
    int readShort() throws IOException {
        return input.readShort();
    }
    
    int readInt() throws IOException {
        return input.readInt();
    }

    double readRational() throws IOException {
        // Masking through long reads both parts as unsigned 32-bit values, so 0xFFFFFFFF/1 yields
        // 4294967295.0 rather than -1.0.
        return (input.readInt() & 0xffffffffL) / (double)(input.readInt() & 0xffffffffL);
    }

    double readSignedRational() throws IOException {
        return input.readInt() / (double)input.readInt();
    }

    double readFloat() throws IOException {
        return input.readIEEEFloat();
    }

    double readDouble() throws IOException {
        return input.readIEEEDouble();
    }

    void readBytes(byte[] bytes, int off, int len) throws IOException {
        input.readFully(bytes, off, len);
    }
    
    BackedInputStream getInput() {
        return input;
    }
}
