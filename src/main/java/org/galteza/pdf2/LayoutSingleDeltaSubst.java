/*
 * Substitutes every covered glyph by adding a fixed delta to its code, and returns 1 when it does.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Substitution, single format 1
 */
class LayoutSingleDeltaSubst extends OpenTypeLayout.Lookup.Subtable {
  final SparseArray coverage;
  /**
   * Added to every covered code; with a delta of 3, code 10 becomes 13.
   */
  final int delta;
  final OpenTypeLayout outer;

  LayoutSingleDeltaSubst(final OpenTypeLayout outer, final OpenTypeLayout.Lookup block, final SparseArray coverage, final int delta) {
    block.super();
    this.outer = outer;
    this.coverage = coverage;
    this.delta = delta;
  }

  @Override
  int apply(final List glyphs, final int pos) {
    OpenTypeLayout.Glyph glyph = (OpenTypeLayout.Glyph)glyphs.get(pos);
    // Coverage is only tested for presence, so every covered code gets the same delta.
    if (coverage.get(glyph.code) != null) {
      if (PDF.isDebugEnabled("OpenType")) System.out.print("[Single1: glyph="+glyph+" now "+Integer.toHexString(glyph.code+delta)+"]");
      glyph.code += delta;
      return 1;
    }
    return 0;
  }
    
  @Override
  public String toString() {
    return "[Single1: delta="+delta+"]";
  }
}
