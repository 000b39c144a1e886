package org.galteza.pdf2;

// Identity mapping: character codes are used directly as glyph ids.
class FontProgram$2
    extends FontProgram.FontGlyphMapper
{
    final FontProgram owner;

    FontProgram$2(FontProgram program) {
        program.super();
        owner = program;
    }

    /**
     * Codes cover 0 to 0xffff, the two-byte range.
     */
    @Override
    int[] getMaxCodes() {
        return new int[] {
                   0xffff
               };
    }

    @Override
    int codeToGlyph(int i) {
        return i;
    }

    @Override
    int glyphToCode(int i) {
        // The glyph id is returned unchanged, with no range check.
        return i;
    }
}
