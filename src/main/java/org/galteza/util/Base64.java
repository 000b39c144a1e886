package org.galteza.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Class to encode and decode Base64 data.
 */
public class Base64 {

    private static final int[] decodeTable;
    private static final int[] encodeTable;

    static {
        // Every byte value starts as -1 (not Base64), so a lookup of any 0–255 value gives either
        // a 6-bit value or an illegal mark.
        decodeTable = new int[256];
        encodeTable = new int[64];
        for (int i = 0; i < decodeTable.length; ++i) {
            decodeTable[i] = -1;
        }
        String t = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < t.length(); ++i) {
            char ch = t.charAt(i);
            decodeTable[ch] = i;
            encodeTable[i] = (byte)ch;
        }
    }

    /**
     * Returns the next byte that takes part in decoding, or a negative value at end of input.
     * Tolerant mode keeps only alphabet characters and '='. Strict mode drops only whitespace and
     * 0, and leaves decodeChar to reject anything else.
     */
    private static int readSignificant(InputStream in, boolean tolerant) throws IOException {
        while (true) {
            int ch = in.read();
            if (ch < 0) {
                return ch;
            } else if (tolerant ? (ch == '=' || decodeTable[ch] != -1) : (ch != '\n' && ch != '\r' && ch != ' ' && ch != '\t' && ch != 0)) {
                return ch;
            }
        }
    }

    private static final int decodeChar(int b) throws IOException {
        if (decodeTable[b] >= 0) {
            return decodeTable[b];
        }
        throw new IOException("Illegal Base64 character 0x" + Integer.toHexString(b));
    }

    /**
     * Returns a stream that decodes Base64 data, using the supplied character
     * stream as input.
     *
     * @param tolerant if true then any character that is neither a Base64
     * character nor padding is skipped; otherwise only whitespace and 0 are skipped.
     */
    public static InputStream getDecoder(final Reader in, boolean tolerant) {
        return getDecoder(new InputStream() {
            public int read() throws IOException {
                // Chars above 0xff are clamped to 0xff, which keeps the lookup inside the
                // 256-entry table and is never a Base64 character. The -1 at end of input passes
                // through unchanged.
                return Math.min(0xff, in.read());
            }
            public void close() throws IOException {
                in.close();
            }
        }, tolerant);
    }

    /**
     * Returns a stream that decodes Base64 data, using the supplied stream as input.
     *
     * @param tolerant if true then any character that is neither a Base64
     * character nor padding is skipped; otherwise only whitespace and 0 are skipped.
     */
    public static InputStream getDecoder(final InputStream in, final boolean tolerant) {
        return new InputStream() {
            int remaining, buffer;
            public void close() throws IOException {
                in.close();
            }
            public int available() throws IOException {
                // This is an estimate: each 4 characters give at most 3 bytes, and whitespace or
                // padding make the real count smaller.
                return (in.available() / 4) * 3;
            }
            public int read() throws IOException {        
                // A whole 4-character group is read at once. Input that ends partway through a
                // group is an error, not a short final group.
                if (remaining == 0) {
                    int ch1 = readSignificant(in, tolerant);
                    if (ch1 < 0) 
                        return -1;
                    int ch2 = readSignificant(in, tolerant);
                    if (ch2 < 0)
                        throw new EOFException("Base64 input is 1 byte too long");
                    int ch3 = readSignificant(in, tolerant);
                    if (ch3 < 0)
                        throw new EOFException("Base64 input is 2 bytes too long");
                    int ch4 = readSignificant(in, tolerant);
                    if (ch4 < 0)
                        throw new IOException("Base64 input is 3 bytes too long");
                    // '=' is only recognised in the last two positions of a group. An '=' earlier
                    // in the group reaches decodeChar and throws.
                    if (ch4 != '=') {
                        buffer = (decodeChar(ch1) << 18) | (decodeChar(ch2) << 12) | (decodeChar(ch3) << 6) | decodeChar(ch4);
                        remaining = 3;
                    } else if (ch3 != '=') {
                        // Three characters give 18 bits. The low 2 bits of the third are padding
                        // and are dropped, leaving 16. E.g. "TWE=": (19<<10)|(22<<4)|(4>>2) =
                        // 0x4D61, the bytes "Ma".
                        buffer = (decodeChar(ch1) << 10) | (decodeChar(ch2) << 4) | (decodeChar(ch3) >> 2);
                        remaining = 2;
                    } else {
                        // Two characters give 12 bits. The low 4 bits of the second are dropped,
                        // leaving one byte.
                        buffer = (decodeChar(ch1) << 2) | (decodeChar(ch2) >> 4);
                        remaining = 1;
                    }
                }
                if (remaining == 0)
                    return -1;
                // Bytes come out most significant first: with 3 remaining the shifts are 16, 8,
                // then 0.
                return (buffer >> (--remaining * 8)) & 255;
            }
        };
    }

    /**
     * Return a Base64 decoded array of bytes based on the input string.
     */
    public static byte[] decode(final String data) {
        if (data == null)
            return null;
        if (data.length() == 0)
            return new byte[0];
        try {
            final int len = data.length();
            InputStream id = getDecoder(new InputStream() {
                int pos = 0;
                public int read() {
                    return (pos == len) ? -1 : Math.min(0xff, data.charAt(pos++));
                }
            }, false);
            int est = (data.length() / 4) * 3;
            ByteArrayOutputStream out = new ByteArrayOutputStream(est);
            int ch;
            while ((ch = id.read()) >= 0) {
                out.write(ch);
            }
            id.close();
            return out.toByteArray();
        } catch (IOException e) {     
            // Illegal characters and truncated groups surface here as IllegalArgumentException,
            // with the IOException as cause.
            throw (IllegalArgumentException)new IllegalArgumentException("IOException").initCause(e);
        }
    }

    /**
     * Returns a stream that encodes data using Base64, and writes it to the supplied writer.
     *
     * @param insertNewlines if true then insert a newline after every 72
     * characters of output
     */
    public static OutputStream getEncoder(final Writer out, final boolean insertNewlines) {
        return getEncoder(new OutputStream() {
            @Override public void write(int b) throws IOException { out.write((char)b); }
            @Override public void flush() throws IOException { out.flush(); }
            @Override public void close() throws IOException { out.close(); }
        }, insertNewlines);
    }

    /**
     * Returns a stream that encodes data using Base64, and writes it to the supplied stream.
     *
     * @param wrap54 if true then insert a newline after every 54 bytes of input
     * (72 characters of output)
     */
    public static OutputStream getEncoder(final OutputStream stream, final boolean wrap54) {
        return new FilterOutputStream(stream) {
            private int bits, pos;
            
            @Override
            public void write(int ch) throws IOException {
                // Bytes are shifted in from the right. After the third byte, bits holds one 24-bit
                // group split into four 6-bit indexes.
                bits = (bits << 8) | (ch & 0xff);
                if ((++pos % 3) == 0) {
                    out.write(encodeTable[(bits >> 18) & 0x3f]);
                    out.write(encodeTable[(bits >> 12) & 0x3f]);
                    out.write(encodeTable[(bits >> 6) & 0x3f]);
                    out.write(encodeTable[(bits) & 0x3f]);
                    bits = 0;
                    // pos counts input bytes since the last flush, so 54 bytes = 18 groups = 72
                    // characters per line.
                    if (wrap54 && (pos % 54) == 0)
                        out.write('\n');
                }
            }
            
            // Flush pads the pending partial group with '=', so flushing in the middle of the data
            // ends a Base64 block there.
            @Override
            public void flush() throws IOException {
                if ((pos % 3) == 1) {
                    // One leftover byte moves to the top of a 24-bit group. Its 8 bits fill two
                    // characters, then "==".
                    bits = bits << 16;
                    out.write(encodeTable[(bits >> 18) & 0x3f]);
                    out.write(encodeTable[(bits >> 12) & 0x3f]);                
                    out.write('=');
                    out.write('=');
                } else if ((pos % 3) == 2) {
                    // Two leftover bytes (16 bits) fill three characters, then one '='.
                    bits = bits << 8;
                    out.write(encodeTable[(bits >> 18) & 0x3f]);
                    out.write(encodeTable[(bits >> 12) & 0x3f]);                
                    out.write(encodeTable[(bits >> 6) & 0x3f]);                
                    out.write('=');
                }
                out.flush();
                // Resetting pos means the further flush done by FilterOutputStream.close writes no
                // second padding.
                pos = 0;
            }
            
            @Override
            public void close() throws IOException {
                flush();
                super.close();
            }
        };
    }
    
    /**
     * Return a Base64 encoded String based on the input bytes.
     */
    public final static String encode(byte[] bytes) {
        if (bytes == null) 
            return null;
        if (bytes.length == 0) 
            return "";
        try {
            // Exact output length is ceil(n/3)*4, e.g. 5 bytes give 8 characters. No newlines are
            // added.
            final StringBuffer sb = new StringBuffer((int)(Math.ceil(bytes.length / 3f) * 4d));
            final OutputStream id = getEncoder(new OutputStream() {
                public void write(int b) { sb.append((char)(b & 0xff)); }
            }, false);
            id.write(bytes);
            id.close();
            return sb.toString();
        } catch (IOException io) {
            throw new RuntimeException("IOException reading from byte array", io);
        }
    }

}
