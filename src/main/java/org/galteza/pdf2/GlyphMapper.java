/*
 * Maps codes to glyph indices for an OpenType font. The font's glyph table gives a glyph, which
 * the CFF glyph map translates further when a CFF file with one is present. Unicode values pass
 * through unchanged. getGlyphRange returns one element, the highest index: {255} for 256 glyphs.
 */
package org.galteza.pdf2;

/* package */ class GlyphMapper extends CIDEncodingMap.CidMapper {
    
    final CFFFile cff;
    final OpenTypeFont activeFont;

    GlyphMapper(OpenTypeFont activeFont, final CIDEncodingMap cidmap, final CFFFile cff) {
        cidmap.super();
        this.activeFont = activeFont;
        this.cff = cff;
    }

    @Override
    int getGlyphIndex(int g) {
        int glyph = activeFont.glyphTable.getGlyph(g);
        return (cff!=null && cff.hasGlyphMap()) ? cff.mapGlyph(glyph) : glyph;
    }
    
    @Override
    int getUnicode(int c) {
        return c;
    }

    @Override
    int[] getGlyphRange() {
        int glyphcount = (cff!=null && cff.hasGlyphMap()) ? cff.getNumMappedGlyphs() : activeFont.glyphTable.getNumGlyphs();
        return new int[] { glyphcount-1 };
    }

}
