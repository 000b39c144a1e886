/*
 * Replaces a run of glyphs with one ligature glyph. coverage maps the cid at pos to an index in
 * ligatures, and the candidate lists there are tried in order until one whose following cids all
 * match. The glyph at pos becomes a new Glyph with the ligature cid, and the other components are
 * removed from the list. apply returns 1 for a match and 0 otherwise.
 */
package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.List;

import org.galteza.util.SparseArray;

class LigatureSubst extends FontProgram.LookupTable.LookupSubtable {
    final FontProgram font;
    final SparseArray coverage;
    /**
     * Each innermost array holds the ligature cid at [0], followed by the cids expected at offsets
     * 1, 2, and so on from pos.
     */
    final int[][][] ligatures;

    LigatureSubst(FontProgram font, FontProgram.LookupTable lt, SparseArray coverage, int[][][] ligatures) {
        lt.super();
        this.font = font;
        this.coverage = coverage;
        this.ligatures = ligatures;
    }

    @Override
    int apply(List<FontProgram.Glyph> glyphs, int pos) {
        FontProgram.Glyph glyph = glyphs.get(pos);
        Integer ligpos = (Integer)coverage.get(glyph.cid);
        if (ligpos != null) {
            int[][] lig = ligatures[ligpos];
            for (int i=0;i<lig.length;i++) {
                int[] singlelig = lig[i];
                int len = singlelig.length-1;
                boolean match = true;
                for (int j=1;match && j<len+1;j++) {
                    FontProgram.Glyph compareGlyph = glyphAt(glyphs, pos, j);
                    match = compareGlyph != null && compareGlyph.cid == singlelig[j];
                }
                if (match) {
                    if (PDF.isDebugEnabled("OpenType")) font.trace.append("[Ligature: glyph="+glyph+" "+singlelig[1]+" sub="+singlelig[0]+"]");
                    FontProgram.Glyph newglyph = font.new Glyph(glyph);
                    newglyph.cid = singlelig[0];
                    // Flags of the last component, at offset len, are merged into the ligature;
                    // with len 0 this is the glyph itself.
                    newglyph.flags |= glyphAt(glyphs, pos, len).flags;
                    glyphs.set(pos, newglyph);
                    // With pos 3 and len 2 this removes index 4 twice. A right-to-left glyph at
                    // pos 5 instead removes index 3 twice, which leaves the ligature at index 3.
                    pos += glyph.isRtl() ? -len : 1;
                    for (int j=0;j<len;j++) {
                        glyphs.remove(pos);
                    }
                    return 1;
                }
            }
            return 0;
        } else {
            return 0;
        }
    }

    public String toString() {
        List l = new ArrayList();
        for(SparseArray.Iterator i=coverage.iterator();i.next();) {
            int start = (int)i.getKey();
            int[][] table = ligatures[(Integer)i.getValue()];
            for (int j=0;j<table.length;j++) {
                String s = "("+start;
                for (int k=1;k<table[j].length;k++) {
                    s += " "+table[j][k];
                }
                l.add(s+")="+table[j][0]);
            }
        }
        return "[Ligature: "+l+"]";
    }
}
