/*
 * Applies to each covered glyph the value record that the coverage map stores for its code, and
 * returns 1 when it does.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Positioning adjustment, single format 2
 */
class LayoutSingleValueMap extends OpenTypeLayout.Lookup.Subtable { 
  /**
   * Maps each glyph code to its own ValueRecord.
   */
  final SparseArray coverage;
  final OpenTypeLayout outer;

  LayoutSingleValueMap(final OpenTypeLayout outer, final OpenTypeLayout.Lookup block, final SparseArray coverage) { 
    block.super();
    this.outer = outer;
    this.coverage = coverage;
  }

  @Override
  int apply(final List glyphs, final int pos) {
    OpenTypeLayout.Glyph glyph = (OpenTypeLayout.Glyph)glyphs.get(pos);
    // A null record means the glyph is not covered, and it is left unchanged.
    OpenTypeLayout.ValueRecord val = (OpenTypeLayout.ValueRecord)coverage.get(glyph.code);
    if (val != null) {
      if (PDF.isDebugEnabled("OpenType")) System.out.print("[Single2: glyph="+glyph+" val="+val+"]");
      glyph.adjust(val);
      return 1;
    }
    return 0;
  }
    
  @Override
  public String toString() {
    return "[Single2: "+coverage+"]";
  }
}
