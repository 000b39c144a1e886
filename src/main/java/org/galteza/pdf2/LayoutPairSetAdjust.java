/*
 * Adjusts a covered glyph and the glyph after it when that next glyph is listed among the covered
 * glyph's pair records. Each record names a second glyph code and holds one value record per
 * glyph. The first listed record wins, and the result is 1 on a match and 0 otherwise.
 */
package org.galteza.pdf2;

import java.util.Arrays;
import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Positioning adjustment, pair format 1
 */
class LayoutPairSetAdjust extends OpenTypeLayout.Lookup.Subtable { 
  /**
   * Maps a first-glyph code to its PairValueRecord array.
   */
  final SparseArray coverage;
  final OpenTypeLayout outer;

  LayoutPairSetAdjust(final OpenTypeLayout outer, final OpenTypeLayout.Lookup block, final SparseArray coverage) { 
    block.super();
    this.outer = outer;
    this.coverage = coverage;
  }

  @Override
  int apply(final List glyphs, final int pos) {
    OpenTypeLayout.Glyph glyph = (OpenTypeLayout.Glyph)glyphs.get(pos);
    OpenTypeLayout.PairValueRecord[] vals = (OpenTypeLayout.PairValueRecord[])coverage.get(glyph.code);
    if (vals != null) {
      OpenTypeLayout.Glyph next = glyphAt(glyphs,pos,1);
      // Records are scanned in order, so with duplicate second glyphs only the first record is
      // applied.
      for (int j=0;j<vals.length;j++) {
        if (next.code == vals[j].secondGlyph) {
          if (PDF.isDebugEnabled("OpenType")) System.out.print("[PairAdjustment1: glyph="+glyph+" next="+next+" val1="+vals[j].value1+" val2="+vals[j].value2+"]");
          glyph.adjust(vals[j].value1);
          next.adjust(vals[j].value2);
          return 1;
        }
      }
    }
    return 0;
  }

  @Override
  public String toString() {
    String out = "{";
    for (SparseArray.Iterator it=coverage.iterator(); it.next(); ) {
      out += it.getKey()+"="+Arrays.asList((OpenTypeLayout.PairValueRecord[])it.getValue())+" ";
    }
    // The trailing space is trimmed only when an entry was written, so an empty table prints {}.
    if (out.length() > 1) {
      out = out.substring(0, out.length()-1);
    }
    return "[PairAdjustment1 table="+out+"}]";
  }   
}
