/*
 * Adjusts a specific glyph pair. sa maps the cid at pos to PairValue entries, and the first entry
 * whose secondGlyph equals the cid at offset 1 applies value1 to the first glyph and value2 to the
 * second, returning 1. An uncovered glyph, a missing next glyph, or no matching entry returns 0.
 */
package org.galteza.pdf2;

import java.util.Arrays;
import java.util.List;

import org.galteza.util.SparseArray;

class PairSetAdjust extends FontProgram.LookupTable.LookupSubtable {
    final FontProgram font;
    final SparseArray sa;

    PairSetAdjust(FontProgram font, FontProgram.LookupTable lt, SparseArray sa) {
        lt.super();
        this.font = font;
        this.sa = sa;
    }

    @Override
    int apply(List<FontProgram.Glyph> glyphs, int pos) {
        FontProgram.Glyph glyph = glyphs.get(pos);
        FontProgram.PairValue[] values = (FontProgram.PairValue[])sa.get(glyph.cid);
        if (values != null) {
            FontProgram.Glyph nextGlyph = glyphAt(glyphs, pos, 1);
            if (nextGlyph != null) {
                // This is a linear scan, so with duplicate secondGlyph entries only the first
                // counts.
                for (int j=0;j<values.length;j++) {
                    if (nextGlyph.cid == values[j].secondGlyph) {
                        if (PDF.isDebugEnabled("OpenType")) font.trace.append("[PairAdjustment1: glyph="+glyph+" next="+nextGlyph+" val1="+values[j].value1+" val2="+values[j].value2+"]");
                        glyph.applyValue(values[j].value1);
                        nextGlyph.applyValue(values[j].value2);
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    public String toString() {
        String s = "";
        for (SparseArray.Iterator i=sa.iterator();i.next();) {
            s += i.getKey()+"="+Arrays.asList((Object[])i.getValue())+" ";
        }
        // Drops the trailing space after the last entry.
        if (s.length() > 0) s = s.substring(0, s.length()-1);
        return "[PairAdjustment1 table={"+s+"}";
    }
}
