/*
 * Applies a contextual rule set keyed by glyph classes, with no backtrack or lookahead. A covered
 * glyph's input class selects a row of ContextRule objects, and the first rule whose classes match
 * the glyphs from pos onward runs its actions as nested GSUB or GPOS lookups from the shared
 * FontProgram. apply returns the rule's input length plus one on a match, and 0 otherwise.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

class ClassContext extends FontProgram.LookupTable.LookupSubtable {
    final FontProgram font;
    final SparseArray coverage;
    final SparseArray input;
    /**
     * Rows are indexed by the input class of the glyph at pos, and a null row means no rules for
     * that class. Every class in input must be below subclass.length.
     */
    final FontProgram.ContextRule[][] subclass;
    final boolean gpos;

    ClassContext(FontProgram font, FontProgram.LookupTable lt, SparseArray coverage, SparseArray input, FontProgram.ContextRule[][] subclass, boolean gpos) {
        lt.super();
        this.font = font;
        this.coverage = coverage;
        this.input =  input;
        this.subclass = subclass;
        this.gpos = gpos;
    }

    @Override
    int apply(List<FontProgram.Glyph> glyphs, int pos) {
        FontProgram.Glyph glyph = glyphs.get(pos);
        if (coverage.get(glyph.cid)!=null) {
            Integer startclass = (Integer)input.get(glyph.cid);
            // Unclassified glyphs use row 0 of subclass.
            int startclassval = startclass == null ? 0 : startclass.intValue();
            FontProgram.ContextRule[] rules = subclass[startclassval];
            for (int i=0;rules!=null && i<rules.length;i++) {
                FontProgram.ContextRule rule = rules[i];
                boolean match = true;
                for (int j=0;match && j<rule.input.length;j++) {
                    // Since j starts at 0, the first class is compared with the glyph at pos
                    // itself, and a null glyph counts as class 0.
                    FontProgram.Glyph compareGlyph = glyphAt(glyphs,pos,j);
                    Integer clazz = compareGlyph == null ? null : (Integer)input.get(compareGlyph.cid);
                    match = rule.input[j] == (clazz == null ? 0 : clazz.intValue());
                }
                if (match) {
                    int len = rule.input.length+1;
                    if (PDF.isDebugEnabled("OpenType")) font.trace.append("["+(gpos?"GPOS":"GSUB")+" Context2: len="+len+" pos="+pos+"]");
                    boolean rtl = glyphs.get(pos).isRtl();
                    FontProgram.LookupTable[] lookups = gpos ? font.gposLookups : font.gsubLookups;
                    // For example, 0x00010003 applies lookup 3 at pos+1, or at pos-1 when the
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
        return "["+(gpos ? "GPOS" : "GSUB")+" Context2: coverage="+coverage+" input="+input+" "+s+"]";
    }
}
