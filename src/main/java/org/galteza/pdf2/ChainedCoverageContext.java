/*
 * Applies a chained contextual rule given by coverage tables, one per position: input tables start
 * at pos, backtrack tables cover the glyphs before it, and lookahead tables cover the glyphs after
 * the input run. When every position holds a glyph its table covers, each packed sublookup entry
 * runs a nested GSUB or GPOS lookup at an offset from pos. apply then returns the input length, or
 * 0 on any mismatch.
 */
package org.galteza.pdf2;

import java.util.Arrays;
import java.util.List;

import org.galteza.util.SparseArray;

class ChainedCoverageContext extends FontProgram.LookupTable.LookupSubtable {
    final FontProgram font;
    final SparseArray[] lookahead;
    final SparseArray[] input;
    final SparseArray[] backtrack;
    final int[] sublookup;
    final boolean gpos;

    ChainedCoverageContext(FontProgram font, FontProgram.LookupTable lt, SparseArray[] input, SparseArray[] backtrack, SparseArray[] lookahead, boolean gpos, int[] sublookup) {
        lt.super();
        this.font = font;
        this.input = input;
        this.backtrack = backtrack;
        this.lookahead = lookahead;
        this.gpos = gpos;
        this.sublookup = sublookup;
    }

    @Override
    int apply(List<FontProgram.Glyph> glyphs, int pos) {
        boolean match = true;
        for (int i=0;match && i<input.length;i++) {
            FontProgram.Glyph compareGlyph = glyphAt(glyphs, pos, i);
            // A null glyph from glyphAt fails the match rather than counting as class 0, unlike
            // the class-based variant.
            match = compareGlyph != null && input[i].get(compareGlyph.cid) != null;
        }
        for (int j=0;match && j<backtrack.length;j++) {
            FontProgram.Glyph compareGlyph = glyphAt(glyphs,pos,-j-1);
            match = compareGlyph != null && backtrack[j].get(compareGlyph.cid) != null;
        }
        for (int j=0;match && j<lookahead.length;j++) {
            // Lookahead offsets continue after the input run: with 3 input tables, lookahead[0] is
            // checked at offset 3.
            FontProgram.Glyph compareGlyph = glyphAt(glyphs,pos,j+input.length);
            match = compareGlyph != null && lookahead[j].get(compareGlyph.cid) != null;
        }
        if (match) {
            if (PDF.isDebugEnabled("OpenType")) font.trace.append("[ChainedContext3: len="+input.length+" pos="+pos+"]");
            boolean rtl = glyphs.get(pos).isRtl();
            FontProgram.LookupTable[] lookups = gpos ? font.gposLookups : font.gsubLookups;
            for (int j=0;j<sublookup.length;j++) {
                // high 16 bits: glyph offset, low 16 bits: lookup index
                int offset = ((sublookup[j]>>16)&0xffff);
                FontProgram.LookupTable lt = lookups[sublookup[j]&0xffff];
                // Non-null subtables run in order, and the first one returning nonzero ends the
                // loop for this entry.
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
            // Prints each entry as index@offset, so 0x00020005 prints as 5@2.
            s += (sublookup[j]&0xffff)+"@"+(sublookup[j]>>16)+" ";
        }
        return "[ChainedContext3: back="+Arrays.asList(backtrack)+" input="+Arrays.asList(input)+" ahead="+Arrays.asList(lookahead)+" lookups=["+s+"]]";
    }
}
