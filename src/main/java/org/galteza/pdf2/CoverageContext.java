/*
 * Applies a contextual rule given by one coverage table per input position. If the glyphs at
 * offsets 0, 1, and so on from pos are each covered by the matching table, every packed sublookup
 * entry applies a nested GSUB or GPOS lookup at its offset, and apply returns input.length. Any
 * null or uncovered glyph returns 0 without changes.
 */
package org.galteza.pdf2;

import java.util.Arrays;
import java.util.List;

import org.galteza.util.SparseArray;

class CoverageContext extends FontProgram.LookupTable.LookupSubtable {
    final FontProgram font;
    final SparseArray[] input;
    final int[] sublookup;
    final boolean gpos;

    CoverageContext(FontProgram font, FontProgram.LookupTable lt, SparseArray[] input, boolean gpos, int[] sublookup) {
        lt.super();
        this.font = font;
        this.input = input;
        this.gpos = gpos;
        this.sublookup = sublookup;
    }

    @Override
    int apply(List<FontProgram.Glyph> glyphs, int pos) {
        boolean match = true;
        for (int i=0;match && i<input.length;i++) {
            FontProgram.Glyph compareGlyph = glyphAt(glyphs, pos, i);
            // The null check comes first so the cid lookup never reads a null glyph.
            match = compareGlyph != null && input[i].get(compareGlyph.cid) != null;
        }
        if (match) {
            if (PDF.isDebugEnabled("OpenType")) font.trace.append("["+(gpos?"GPOS":"GSUB")+" Context3: len="+input.length+" pos="+pos+"]");
            boolean rtl = glyphs.get(pos).isRtl();
            FontProgram.LookupTable[] lookups = gpos ? font.gposLookups : font.gsubLookups;
            for (int j=0;j<sublookup.length;j++) {
                // high 16 bits: glyph offset, low 16 bits: lookup index
                int offset = ((sublookup[j]>>16)&0xffff);
                FontProgram.LookupTable lt = lookups[sublookup[j]&0xffff];
                // Non-null subtables of the nested lookup run in order until one of them
                // applies.
                for (int k=0;k<lt.getSubtableCount();k++) {
                    FontProgram.LookupTable.LookupSubtable ls = lt.getSubtable(k);
                    if (ls != null && ls.apply(glyphs, pos+(rtl ? -offset : offset)) != 0) break;
                }
            }
            return input.length;
        } else {
            return 0;
        }
    }

    public String toString() {
        String s = "";
        for (int j=0;j<sublookup.length;j++) {
            // Entries print as index@offset.
            s += (sublookup[j]&0xffff)+"@"+(sublookup[j]>>16)+" ";
        }
        return "["+(gpos ? "GPOS" : "GSUB")+" Context3: input="+Arrays.asList(input)+" lookups=["+s+"]]";
    }
}
