/*
 * Applies a context rule in which each input position has its own coverage set, beginning at the
 * current glyph. If every position is covered, each packed sublookup entry runs the matching
 * subtable of a nested GPOS or GSUB lookup at its offset, and the number of input positions is
 * returned; otherwise the result is 0.
 */
package org.galteza.pdf2;

import java.util.Arrays;
import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Context lookup, coverage format
 */
class LayoutCoverageContext extends OpenTypeLayout.Lookup.Subtable {
  /**
   * One coverage map per input position; a non-null get means that position matches.
   */
  final SparseArray[] input;
  final boolean gpos;
  /**
   * Entries pack an offset in the high 16 bits and a lookup index in the low 16, with the offset
   * subtracted for right-to-left glyphs.
   */
  final int[] sublookup;
  final OpenTypeLayout outer;

  LayoutCoverageContext(final OpenTypeLayout outer, final OpenTypeLayout.Lookup block, final SparseArray[] input, final boolean gpos, final int[] sublookup) { 
    block.super();
    this.outer = outer;
    this.input = input;
    this.gpos = gpos;
    this.sublookup = sublookup;
  }

  @Override
  int apply(final List glyphs, final int pos) {
    boolean match = true;
    OpenTypeLayout.Glyph inputGlyph;
    // The loop stops at the first uncovered position; with no input sets, match stays true.
    for (int i=0;match && i<input.length;i++) {
      inputGlyph = glyphAt(glyphs,pos,i);
      match = input[i].get(inputGlyph.code) != null;
    }
    if (match) {
      if (PDF.isDebugEnabled("OpenType")) System.out.print("["+(gpos ? "GPOS" : "GSUB")+" Context3: len="+input.length+" pos="+pos+"]");
      // Direction is taken from the current glyph alone and used for every nested entry.
      boolean rtl = ((OpenTypeLayout.Glyph)glyphs.get(pos)).isRightToLeft();
      OpenTypeLayout.Lookup[] lookups = gpos ? outer.gposLookups : outer.gsubLookups;
      for (int i=0;i<sublookup.length;i++) {
        int pos2 = (sublookup[i]>>16)&0xFFFF;
        OpenTypeLayout.Lookup lookup = lookups[sublookup[i]&0xFFFF];
        for (int ii=0;ii<lookup.getSubtableCount();ii++) {
          OpenTypeLayout.Lookup.Subtable sub = lookup.getSubtable(ii);
          if (sub != null) {
            if (sub.apply(glyphs,pos+(rtl ? -pos2 : pos2)) > 0) break;
          }
        }
      }
      // The input count is returned even when no nested subtable applied.
      return input.length;
    }
    return 0;
  }
    
  @Override
  public String toString() {
    String out = "";
    for (int i=0;i<sublookup.length;i++) {
      // Each entry prints as lookupIndex@offset.
      out += (sublookup[i]&0xFFFF)+"@"+(sublookup[i]>>16)+" ";
    }
    return "["+(gpos ? "GPOS" : "GSUB")+" Context3: input="+Arrays.asList(input)+" lookups=["+out+"]]";
  }
}
