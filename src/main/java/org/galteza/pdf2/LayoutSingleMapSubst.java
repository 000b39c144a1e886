/*
 * Substitutes each covered glyph with the code its coverage entry maps to, and returns 1 when it
 * does.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Substitution, single format 2
 */
class LayoutSingleMapSubst extends OpenTypeLayout.Lookup.Subtable {
  /**
   * Maps a glyph code directly to its substitute code.
   */
  final SparseArray coverage;
  final OpenTypeLayout outer;

  LayoutSingleMapSubst(final OpenTypeLayout outer, final OpenTypeLayout.Lookup block, final SparseArray coverage) { 
    block.super();
    this.outer = outer;
    this.coverage = coverage;
  }

  @Override
  int apply(final List glyphs, final int pos) {
    OpenTypeLayout.Glyph glyph = (OpenTypeLayout.Glyph)glyphs.get(pos);
    // A null result means the glyph is not covered, and the list is left unchanged.
    Integer substitute = (Integer)coverage.get(glyph.code);
    if (substitute != null) {
      if (PDF.isDebugEnabled("OpenType")) System.out.print("[Single2: glyph="+glyph+" now "+Integer.toHexString(substitute.intValue())+"]");
      glyph.code = substitute.intValue();
      return 1;
    }
    return 0;
  }
    
  @Override
  public String toString() {
    return "[Single2: deltas="+coverage+"]";
  }
}
