/*
 * Adjusts the positions of a covered glyph and the glyph after it, using a value table indexed by
 * the two glyphs' classes. Classes come from separate class maps for the first and second glyph,
 * and any uncovered code counts as class 0.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Positioning adjustment, pair format 2
 */
class LayoutPairClassAdjust extends OpenTypeLayout.Lookup.Subtable {
  /**
   * Coverage is only tested for presence; classdef1 classifies the first glyph and classdef2 the
   * next one.
   */
  final SparseArray coverage, classdef1, classdef2;
  /**
   * vals[class1][class2] holds two records: index 0 adjusts the first glyph and index 1 adjusts
   * the second.
   */
  final OpenTypeLayout.ValueRecord[][][] vals;
  final OpenTypeLayout outer;

  LayoutPairClassAdjust(final OpenTypeLayout outer, final OpenTypeLayout.Lookup block, final SparseArray coverage, final SparseArray classdef1, final SparseArray classdef2, final OpenTypeLayout.ValueRecord[][][] vals) { 
    block.super();
    this.outer = outer;
    this.coverage = coverage;
    this.classdef1 = classdef1;
    this.classdef2 = classdef2;
    this.vals = vals;
  }

  @Override
  int apply(final List glyphs, final int pos) {
    OpenTypeLayout.Glyph glyph = (OpenTypeLayout.Glyph)glyphs.get(pos);
    if (coverage.get(glyph.code) != null) {
      OpenTypeLayout.Glyph next = glyphAt(glyphs,pos,1);
      Integer c1 = (Integer)classdef1.get(glyph.code);
      Integer c2 = (Integer)classdef2.get(next.code);
      // For example, if the first glyph is class 2 and the next glyph is not in classdef2,
      // vals[2][0] is used.
      int i = (c1 == null ? 0 : c1.intValue());
      int j = (c2 == null ? 0 : c2.intValue());
      glyph.adjust(vals[i][j][0]);
      next.adjust(vals[i][j][1]);
      // Returns 1 even though two glyphs were adjusted.
      return 1;
    }
    return 0;
  }

 @Override
 public String toString() {
    // Prints each row of the class table as (v1 v2) pairs.
    String out = "[";
    for (int i=0;i<vals.length;i++) {
      out += "[";
      for (int j=0;j<vals[i].length;j++) {
        out += "(v1="+vals[i][j][0]+" v2="+vals[i][j][1]+")";
      }
      out += "]";
    }
    out += "]";
    return "[PairAdjustment2 table="+out+"]";
  }   
}
