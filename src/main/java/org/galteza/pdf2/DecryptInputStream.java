/*
 * Decrypts a byte stream with a running 16-bit key. Each cipher byte yields a plain byte and also
 * advances the key. The first read decrypts a fixed number of header bytes only to advance the
 * key, and every later byte is returned decrypted. When hex input is allowed, the header decides
 * whether the rest is read through a hex decoder or as raw binary. Mark and reset save and restore
 * the key together with the source position.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.SemiSeekableInputStream;

/**
 * An InputStream that decrypts eexec-encrypted data from the underlying stream.
 * Closing this stream does not close the underlying stream.
 */
final class DecryptInputStream extends InputStream {
    private final int rvalue;
    private final InputStream stream;
    private final int nvalue;
    private final boolean asciiOk;
    /**
     * Running key. It starts at the seed and is advanced by every byte passed through decryptByte,
     * header bytes included.
     */
    private int key;
    private int markedKey;
    private boolean closed;
    private boolean headerRead;
    private InputStream source;

    DecryptInputStream(int seed, InputStream in, int discard, boolean asciiOk) {
        this.rvalue = seed;
        this.stream = in;
        this.nvalue = discard;
        this.asciiOk = asciiOk;
        this.key = rvalue;
        this.source = stream;
    }

    public int read(byte[] s, int offset, int length) throws IOException {
        if (closed)
            return -1;
        if (length == 0)
            return 0;
        int pos = 0, n = 0;
        while(pos < length && (n = read()) >= 0) {
            s[offset + pos++] = (byte) n;
        }
        // Returns -1 only if no byte was read at all; a short count at end of stream is returned
        // as is.
        return pos == 0 ? -1 : pos;
    }

    public int read() throws IOException {
        int n;
        if (closed)
            return -1;
        // The header is handled on the first read, so constructing the stream reads no input.
        if (!headerRead) {
            headerRead = true;
            byte[] p = new byte[nvalue];
            if (asciiOk) {
                if (!source.markSupported()) {
                    source = new SemiSeekableInputStream(source);
                }
                // The mark lets the header be read again as binary if hex decoding fails.
                source.mark(32);
                ASCIIHexInputStream in = new ASCIIHexInputStream(source);
                try {
                    in.read(p);
                    this.source = in;
                }
                catch (IOException e) {
                    // Not hex encoded: read the header as binary after any leading whitespace
                    source.reset();
                    int b;
                    // Skips space, carriage return, line feed and tab; the first other byte starts
                    // the binary header.
                    while ((b=source.read())==32 || b==13 || b==10 || b==9)
                        ;
                    p[0] = (byte)b;
                    for (int q=1;q<p.length;q++) {
                        p[q] = (byte)source.read();
                    }
                }
            }
            else {
                for (int j = 0; j < p.length;j++) {
                    p[j] = (byte)source.read();
                }
            }
            for (int j = 0; j < p.length;j++) {
                decryptByte(0xff & p[j]);
            }
        }
        n = source.read();
        return n < 0 ? n : decryptByte(n);
    }

    private int decryptByte(int cipher) {
        // Example: with key 0x1234 and cipher 0x56, plain is 0x56 XOR 0x12 = 0x44. The key is then
        // advanced from the cipher byte, not the plain byte.
        int plain = (cipher ^ (key >> 8)) & 0xff;
        key = ((cipher + key) * 52845 + 22719) & 0xffff;
        return plain;
    }

    public String toString() {
        return "decrypt("+rvalue+","+nvalue+","+source+")";
    }

    public void close() {
        this.closed = true;
    }

    public int read(byte[] s) throws IOException {
        return read(s, 0, s.length);
    }

    public boolean markSupported() {
        return source.markSupported();
    }

    public void mark(int limit) {
        source.mark(limit);
        // Without the saved key, bytes replayed after reset would be decrypted with a later key.
        markedKey = key;
    }

    public void reset() throws IOException { 
        source.reset();
        key = markedKey;
    }

    public int available() throws IOException { 
        return source.available();
    }
}
