/*
 * Applies a per-glyph ValueRecord. sa maps a cid to its own record, which applyValue applies in
 * place to the glyph at pos before returning 1; an unmapped cid returns 0.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

class SingleValueMap extends FontProgram.LookupTable.LookupSubtable {
    final FontProgram font;
    final SparseArray sa;

    SingleValueMap(FontProgram font, FontProgram.LookupTable lt, SparseArray sa) {
        lt.super();
        this.font = font;
        this.sa = sa;
    }

    @Override
    int apply(List<FontProgram.Glyph> glyphs, int pos) {
        FontProgram.Glyph glyph = glyphs.get(pos);
        FontProgram.ValueRecord value = (FontProgram.ValueRecord)sa.get(glyph.cid);
        if (value != null) {
            if (PDF.isDebugEnabled("OpenType")) font.trace.append("[Single2: glyph="+glyph+" val="+value+"]");
            glyph.applyValue(value);
            return 1;
        } else {
            return 0;
        }
    }

    public String toString() {
        return "[Single2: "+sa+"]";
    }
}
