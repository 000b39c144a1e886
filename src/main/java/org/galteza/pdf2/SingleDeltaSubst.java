/*
 * Substitutes each covered glyph with the glyph whose cid is delta higher, returning 1, or 0 when
 * uncovered. For example, cid 0x41 with delta 3 becomes 0x44.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

class SingleDeltaSubst extends FontProgram.LookupTable.LookupSubtable {
    final FontProgram font;
    final SparseArray coverage;
    final int delta;

    SingleDeltaSubst(FontProgram font, FontProgram.LookupTable lt, SparseArray coverage, int delta) {
        lt.super();
        this.font = font;
        this.coverage = coverage;
        this.delta = delta;
    }

    @Override
    int apply(List<FontProgram.Glyph> glyphs, int pos) {
        FontProgram.Glyph glyph = glyphs.get(pos);
        if (coverage.get(glyph.cid) != null) {
            if (PDF.isDebugEnabled("OpenType")) font.trace.append("[Single1: glyph="+glyph+" now "+Integer.toHexString(glyph.cid+delta)+"]");
            // The list slot gets a new Glyph built from the old one, so the old object's cid is
            // not changed here.
            FontProgram.Glyph newglyph = font.new Glyph(glyph);
            newglyph.cid += delta;
            glyphs.set(pos, newglyph);
            return 1;
        } else {
            return 0;
        }
    }

    public String toString() {
        return "[Single1: delta="+delta+"]";
    }
}
