package org.galteza.util;

import java.text.BreakIterator;

/**
 * Static helpers for working with characters and strings.
 */
public final class MetaString {

    private MetaString() {
    }

    /**
     * Return true if a line may be broken between the two characters, by the
     * line-breaking rules of the Unicode standard. Breaks fall after a space,
     * not before it, so "a b" may break only between ' ' and 'b'.
     */
    public static boolean canBreakBetween(char c1, char c2) {
        if (Character.isWhitespace(c2)) {
            return false;
        }
        if (c1 < 0x80 && c2 < 0x80 && Character.isLetterOrDigit(c1) && Character.isLetterOrDigit(c2)) {
            return false;
        }
        BreakIterator it = BreakIterator.getLineInstance();
        it.setText(new String(new char[] { c1, c2 }));
        return it.isBoundary(1);
    }

    /**
     * Return the bytes as a string of lower-case hexadecimal digits, two per byte,
     * or "null" for a null array.
     */
    public static String hex(byte[] b) {
        if (b == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b[i] & 0xF, 16));
        }
        return sb.toString();
    }
}
