package org.galteza.pdf2;

/**
 * Maps character codes through the owner's cmap. When utf16 is set, codes are converted with
 * PDFFont.toUTF16 first.
 */
class FontProgram$1
    extends FontProgram.FontGlyphMapper
{
    final boolean utf16;
    final FontProgram owner;

    FontProgram$1(FontProgram program, boolean _utf16) {
        program.super();
        owner = program;
        utf16 = _utf16;
    }

    int[] getMaxCodes() {
        return new int[] {
                   owner.cmap.getMaxCode()
               };
    }

    int codeToGlyph(int i) {
        int j = i;
        if(utf16)
            j = PDFFont.toUTF16(i);
        return owner.cmap.getCID(j);
    }

    /**
     * Accepted only if the code maps back to the same glyph, otherwise 0. With utf16, a two-char
     * string is packed as first<<16|second.
     */
    int glyphToCode(int i) {
        String s = owner.unicodeMap.getUnicode(i);
        int j = 0;
        int code = 0;
        if(s != null)
            if(s.length() == 1)
                j = owner.cmap.getCID(code = s.charAt(0));
            else
            if(utf16 && s.length() == 2)
                j = owner.cmap.getCID(code = s.charAt(0) << 16 | s.charAt(1));
        if(j == i)
            return code;
        else
            return 0;
    }
}
