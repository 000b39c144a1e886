package org.galteza.pdf2;

/**
 * Thrown when text can't be written in a font, for example when a simple font has no free
 * code left for another glyph. The caller may retry with a new copy of the font.
 */
class FontException extends Exception {
    FontException(String message) {
        super(message);
    }
}
