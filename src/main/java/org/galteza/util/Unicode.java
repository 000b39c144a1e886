package org.galteza.util;

/**
 * Conversions between Unicode code points and UTF-16, and tests on code points.
 */
public final class Unicode {

    private Unicode() {
    }

    /**
     * Return the code point made of a high and a low surrogate.
     */
    public static int fromUTF16(int high, int low) {
        return ((high - 0xd800) << 10) + (low - 0xdc00) + 0x10000;
    }

    /**
     * Return the UTF-16 form of a code point above 0xFFFF: the high surrogate in the
     * upper 16 bits and the low surrogate in the lower 16 bits.
     */
    public static int toUTF16(int ch) {
        ch -= 0x10000;
        return ((0xd800 + (ch >> 10)) << 16) | (0xdc00 + (ch & 0x3ff));
    }

    /**
     * Return true if the code point is in one of the Private Use Areas.
     */
    public static boolean isPrivateUse(int ch) {
        return (ch >= 0xe000 && ch <= 0xf8ff) || (ch >= 0xf0000 && ch <= 0xffffd) || (ch >= 0x100000 && ch <= 0x10fffd);
    }
}
