/*
 * Decodes hex-digit text into bytes: each pair of digits yields one byte, whitespace is skipped,
 * and '>' or the end of the wrapped input ends the data, after which every read returns -1.
 */
package org.galteza.pdf2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class AsciiHexInputStream extends FilterInputStream {

    private boolean endOfData = false;

    AsciiHexInputStream(InputStream in) {
        super(in);
    }

    /**
     * Built from single-byte reads; returns how many bytes were stored, and -1 only when no byte
     * could be read at all.
     */
    @Override
    public int read(byte b[], int offset, int length) throws IOException {
        int i = offset;
        for (i=offset;i<offset+length;i++) {
            int c = read();
            if (c < 0) {
                return i == offset ? -1 : i - offset;
            }
            b[i] = (byte)c;
        }
        return length;
    }

    /**
     * A lone digit before the end marker is treated as the high half with a zero low half, so "A>"
     * yields 0xA0 and then -1. With no pending digit, d is still -1 and end of data is reported.
     * Any other non-whitespace character throws an IOException.
     */
    @Override
    public int read() throws IOException {
        if (endOfData)
            return -1;
        int nybbles = 0;
        int d = -1;
        while (true) {
            int c = in.read();
            if (c < 0 || c == '>') {
                endOfData = true;
                return d;
            } else if (c == '\r' || c == '\n' || c == ' ' || c == '\t') {
                // ignore
            } else {
                int nybble = c >= '0' && c <= '9' ? c - '0' :
                             c >= 'A' && c <= 'F' ? c - 'A' + 10 :
                             c >= 'a' && c <= 'f' ? c - 'a' + 10 : -1;
                if (nybble < 0)
                    throw new IOException("Illegal hex digit 0x"+Integer.toHexString(c));
                if (nybbles == 0) {
                    d = nybble << 4;
                    nybbles = 1;
                } else {
                    return d | nybble;
                }
            }
        }
    }
}
