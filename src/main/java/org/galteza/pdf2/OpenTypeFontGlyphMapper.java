package org.galteza.pdf2;

/**
 * Maps character codes to glyphs for an OpenType font, passing them
 * through the CFF font where that applies
 */
class OpenTypeFontGlyphMapper extends GlyphMapper.Mapping {
    
    final OpenTypeFont owner;
    final CffFont cff;
    
    OpenTypeFontGlyphMapper(OpenTypeFont owner, GlyphMapper gm, CffFont cff) {
        gm.super();
        this.owner = owner;
        this.cff = cff;
    }

    @Override
    int glyphForCode(int code) {
        int gid = owner.fontTable.getGlyph(code);
        if (cff==null || !cff.isRemapped()) {
            return gid;
        }
        return cff.remapGlyph(gid);
    }

    @Override
    int codeForGlyph(int gid) {
        return gid;
    }

    @Override
    int[] maxGlyphIndexes() {
        int n = (cff==null || !cff.isRemapped()) ? owner.fontTable.getNumGlyphs() : cff.getGlyphCount();
        return new int[] { n-1 };
    }

}
