package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Defines a charcode table mapping single bytes to characters and back.
 */
final class CharCodeEncoding implements TextEncoding {
    private final char charTable[];
    final byte byteTable[];
    final char minChar, maxChar;

    CharCodeEncoding(String table) {
        // Zero entries are unmapped and never lower min.
        char min = 0xffff, max=0;
        charTable = table.toCharArray();
        // The table must hold at least 256 chars, one per byte value.
        for (int i=0;i<256;i++) {
            char c = charTable[i];
            // Moves these ligature and fullwidth codes down next to the rest so min..max stays
            // small; U+FB01 becomes U+0521.
            if ((c&0xFBFC)==0xFB00) { c-=0xF5E0; } // Shift U+FB00-FB03 and U+FF00-FF03 down
            if (c!=0 && c<min) { min=c; }
            if (c>max) { max=c; }
        }
        minChar=min;
        maxChar=max;
        // One slot per char from minChar to maxChar, so a table spanning U+0020 to U+2122 needs
        // 8451 bytes.
        byteTable=new byte[max-min+1];
        for (int i=0;i<256;i++) {
            char c = charTable[i];
            if ((c&0xFBFC)==0xFB00) { c-=0xF5E0; } // Shift U+FB00-FB03 and U+FF00-FF03 down
            if (c!=0) { 
                // If two codes map to the same char, the higher code wins.
                byteTable[c-min] = (byte)i; 
            }
        }
    }

    /**
     * Encode a single character into a byte; any unsupported characters become
     * a byte 0.
     */
    byte encodeChar(char c) {
        if ((c&0xFBFC)==0xFB00) { c-=0xF5E0; } // Shift U+FB00-FB03 and U+FF00-FF03 down
        // Chars outside the range, and unmapped chars inside it, all encode as 0.
        if (c < minChar || c > maxChar) { return (byte)0; }
        return (byte)byteTable[c-minChar];
    }

    public String read(byte b[],int off,int len) {
        char c[] = new char[len];
        for (int i=0;i<len;i++) {
            c[i] = charTable[b[off+i]&0xFF];
        }
        return new String(c);
    }

    public void write(String s, OutputStream out) throws IOException {
        int l = s.length();
        for (int i=0;i<l;i++) {
            char c = s.charAt(i);
            byte ch = encodeChar(c);
            // Skip unsupported characters, but keep a genuine zero char
            if (ch!=0 || c==0) {
                out.write(ch);
            }
        }
    }
}
