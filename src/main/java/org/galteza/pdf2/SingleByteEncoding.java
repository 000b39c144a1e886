/*
 * Converts between text and single bytes using a 256-entry character table. Reading indexes that
 * table by unsigned byte. Writing uses a reverse byte table, built in the constructor, that covers
 * minChar to maxChar. A byte of 0 also means "no mapping", so write drops characters that can't be
 * mapped and canConvert rejects them.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/** 
 * <p>Represents a Simple Font encoding, like StandardEncoding.</p>
 */
final class SingleByteEncoding implements TextEncoding {
    private final char[] charTable;
    final byte[] byteTable;
    final char minChar,maxChar;
    private final String name;

    /**
     * The table must have at least 256 characters. Characters FB00–FB03 and FF00–FF03 are shifted
     * down by 0xF5E0 here and in encodeChar so both agree, e.g. FF00 becomes 0920.
     */
    SingleByteEncoding(String table, String name) {
        char minChar=0xffff,maxChar=0;
        this.charTable = table.toCharArray();
        this.name = name;
        for (int i=0;i<256;i++) {
            char c = charTable[i];
            if ((c&0xfbfc) == 0xfb00) { // eg FB00 -> 0520
                c -= 0xf5e0;
            }
            // Zero entries are left out of minChar, so unmapped slots don't widen the reverse
            // table.
            if (c != 0 && c < minChar)
                minChar = c;
            if (c > maxChar)
                maxChar = c;
        }
        this.minChar = minChar;
        this.maxChar = maxChar;
        this.byteTable = new byte[maxChar-minChar+1];
        for (int i=0;i<256;i++) {
            char c = charTable[i];
            if ((c&0xfbfc) == 0xfb00) {
                c -= 0xf5e0;
            }
            // Once an entry is nonzero, a later byte with the same character doesn't replace it.
            if (c != 0 && byteTable[c-minChar] == 0)
                byteTable[c-minChar] = (byte)i;
        }
    }
    
    byte encodeChar(char c) {
        if ((c&0xfbfc) == 0xfb00) {
            c -= 0xf5e0;
        }
        // Characters outside minChar..maxChar return 0, the unmapped marker.
        return (c >= minChar && c <= maxChar) ? byteTable[c - minChar] : 0;
    }
    
    public String read(byte bytes[], int off, int len) {
        char[] text = new char[len];
        for (int i=0;i<len;i++)
            text[i] = charTable[bytes[off+i]&0xFF];
        return new String(text);
    }
    
    public int compare(byte bytes[], int off, int len, String text) {
        int length = Math.min(len,text.length());
        for (int i=0;i<length;i++) {
            int diff = charTable[bytes[off+i]&0xFF] - text.charAt(i);
            if (diff != 0) {
                return diff;
            }
        }
        // When the shared prefix matches, the length difference decides; for example, 3 bytes
        // against a 2-character string gives 1.
        return len-text.length();
    }

    public void write(String string, OutputStream out) throws IOException {
        int length = string.length();
        for (int i=0;i<length;i++) {
            char c = string.charAt(i);
            byte b = encodeChar(c);
            // A 0 byte is written only when the character itself is 0.
            if (b!=0 || c==0) {
                out.write(b);
            }
        }
    }

    public boolean canConvert(String string) {
        int length = string.length();
        for (int i=0;i<length;i++) {
            char c = string.charAt(i);
            if (encodeChar(c) == 0 && c!=0) {
                return false;
            }
        }
        return true;
    }

    public String toString() {
        return name;
    }
}
