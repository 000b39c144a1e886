/*
 * Replaces one glyph with a sequence of glyphs. The glyph keeps the first replacement code, and
 * each further code goes into a copy of that glyph inserted beside it. The result is the sequence
 * length, or 0 when the glyph is not covered.
 */
package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Substitution
 */
class LayoutMultipleSubst extends OpenTypeLayout.Lookup.Subtable {
  /**
   * Maps a glyph code to its replacement code sequence.
   */
  final SparseArray coverage;
  final OpenTypeLayout outer;

  LayoutMultipleSubst(final OpenTypeLayout outer, final OpenTypeLayout.Lookup block, final SparseArray coverage) { 
    block.super();
    this.outer = outer;
    this.coverage = coverage;
  }

  @Override
  int apply(final List glyphs, int pos) {
    OpenTypeLayout.Glyph glyph = (OpenTypeLayout.Glyph)glyphs.get(pos);
    int[] alts = (int[])coverage.get(glyph.code);
    if (alts != null) {
      if (PDF.isDebugEnabled("OpenType")) {
        System.out.print("[Multiple: glyph="+glyph+" =");
        for (int j=0;j<alts.length;j++) {
          System.out.print(" "+alts[j]);
        }
        System.out.print("]");
      }
      // The existing glyph object is reused for the first code, so its other state is kept.
      glyph.code = alts[0];
      boolean rtl = glyph.isRightToLeft();
      for (int j=1;j<alts.length;j++) {
        // Each extra glyph is built from the already-updated glyph, so it takes that glyph's
        // fields before its own code is set.
        OpenTypeLayout.Glyph g2 = outer.new Glyph(glyph);
        g2.code = alts[j];
        // For codes [a,b,c] at pos p, left-to-right gives a,b,c at p..p+2. Right-to-left inserts
        // each copy at p, so the list reads c,b,a.
        glyphs.add(rtl ? pos : ++pos, g2);
      }
      // Returns the number of glyphs that now stand in place of the original.
      return alts.length;
    }
    return 0;
  }
    
  @Override
  public String toString() {
    List<String> alts = new ArrayList<String>();
    for (SparseArray.Iterator it=coverage.iterator(); it.next(); ) {
        int input = (int)it.getKey();
        int[] alt = (int[])it.getValue();
        String out = input+"=(";
        for (int j=0;j<alt.length;j++) {
          out += alt[j]+" ";
        }
        // Drops the trailing space that follows the last code.
        out = out.substring(0, out.length()-1);
        alts.add(out+")");
    }
    return "[Multiple: "+alts+"]";
  }
}
