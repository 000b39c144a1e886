/*
 * Applies a chained, class-based context rule at one glyph position and then runs the nested
 * lookups named by the matching rule. The covered glyph's input class picks a row of rules. Each
 * rule is tested against three class sequences, each looked up in its own class table: the input
 * run starting at the glyph, the glyphs before it, and the glyphs after the run. The first rule
 * that matches runs its nested lookups from the owning OpenTypeLayout's GPOS or GSUB list, chosen
 * by the gpos flag, and its input length is returned; 0 means the glyph was not covered or no rule
 * matched.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Chained context lookup, class format
 */
class LayoutChainedClassContext extends OpenTypeLayout.Lookup.Subtable {
  /**
   * Glyph-code maps. Coverage is only tested for presence, while the other three return class
   * numbers, and a code absent from a class map counts as class 0.
   */
  final SparseArray coverage, lookahead, input, backtrack;
  /**
   * Rule rows indexed by the input class of the first glyph; a null row means that class has no
   * rules.
   */
  final OpenTypeLayout.ChainedClassRule[][] subclass;
  final boolean gpos;
  final OpenTypeLayout outer;

  LayoutChainedClassContext(final OpenTypeLayout outer, final OpenTypeLayout.Lookup block, final SparseArray coverage, final SparseArray lookahead, final OpenTypeLayout.ChainedClassRule[][] subclass, final SparseArray input, final SparseArray backtrack, final boolean gpos) {
    // Subtable is an inner class of Lookup, so this qualified constructor call binds the new
    // subtable to the given lookup.
    block.super();
    this.outer = outer;
    this.coverage = coverage;
    this.lookahead = lookahead;
    this.subclass = subclass;
    this.input = input;
    this.backtrack = backtrack;
    this.gpos = gpos;
  }

  @Override
  int apply(final List glyphs, final int pos) {
    OpenTypeLayout.Glyph glyph = (OpenTypeLayout.Glyph)glyphs.get(pos);
    if ((Integer)coverage.get(glyph.code) != null) {
      Integer cls = (Integer)input.get(glyph.code);
      int i = (cls == null ? 0 : cls.intValue());
      // Only the row for the first glyph's class is searched, rule by rule in order, and the first
      // rule that matches wins.
      for (int ii=0;i<subclass.length && subclass[i]!=null && ii<subclass[i].length;ii++) {
        OpenTypeLayout.ChainedClassRule rule = subclass[i][ii];
        boolean match = true;
        // Input classes start at offset 0, so rule.input[0] checks the current glyph again; a
        // negative glyph code ends the match.
        for (int k=0;match && k<rule.input.length;k++) {
          OpenTypeLayout.Glyph gg = glyphAt(glyphs,pos,k);
          cls = (Integer)input.get(gg.code);
          match = gg.code >= 0 && rule.input[k] == (cls == null ? 0 : cls.intValue());
        }
        // With backtrack [1], input [2,5] and lookahead [3], the glyph at offset -1 must be class
        // 1 in the backtrack table, offsets 0 and 1 classes 2 and 5 in the input table, and offset
        // 2 class 3 in the lookahead table.
        for (int k=0;match && k<rule.backtrack.length;k++) {
          OpenTypeLayout.Glyph gg = glyphAt(glyphs,pos,-k-1);
          cls = (Integer)backtrack.get(gg.code);
          match = gg.code >= 0 && rule.backtrack[k] == (cls == null ? 0 : cls.intValue());
        }
        for (int k=0;match && k<rule.lookahead.length;k++) {
          OpenTypeLayout.Glyph gg = glyphAt(glyphs,pos,k+rule.input.length);
          cls = (Integer)lookahead.get(gg.code);
          match = gg.code >= 0 && rule.lookahead[k] == (cls == null ? 0 : cls.intValue());
        }       
        if (match) {
          // The count returned is rule.input.length, the first glyph included; a rule with 1 input
          // class returns 1.
          int targetlen = rule.input.length;
          if (PDF.isDebugEnabled("OpenType")) System.out.print("[ChainedContext2: len="+targetlen+" pos="+pos+"]");
          boolean rtl = ((OpenTypeLayout.Glyph)glyphs.get(pos)).isRightToLeft();
          // Nested lookup indices refer to the owning layout's GPOS list for a positioning
          // subtable and to its GSUB list otherwise.
          OpenTypeLayout.Lookup[] lookups = gpos ? outer.gposLookups : outer.gsubLookups;
          for (int r=0;r<rule.lookups.length;r++) {
            // Offset in the high 16 bits, lookup index in the low 16 bits; the offset is subtracted
            // for right-to-left text and added otherwise.
            int pos2 = (rule.lookups[r]>>16)&0xFFFF;
            OpenTypeLayout.Lookup lookup = lookups[rule.lookups[r]&0xFFFF];
            // Subtables of the nested lookup are tried in order, and the first one returning a
            // positive count ends the search for that entry.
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
    // Lists each class row's rules inside brackets, with an empty pair for a null row, ahead of
    // the three class tables.
    String out = "sub=[";
    for (int j=0;j<subclass.length;j++) {
      String inner = out+"[";
      for (int k=0;subclass[j]!=null && k<subclass[j].length;k++) {
        inner += subclass[j][k];
      }
      out = inner+"]";
    }
    return "[ChainedContext2: back="+backtrack+" input="+input+" ahead="+lookahead+" "+out+"]";
  }
}
