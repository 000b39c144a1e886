package org.galteza.util;

import java.text.Bidi;
import java.util.Locale;

/**
 * A run of characters that may hold right-to-left text, reordered from logical
 * to visual order by the Unicode bidirectional algorithm.
 * <p>
 * The status is one of: 0, the text holds right-to-left characters and has not
 * been reordered yet; 1, nothing to reorder; 2, reordered, same characters in
 * a new order; 3, reordered, with characters of right-to-left runs mirrored
 * (so "(" became ")"); 4, reordered, and directional formatting characters were
 * removed, so the length changed.
 */
public class BidiString {

    private final char[] chars;
    private final int offset, length;
    private char[] result;
    private int status;

    /**
     * Wrap a range of a character array. The array itself is only changed by
     * {@link #changeInline}.
     */
    public BidiString(char[] chars, int offset, int length) {
        this.chars = chars;
        this.offset = offset;
        this.length = length;
        this.status = bidiStatus(chars, offset, length);
    }

    /**
     * Return 0 if the range holds right-to-left or directional formatting
     * characters, so needs reordering, or 1 if it does not.
     */
    public static int bidiStatus(char[] chars, int offset, int length) {
        return Bidi.requiresBidi(chars, offset, offset + length) ? 0 : 1;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Reorder the text into visual order. The paragraph direction is
     * right-to-left for Arabic, Hebrew, Yiddish and Urdu locales, and is taken
     * from the first strong character otherwise.
     */
    public void bidi(Locale locale) {
        if (status != 0) {
            return;
        }
        String lang = locale == null ? "" : locale.getLanguage();
        boolean rtl = lang.equals("ar") || lang.equals("he") || lang.equals("iw") || lang.equals("yi") || lang.equals("ji") || lang.equals("ur");
        Bidi bidi = new Bidi(chars, offset, null, 0, length, rtl ? Bidi.DIRECTION_RIGHT_TO_LEFT : Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        int runs = bidi.getRunCount();
        byte[] levels = new byte[runs];
        Integer[] order = new Integer[runs];
        for (int i = 0; i < runs; i++) {
            levels[i] = (byte)bidi.getRunLevel(i);
            order[i] = Integer.valueOf(i);
        }
        Bidi.reorderVisually(levels, 0, order, 0, runs);
        StringBuilder sb = new StringBuilder(length);
        boolean mirrored = false, removed = false;
        for (int r = 0; r < runs; r++) {
            int run = order[r].intValue();
            int start = bidi.getRunStart(run), limit = bidi.getRunLimit(run);
            boolean odd = (bidi.getRunLevel(run) & 1) != 0;
            for (int j = 0; j < limit - start; j++) {
                char c = chars[offset + (odd ? limit - 1 - j : start + j)];
                if (isFormatting(c)) {
                    removed = true;
                    continue;
                }
                if (odd && Character.isMirrored(c)) {
                    char m = mirror(c);
                    mirrored |= m != c;
                    c = m;
                }
                sb.append(c);
            }
        }
        result = sb.toString().toCharArray();
        status = removed ? 4 : mirrored ? 3 : 2;
    }

    /**
     * Copy the reordered characters back over the original range. Only valid
     * when the length has not changed (status 2 or 3).
     */
    public void changeInline() {
        if (status == 2 || status == 3) {
            System.arraycopy(result, 0, chars, offset, length);
        }
    }

    /**
     * Return the number of characters, after reordering if it has been done.
     */
    public int getLength() {
        return result == null ? length : result.length;
    }

    /**
     * Return a character, in visual order if the text has been reordered.
     */
    public char getCharacter(int i) {
        return result == null ? chars[offset + i] : result[i];
    }

    private static boolean isFormatting(char c) {
        return (c >= '\u202A' && c <= '\u202E') || c == '\u200E' || c == '\u200F' || (c >= '\u2066' && c <= '\u2069');
    }

    private static final String MIRRORS = "()<>[]{}\u00AB\u00BB\u2039\u203A\u2264\u2265\u3008\u3009\u300A\u300B";

    private static char mirror(char c) {
        int i = MIRRORS.indexOf(c);
        return i < 0 ? c : MIRRORS.charAt(i ^ 1);
    }
}
