/*
 * Attaches a mark glyph to the nearest preceding glyph of the required class. The search walks
 * away from the mark in its text direction. The target's anchor list is indexed by the mark
 * anchor's class, and the glyph's attach records the pair. The result is 1 on attachment and 0
 * otherwise.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Positioning adjustment, Mark to Base / Mark to Mark
 */
class LayoutMarkAttach extends OpenTypeLayout.Lookup.Subtable {
  final SparseArray marks;
  /**
   * A value of 4 selects mark-to-base and looks for class-1 glyphs; any other value selects
   * mark-to-mark and looks for class-3 glyphs.
   */
  final int type;
  /**
   * Maps a target glyph code to a list of anchors indexed by mark class.
   */
  final SparseArray bases;
  final OpenTypeLayout outer;

  LayoutMarkAttach(final OpenTypeLayout outer, final OpenTypeLayout.Lookup block, final SparseArray marks, final int type, final SparseArray bases) { 
    block.super();
    this.outer = outer;
    this.marks = marks;
    this.type = type;
    this.bases = bases;
  }

  @Override
  int apply(final List glyphs, final int pos) {
    OpenTypeLayout.Glyph glyph = (OpenTypeLayout.Glyph)glyphs.get(pos);
    boolean rtl = glyph.isRightToLeft();
    OpenTypeLayout.Anchor ma = (OpenTypeLayout.Anchor)marks.get(glyph.code);
    if (ma != null) {
      // Walks toward lower indices for left-to-right marks and toward higher indices for
      // right-to-left marks, stopping at either end of the list.
      for (int i=pos+(rtl ? 1 : -1);i>=0 && i<glyphs.size();i+=(rtl ? 1 : -1)) {
        OpenTypeLayout.Glyph base = (OpenTypeLayout.Glyph)glyphs.get(i);
        if (base.getGlyphClass() == (type==4 ? 1 : 3)) { // Make sure we've hit a base, or a mark for mark2mark
          List<OpenTypeLayout.Anchor> anchors = (List<OpenTypeLayout.Anchor>)bases.get(base.code);
          if (anchors != null) {
            // The mark anchor's markClass picks the matching anchor on the target.
            OpenTypeLayout.Anchor ba = anchors.get(ma.markClass);
            if (PDF.isDebugEnabled("OpenType")) System.out.print("["+(type==4 ? "Mark2Base" : "Mark2Mark")+": mark="+glyph+" base="+base+" baseanchor="+ba+" markanchor="+ma+"]");
            glyph.attach(base,ba,ma);
            return 1;
          }
        }
        if (base.getGlyphClass() == 1) { // Containing a base, means we won't match
          break;
        }
      }
    }
    return 0;
  }
  
  @Override
  public String toString() {
    // Prints the mode followed by both anchor tables.
    return "["+(type==4 ? "Mark2Base" : "Mark2Mark")+" bases="+bases+" marks="+marks+"]";
  }
}
