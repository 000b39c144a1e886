/*
 * Replaces a run of glyphs with one ligature glyph. The first glyph's coverage index selects its
 * candidate ligatures. A candidate matches when the following glyphs carry its component codes;
 * the first glyph then takes the ligature code and the flags of the last component, and the other
 * components are removed from the list. The result is 1 on a substitution and 0 otherwise.
 */
package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Substitution, ligature format
 */
class LayoutLigatureSubst extends OpenTypeLayout.Lookup.Subtable {
  final SparseArray coverage;
  /**
   * ligatures[index] lists the candidates for one first glyph; each int[] holds the ligature code
   * at 0 and the codes of the following components from 1 onward.
   */
  final int[][][] ligatures;
  final OpenTypeLayout outer;

  LayoutLigatureSubst(final OpenTypeLayout outer, final OpenTypeLayout.Lookup block, final SparseArray coverage, final int[][][] ligatures) {
    block.super();
    this.outer = outer;
    this.coverage = coverage;
    this.ligatures = ligatures;
  }

  @Override
  int apply(final List glyphs, int pos) {
    OpenTypeLayout.Glyph glyph = (OpenTypeLayout.Glyph)glyphs.get(pos);
    Integer index = (Integer)coverage.get(glyph.code);
    if (index != null) {
      int[][] ligs = ligatures[index.intValue()];
      // Candidates are tried in listed order, and the first full match is used.
      for (int j=0;j<ligs.length;j++) {
        int[] lig = ligs[j];
        int targetlen = lig.length-1;
        boolean match = true;
        // Component k is compared with the glyph at offset k, and a null glyph fails the match.
        for (int k=1;match && k<targetlen+1;k++) {
          OpenTypeLayout.Glyph input = glyphAt(glyphs,pos,k);
          match = input != null && input.code == lig[k];
        }
        if (match) {
          if (PDF.isDebugEnabled("OpenType")) System.out.print("[Ligature: glyph="+glyph+" "+Integer.toHexString(lig[1])+" sub="+Integer.toHexString(lig[0])+"]");
          glyph.code = lig[0]; // Change code
          // The flags are read before any removal, while the last component is still in the list.
          glyph.flags |= glyphAt(glyphs,pos,targetlen).flags; // Combine flags of the last component
          // With targetlen 2 at pos 4, left-to-right removal starts at index 5 and takes 5 and 6
          // as the list shifts. Right-to-left removal starts at 2 and takes 2 and 3, which leaves
          // the ligature glyph at index 2.
          pos += (glyph.isRightToLeft() ? -targetlen : 1);
          for (int r=0;r<targetlen;r++) {
            glyphs.remove(pos);
          }
          return 1;
        }
      }
    }
    return 0;
  }
    
  @Override
  public String toString() {
    List list = new ArrayList();
    // Rebuilds each rule as (first components...)=ligature from the coverage keys.
    for (SparseArray.Iterator it=coverage.iterator(); it.next(); ) {
        int glyph = (int)it.getKey();
        int[][] ligs = ligatures[((Integer)it.getValue()).intValue()];
        for (int j=0;j<ligs.length;j++) {
          String out = "("+glyph;
          for (int i=1;i<ligs[j].length;i++) {
            out += " "+ligs[j][i];
          }
          list.add(out+")="+ligs[j][0]);
        }
    }
    return "[Ligature: "+list+"]";
  }
}
