/*
 * Applies one shared ValueRecord to every glyph in coverage. It adjusts the glyph at pos in place
 * through applyValue rather than replacing it, and returns 1, or 0 when the glyph is uncovered.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

class SingleValueAdjust extends FontProgram.LookupTable.LookupSubtable {
    final FontProgram font;
    final SparseArray coverage;
    final FontProgram.ValueRecord valuerecord;

    SingleValueAdjust(FontProgram font, FontProgram.LookupTable lt, SparseArray coverage, FontProgram.ValueRecord valuerecord) {
        lt.super();
        this.font = font;
        this.coverage = coverage;
        this.valuerecord = valuerecord;
    }

    @Override
    int apply(List<FontProgram.Glyph> glyphs, int pos) {
        FontProgram.Glyph glyph = glyphs.get(pos);
        if (coverage.get(glyph.cid) != null) {
            if (PDF.isDebugEnabled("OpenType")) font.trace.append("[Single1: glyph="+glyph+" val="+valuerecord+"]");
            // Only the glyph at pos is adjusted; its neighbours are left untouched.
            glyph.applyValue(valuerecord);
            return 1;
        } else {
            return 0;
        }
    }

    public String toString() {
        return "[Single1: "+valuerecord+"]";
    }
}
