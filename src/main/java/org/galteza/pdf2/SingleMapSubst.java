/*
 * Substitutes a glyph by lookup: coverage maps a covered cid directly to its replacement cid.
 * apply puts a new Glyph with that cid at pos and returns 1, or returns 0 for an unmapped cid.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

class SingleMapSubst extends FontProgram.LookupTable.LookupSubtable {
    final FontProgram font;
    final SparseArray coverage;

    SingleMapSubst(FontProgram font, FontProgram.LookupTable lt, SparseArray coverage) {
        lt.super();
        this.font = font;
        this.coverage = coverage;
    }

    @Override
    int apply(List<FontProgram.Glyph> glyphs, int pos) {
        FontProgram.Glyph glyph = glyphs.get(pos);
        Integer replacement = (Integer)coverage.get(glyph.cid);
        if (replacement != null) {
            if (PDF.isDebugEnabled("OpenType")) font.trace.append("[Single2: glyph="+glyph+" now "+replacement.intValue()+"]");
            FontProgram.Glyph newglyph = font.new Glyph(glyph);
            // Unboxes the Integer; the null case was already excluded above.
            newglyph.cid = replacement;
            glyphs.set(pos, newglyph);
            return 1;
        } else {
            return 0;
        }
    }

    public String toString() {
        return "[Single2: deltas="+coverage+"]";
    }
}
