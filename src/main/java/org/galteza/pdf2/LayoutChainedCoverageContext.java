/*
 * Applies a chained context rule in which each glyph position has its own coverage set. Input sets
 * start at the current glyph, backtrack sets run backwards from the glyph before it, and lookahead
 * sets follow the input run. When every set contains its glyph, each packed sublookup entry runs a
 * nested GPOS or GSUB lookup at an offset from the current position, and the input length is
 * returned; otherwise the result is 0.
 */
package org.galteza.pdf2;

import java.util.Arrays;
import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Chained context lookup, coverage format
 */
class LayoutChainedCoverageContext extends OpenTypeLayout.Lookup.Subtable {
  /**
   * One coverage map per position; a position matches only when get returns non-null for its glyph
   * code.
   */
  final SparseArray[] input, backtrack, lookahead;
  final boolean gpos;
  /**
   * Packed entries with the offset in the high 16 bits and the lookup index in the low 16; for
   * example 65539 is 1<<16 | 3, which runs lookup 3 at offset 1.
   */
  final int[] sublookup;
  final OpenTypeLayout outer;

  LayoutChainedCoverageContext(final OpenTypeLayout outer, final OpenTypeLayout.Lookup block, final SparseArray[] input, final SparseArray[] backtrack, final SparseArray[] lookahead, final boolean gpos, final int[] sublookup) { 
    block.super();
    this.outer = outer;
    this.input = input;
    this.backtrack = backtrack;
    this.lookahead = lookahead;
    this.gpos = gpos;
    this.sublookup = sublookup;
  }

  @Override
  int apply(final List glyphs, final int pos) {
    boolean match = true;
    OpenTypeLayout.Glyph glyph;
    // All three loops share match, so the first position that fails skips every remaining check.
    for (int i=0;match && i<input.length;i++) {
      glyph = glyphAt(glyphs,pos,i);
      match = input[i].get(glyph.code) != null;
    }
    for (int i=0;match && i<backtrack.length;i++) {
      glyph = glyphAt(glyphs,pos,-i-1);
      match = backtrack[i].get(glyph.code) != null;
    }
    for (int i=0;match && i<lookahead.length;i++) {
      // Lookahead starts right after the input run: with 2 input sets, lookahead[0] is checked at
      // offset 2.
      glyph = glyphAt(glyphs,pos,i+input.length);
      match = lookahead[i].get(glyph.code) != null;
    }
    if (match) {
      if (PDF.isDebugEnabled("OpenType")) {
        System.out.print("[ChainedContext3: len="+input.length+" pos="+pos+"]");
      }
      boolean rtl = ((OpenTypeLayout.Glyph)glyphs.get(pos)).isRightToLeft();
      OpenTypeLayout.Lookup[] lookups = gpos ? outer.gposLookups : outer.gsubLookups;
      for (int i=0;i<sublookup.length;i++) {
        int pos2 = (sublookup[i]>>16)&0xFFFF;
        OpenTypeLayout.Lookup lookup = lookups[sublookup[i]&0xFFFF];
        for (int ii=0;ii<lookup.getSubtableCount();ii++) {
          OpenTypeLayout.Lookup.Subtable sub = lookup.getSubtable(ii);
          if (sub != null) {
            // The offset is subtracted for right-to-left glyphs and added otherwise, and the
            // subtables of the nested lookup are tried until one applies.
            if (sub.apply(glyphs,pos+(rtl ? -pos2 : pos2)) > 0) break;
          }
        }
      }
      // The input length is returned whether or not any nested lookup applied.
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
    return "[ChainedContext3: back="+Arrays.asList(backtrack)+" input="+Arrays.asList(input)+" ahead="+Arrays.asList(lookahead)+" lookups=["+out+"]]";
  }
}
