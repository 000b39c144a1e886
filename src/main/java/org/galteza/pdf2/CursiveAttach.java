/*
 * Handles a cursive-attachment subtable for one glyph. When sa holds an anchor pair for the glyph
 * at startPos, apply gathers the glyph width from the font, its neighbours at offsets -1 and 1,
 * and its entry and exit flags. It records these in the trace when OpenType debugging is on and
 * returns 1; a glyph without anchors returns 0.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

/**
 * sa maps a cid to an anchor pair, with anchors[0] as entry and anchors[1] as exit, as the trace
 * labels them.
 */
class CursiveAttach extends FontProgram.LookupTable.LookupSubtable {
    final FontProgram font;
    final SparseArray sa;

    CursiveAttach(FontProgram font, FontProgram.LookupTable lt, SparseArray sa) {
        lt.super();
        this.font = font;
        this.sa = sa;
    }

    @Override
    int apply(List<FontProgram.Glyph> glyphs, int startPos) {
        FontProgram.Glyph glyph = glyphs.get(startPos);
        FontProgram.Anchor[] anchors = (FontProgram.Anchor[]) sa.get(glyph.cid);
        if (anchors != null) {
            int w = font.glyphWidth(glyph.cid);
            FontProgram.Glyph before = glyphAt(glyphs, startPos, -1);
            FontProgram.Glyph after = glyphAt(glyphs, startPos, 1);
            // BOTH_PROP sets both the exit and the entry flag.
            boolean hasexit = glyph.properties.get(FontProgram.EXIT_PROP) || glyph.properties.get(FontProgram.BOTH_PROP);
            boolean hasentry = glyph.properties.get(FontProgram.ENTRY_PROP) || glyph.properties.get(FontProgram.BOTH_PROP);
            if (PDF.isDebugEnabled("OpenType")) font.trace.append("[CursiveAttachment: glyph="+glyph+" entry="+anchors[0]+" exit="+anchors[1]+" w="+w+" hasentry="+hasentry+" hasexit="+hasexit+" bf="+before+" af="+after+"]");
            return 1;
        } else {
            return 0;
        }
    }

    public String toString() {
        return "[CursiveAttachment table="+sa+"]";
    }
}
