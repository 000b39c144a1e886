package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encode bytes and write them to the underlying stream according
 * to PDF literal string escaping rules. Printable bytes are written as-is,
 * with a backslash before "(", ")" and "\". Newline, carriage return,
 * backspace, tab and form feed are written as their backslash escapes,
 * and any other control or non-printable byte is written as a \nnn octal sequence.
 */
final class PdfEscapingStream extends FilterOutputStream {

    PdfEscapingStream(OutputStream out) {
        super(out);
    }

    public void write(int data) throws IOException {
        // Masks to 0..255 so a negative byte passed as an int escapes like its unsigned value.
        data &= 255;
        if (data == '\n') {
            super.write('\\');
            super.write('n');
        } else if (data == '\r') {
            super.write('\\');
            super.write('r');
        } else if (data == '\b') {
            super.write('\\');
            super.write('b');
        } else if (data == '\t') {
            super.write('\\');
            super.write('t');
        } else if (data == '\f') {
            super.write('\\');
            super.write('f');
        } else if (data >= ' ' && data <= '~' || data >= 160 && data != 255) {
            if (data == '(' || data == ')' || data == '\\') {
                super.write('\\');
            }
            super.write(data);
        } else {
            super.write('\\');
            // A byte's top digit is at most 3, so three digits are always written. For example,
            // 127 becomes \177, and a following literal digit can't extend the escape.
            super.write((data >> 6) + '0');
            super.write(((data >> 3) & 7) + '0');
            super.write((data & 7) + '0');
        }
    }

    // Deliberately leaves the underlying stream open
    public void close() {
    }
}
