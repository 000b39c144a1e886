/*
 * Character codes go through the outer font's cmap, then, for a CID-keyed CFF, from CID to glyph;
 * glyphs map back to themselves.
 */
package org.galteza.pdf2;

/**
 * Maps character codes to glyphs for an OpenTypeFont, going through its CFF table where present.
 */
class OpenTypeFont$CffGlyphMap extends GlyphIndexMap.Mapper {

    final CompactFont cff;
    final OpenTypeFont outer;

    OpenTypeFont$CffGlyphMap(OpenTypeFont outer, GlyphIndexMap gim, CompactFont cff) {
        gim.super();
        this.outer = outer;
        this.cff = cff;
    }

    @Override
    int toGlyph(int charcode) {
        int g = outer.cmap.getGlyph(charcode);
        if (cff!=null && cff.isCid()) {
            g = cff.cidToGlyph(g);
        }
        return g;
    }

    @Override
    int toCharCode(int glyph) {
        return glyph;
    }

    @Override
    int[] getGlyphRanges() {
        // The upper bound is the last glyph index, for example 500 glyphs gives {499}; a CID-keyed
        // CFF supplies the count.
        int last = cff!=null && cff.isCid() ? cff.getGlyphCount() : outer.cmap.getNumGlyphs();
        return new int[] { last-1 };
    }
}
