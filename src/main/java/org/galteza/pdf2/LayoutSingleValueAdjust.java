/*
 * Applies one shared value record to every glyph found in the coverage map, and returns 1 when it
 * does.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Positioning adjustment, single format 1
 */
class LayoutSingleValueAdjust extends OpenTypeLayout.Lookup.Subtable { 
  final SparseArray coverage;
  /**
   * A single record applied to all covered glyphs alike.
   */
  final OpenTypeLayout.ValueRecord valuerecord;
  final OpenTypeLayout outer;

  LayoutSingleValueAdjust(final OpenTypeLayout outer, final OpenTypeLayout.Lookup block, final SparseArray coverage, final OpenTypeLayout.ValueRecord valuerecord) {
    block.super();
    this.outer = outer;
    this.coverage = coverage;
    this.valuerecord = valuerecord;
  }

  @Override
  int apply(final List glyphs, final int pos) {
    OpenTypeLayout.Glyph glyph = (OpenTypeLayout.Glyph)glyphs.get(pos);
    // Coverage values are ignored; only the presence of an entry matters.
    if (coverage.get(glyph.code) != null) {
      if (PDF.isDebugEnabled("OpenType")) System.out.print("[Single1: glyph="+glyph+" val="+valuerecord+"]");
      glyph.adjust(valuerecord);
      return 1;
    }
    return 0;
  }
    
  @Override
  public String toString() {
    return "[Single1: "+valuerecord+"]";
  }
}
