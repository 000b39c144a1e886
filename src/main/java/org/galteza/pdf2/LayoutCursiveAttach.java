package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Positioning adjustment, cursive attachment
 */
class LayoutCursiveAttach extends OpenTypeLayout.Lookup.Subtable {
  /**
   * Maps a glyph code to an Anchor pair: index 0 is the entry anchor and index 1 the exit anchor.
   */
  final SparseArray coverage;
  final OpenTypeLayout outer;

  LayoutCursiveAttach(final OpenTypeLayout outer, final OpenTypeLayout.Lookup block, final SparseArray coverage) { 
    block.super();
    this.outer = outer;
    this.coverage = coverage;
  }

   @Override
   int apply(final List glyphs, final int pos) {
    // Returns 1 for any covered glyph and 0 otherwise.
    OpenTypeLayout.Glyph glyph = (OpenTypeLayout.Glyph)glyphs.get(pos);
    OpenTypeLayout.Anchor[] ca = (OpenTypeLayout.Anchor[])coverage.get(glyph.code);
    if (ca != null) {
      int width = outer.getWidth(glyph.code);
      OpenTypeLayout.Glyph gb = glyphAt(glyphs,pos,-1);
      OpenTypeLayout.Glyph ga = glyphAt(glyphs,pos,1);
      // Initial and medial forms count as having an exit side, final and medial forms as having an
      // entry side, as the debug line labels them.
      boolean ge = glyph.features.get(OpenTypeLayout.INITIAL_FORM) || glyph.features.get(OpenTypeLayout.MEDIAL_FORM);
      boolean gg = glyph.features.get(OpenTypeLayout.FINAL_FORM) || glyph.features.get(OpenTypeLayout.MEDIAL_FORM);
      if (PDF.isDebugEnabled("OpenType")) System.out.print("[CursiveAttachment: glyph="+glyph+" entry="+ca[0]+" exit="+ca[1]+" w="+width+" hasentry="+gg+" hasexit="+ge+" bf="+gb+" af="+ga+"]");
      return 1;
    }
    return 0;
  }

  @Override
  public String toString() {
      return "[CursiveAttachment table="+coverage+"]";
    }   
}
