/*
 * Applies a chained contextual rule set keyed by glyph classes. When the glyph at pos is in
 * coverage, its input class picks a row of ChainRule objects, and each rule is tried in order
 * against the classes of the input, backtrack and lookahead glyphs around pos. The first rule
 * whose class sequences all match runs its actions, each applying a nested GSUB or GPOS lookup
 * from the shared FontProgram at an offset from pos. apply then returns a length, or 0 when
 * nothing matched.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

class ChainedClassContext extends FontProgram.LookupTable.LookupSubtable {
    final FontProgram font;
    final SparseArray coverage;
    final SparseArray backtrack;
    final SparseArray input;
    final SparseArray lookahead;
    /**
     * Rows are indexed by the input class of the glyph at pos, and a null row means that class has
     * no rules. Every class value in input must be below subclass.length.
     */
    final FontProgram.ChainRule[][] subclass;
    final boolean gpos;

    ChainedClassContext(FontProgram font, FontProgram.LookupTable lt, SparseArray coverage, SparseArray lookahead, FontProgram.ChainRule[][] subclass, SparseArray input, SparseArray backtrack, boolean gpos) {
        lt.super();
        this.font = font;
        this.coverage = coverage;
        this.lookahead =  lookahead;
        this.subclass = subclass;
        this.input = input;
        this.backtrack = backtrack;
        this.gpos = gpos;
    }

    @Override
    int apply(List<FontProgram.Glyph> glyphs, int pos) {
        FontProgram.Glyph glyph = glyphs.get(pos);
        if (coverage.get(glyph.cid)!=null) {
            Integer startclass = (Integer)input.get(glyph.cid);
            // A glyph absent from the input class table counts as class 0, so class-0 rules cover
            // unclassified glyphs.
            int startclassval = startclass == null ? 0 : startclass.intValue();
            FontProgram.ChainRule[] rules = subclass[startclassval];
            for (int i=0;rules!=null && i<rules.length;i++) {
                FontProgram.ChainRule rule = rules[i];
                boolean match = true;
                for (int j=0;match && j<rule.input.length;j++) {
                    // Offset j starts at 0, so rule.input[0] is checked against the class of the
                    // glyph at pos itself. A null glyph from glyphAt counts as class 0.
                    FontProgram.Glyph compareGlyph = glyphAt(glyphs,pos,j);
                    Integer clazz = compareGlyph == null ? null : (Integer)input.get(compareGlyph.cid);
                    match = rule.input[j] == (clazz == null ? 0 : clazz.intValue());
                }
                for (int j=0;match && j<rule.backtrack.length;j++) {
                    // Backtrack entries are read outward from pos: backtrack[0] at offset -1,
                    // backtrack[1] at -2, and so on.
                    FontProgram.Glyph compareGlyph = glyphAt(glyphs,pos,-j-1);
                    Integer clazz = compareGlyph == null ? null : (Integer)backtrack.get(compareGlyph.cid);
                    match = rule.backtrack[j] == (clazz == null ? 0 : clazz.intValue());
                }
                for (int j=0;match && j<rule.lookahead.length;j++) {
                    // Lookahead begins right after the input run; with two input classes,
                    // lookahead[0] is at offset 2.
                    FontProgram.Glyph compareGlyph = glyphAt(glyphs,pos,j+rule.input.length);
                    Integer clazz = compareGlyph == null ? null : (Integer)lookahead.get(compareGlyph.cid);
                    match = rule.lookahead[j] == (clazz == null ? 0 : clazz.intValue());
                }
                if (match) {
                    // A rule with 2 input classes yields len 3.
                    int len = rule.input.length+1;
                    if (PDF.isDebugEnabled("OpenType")) font.trace.append("[ChainedContext2: len="+len+" pos="+pos+"]");
                    boolean rtl = glyphs.get(pos).isRtl();
                    FontProgram.LookupTable[] lookups = gpos ? font.gposLookups : font.gsubLookups;
                    // An action of 0x00020005 applies lookup 5 at pos+2, or at pos-2 when the
                    // glyph at pos is right-to-left.
                    for (int j=0;j<rule.actions.length;j++) {
                        // high 16 bits: glyph offset, low 16 bits: lookup index
                        int offset = ((rule.actions[j]>>16)&0xffff);
                        FontProgram.LookupTable lt = lookups[rule.actions[j]&0xffff];
                        // Non-null subtables of the nested lookup run in order until one of them
                        // applies.
                        for (int k=0;k<lt.getSubtableCount();k++) {
                            FontProgram.LookupTable.LookupSubtable ls = lt.getSubtable(k);
                            if (ls != null && ls.apply(glyphs, pos+(rtl ? -offset : offset)) != 0) break;
                        }
                    }
                    return len;
                }
            }
        }
        return 0;
    }

    public String toString() {
        String s = "sub=[";
        for (int i=0;i<subclass.length;i++) {
            s += "[";
            for (int j=0;subclass[i]!=null && j<subclass[i].length;j++) {
                s += subclass[i][j];
            }
            s += "]";
        }
        return "[ChainedContext2: back="+backtrack+" input="+input+" ahead="+lookahead+" "+s+"]";
    }
}
