/*
 * Recognises glyphs that have cursive anchors in the coverage map and reports them as handled with
 * 1. The width, the neighbouring glyphs and the entry and exit flags it gathers appear only in the
 * debug output; apply changes no glyph field itself.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Positioning adjustment, cursive attachment
 */
class LayoutCursiveAttach extends OpenTypeLayout.Lookup.Subtable {
  /**
   * Maps a glyph code to an anchor array; index 0 is printed as the entry anchor and index 1 as
   * the exit anchor.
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
    OpenTypeLayout.Glyph glyph = (OpenTypeLayout.Glyph)glyphs.get(pos);
    OpenTypeLayout.Anchor[] anchors = (OpenTypeLayout.Anchor[])coverage.get(glyph.code);
    if (anchors != null) {
      int width = outer.getWidth(glyph.code);
      OpenTypeLayout.Glyph before = glyphAt(glyphs,pos,-1);
      OpenTypeLayout.Glyph after = glyphAt(glyphs,pos,1);
      // Exit is flagged for initial or medial forms and entry for final or medial forms, read from
      // the glyph's feature bits.
      boolean hasexit = glyph.features.get(OpenTypeLayout.INITIAL_FORM) || glyph.features.get(OpenTypeLayout.MEDIAL_FORM);
      boolean hasentry = glyph.features.get(OpenTypeLayout.FINAL_FORM) || glyph.features.get(OpenTypeLayout.MEDIAL_FORM);
      if (PDF.isDebugEnabled("OpenType")) System.out.print("[CursiveAttachment: glyph="+glyph+" entry="+anchors[0]+" exit="+anchors[1]+" w="+width+" hasentry="+hasentry+" hasexit="+hasexit+" bf="+before+" af="+after+"]");
      // Returns 1 for every glyph that has anchors, whatever the flags.
      return 1;
    }
    return 0;
  }

  @Override
  public String toString() {
      return "[CursiveAttachment table="+coverage+"]";
    }   
}
