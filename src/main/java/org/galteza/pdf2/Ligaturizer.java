package org.galteza.pdf2;

import java.util.Locale;

/**
 * Replaces the letter sequences ffi, ffl, ff, fi and fl with their ligature characters
 * (U+FB03, U+FB04, U+FB00, U+FB01, U+FB02), where the font defines the ligature.
 */
final class Ligaturizer {
    private static final String[] SEQUENCES = { "ffi", "ffl", "ff", "fi", "fl" };
    private static final char[] LIGATURES = { '\uFB03', '\uFB04', '\uFB00', '\uFB01', '\uFB02' };

    private final PDFFont font;

    Ligaturizer(PDFFont font) {
        this.font = font;
    }

    /**
     * Substitute the ligatures in place and return the new length of the text
     */
    int ligaturize(char[] chars, int off, int len, Locale language) {
        int out = off;
        int end = off+len;
        for (int i=off;i<end;) {
            int found = -1;
            for (int j=0;j<SEQUENCES.length && found<0;j++) {
                String seq = SEQUENCES[j];
                if (i+seq.length() <= end && font.isDefined(LIGATURES[j])) {
                    boolean match = true;
                    for (int k=0;k<seq.length() && match;k++) {
                        match = chars[i+k] == seq.charAt(k);
                    }
                    if (match) {
                        found = j;
                    }
                }
            }
            if (found >= 0) {
                chars[out++] = LIGATURES[found];
                i += SEQUENCES[found].length();
            } else {
                chars[out++] = chars[i++];
            }
        }
        return out-off;
    }
}
