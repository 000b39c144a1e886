/*
 * Applies a class-based context rule without backtrack or lookahead. A covered glyph's class
 * selects a row of rules, and each rule lists the classes its input run must have, starting with
 * the glyph itself. The first matching rule runs its packed nested lookups from the owning
 * layout's GPOS or GSUB list and returns its input length; otherwise the result is 0.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Context lookup, class format
 */
class LayoutClassContext extends OpenTypeLayout.Lookup.Subtable {

  /**
   * Coverage is only tested for presence; input maps a glyph code to its class, and a code absent
   * from it counts as class 0.
   */
  final SparseArray coverage, input;
  /**
   * Rules grouped by the first glyph's class; a null row has no rules.
   */
  final OpenTypeLayout.ClassRule[][] subclass;
  final boolean gpos;
  final OpenTypeLayout outer;

  LayoutClassContext(final OpenTypeLayout outer, final OpenTypeLayout.Lookup block, final SparseArray coverage, final SparseArray input, final OpenTypeLayout.ClassRule[][] subclass, final boolean gpos) { 
    block.super();
    this.outer = outer;
    this.coverage = coverage;
    this.input = input;
    this.subclass = subclass;
    this.gpos = gpos;
  }

  @Override
  int apply(final List glyphs, final int pos) {
    OpenTypeLayout.Glyph glyph = (OpenTypeLayout.Glyph)glyphs.get(pos);
    if (coverage.get(glyph.code) != null) {
      Integer cls = (Integer)input.get(glyph.code);
      int i = (cls == null ? 0 : cls.intValue());
      // Only the row for the first glyph's class is searched, and the first rule that matches ends
      // the search.
      for (int ii=0;i<subclass.length && subclass[i]!=null && ii<subclass[i].length;ii++) {
        OpenTypeLayout.ClassRule rule = subclass[i][ii];
        boolean match = true;
        for (int k=0;match && k<rule.input.length;k++) {
          OpenTypeLayout.Glyph inputGlyph = glyphAt(glyphs,pos,k);
          // A negative glyph code fails the rule at once, before any class lookup.
          if (inputGlyph.code < 0) { match = false; break; }
          cls = (Integer)input.get(inputGlyph.code);
          // A rule with input [2,4] needs class 2 at offset 0 and class 4 at offset 1; a glyph
          // missing from the input map is class 0 and fails both.
          match = rule.input[k] == (cls == null ? 0 : cls.intValue());
        }
        if (match) {
          // The count returned is rule.input.length, the first glyph included; a rule with 2 input
          // classes returns 2.
          int targetlen = rule.input.length;
          if (PDF.isDebugEnabled("OpenType")) System.out.print("["+(gpos ? "GPOS" : "GSUB")+" Context2: len="+targetlen+" pos="+pos+"]");
          boolean rtl = ((OpenTypeLayout.Glyph)glyphs.get(pos)).isRightToLeft();
          // Nested indices point into the GPOS lookups for a positioning subtable and into the
          // GSUB lookups otherwise.
          OpenTypeLayout.Lookup[] lookups = gpos ? outer.gposLookups : outer.gsubLookups;
          for (int r=0;r<rule.lookups.length;r++) {
            // Each entry packs an offset in the high 16 bits and a lookup index in the low 16
            // bits; the offset is subtracted for right-to-left text and added otherwise.
            int pos2 = (rule.lookups[r]>>16)&0xFFFF;
            OpenTypeLayout.Lookup lookup = lookups[rule.lookups[r]&0xFFFF];
            // Subtables are tried in order until one returns a positive count.
            for (int k=0;k<lookup.getSubtableCount();k++) {
              OpenTypeLayout.Lookup.Subtable sub = lookup.getSubtable(k);
              if (sub != null) {
                if (sub.apply(glyphs,pos+(rtl ? -pos2 : pos2)) > 0) break;
              }
            }
          }
          return targetlen;
        }
      }
    }
    return 0;
  }
    
  @Override
  public String toString() {
    // Prints each class row's rules in brackets, with an empty pair for a null row.
    String out = "sub=[";
    for (int j=0;j<subclass.length;j++) {
      String inner = out+"[";
      for (int k=0;subclass[j]!=null && k<subclass[j].length;k++) {
        inner += subclass[j][k];
      }
      out = inner+"]";
    }
    return "["+(gpos ? "GPOS" : "GSUB")+" Context2: coverage="+coverage+" input="+input+" "+out+"]";
  }
}
