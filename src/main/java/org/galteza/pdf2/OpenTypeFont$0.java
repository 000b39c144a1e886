/*
 * Maps character codes to glyphs for an OpenType font: the glyph table lookup comes first, then
 * the CFF glyph mapping when one exists. Glyphs map back to themselves.
 */
package org.galteza.pdf2;

        class OpenTypeFont$0 extends FontProgram.FontGlyphMapper {
            final CFFFontData cff;
            final OpenTypeFont font;
            OpenTypeFont$0(OpenTypeFont font, FontProgram program, CFFFontData implicitcff) { this.font = font; this.cff = implicitcff; program.super(); }
            @Override
            int mapToGlyph(int c) { int g = font.glyphTable.getGlyph(c); return (cff == null || !cff.hasGlyphMapping()) ? g : cff.mapGlyph(g); }
            @Override
            int mapFromGlyph(int g) { return g; }
            /**
             * Gives count minus one; for example, 300 glyphs yields {299}.
             */
            @Override
            int[] getLastIndex() { int l = (cff == null || !cff.hasGlyphMapping()) ? font.glyphTable.getNumGlyphs() : cff.getMappedGlyphCount(); return new int[] { l-1 }; }
        }
