/*
 * Adjusts a glyph pair by class. For a covered glyph at pos, classdef1 classes it and classdef2
 * classes the glyph at offset 1, and vals[class1][class2] supplies one ValueRecord for each of the
 * two. apply returns 1 for any covered glyph, even when there is no next glyph, and 0 otherwise.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

class PairClassAdjust extends FontProgram.LookupTable.LookupSubtable {
    final FontProgram font;
    final SparseArray coverage;
    final SparseArray classdef1;
    final SparseArray classdef2;
    final FontProgram.ValueRecord[][][] vals;

    PairClassAdjust(FontProgram font, FontProgram.LookupTable lt, SparseArray coverage, SparseArray classdef1, SparseArray classdef2, FontProgram.ValueRecord[][][] vals) {
        lt.super();
        this.font = font;
        this.coverage = coverage;
        this.classdef1 = classdef1;
        this.classdef2 = classdef2;
        this.vals = vals;
    }

    @Override
    int apply(List<FontProgram.Glyph> glyphs, int pos) {
        FontProgram.Glyph glyph = glyphs.get(pos);
        if (coverage.get(glyph.cid)!=null) {
            FontProgram.Glyph nextGlyph = glyphAt(glyphs, pos, 1);
            Integer class1 = (Integer)classdef1.get(glyph.cid);
            Integer class2 = nextGlyph == null ? null : (Integer)classdef2.get(nextGlyph.cid);
            int classval1 = class1 == null ? 0 : class1.intValue();
            // Unclassed glyphs and a missing next glyph use class 0; for example, class1 2 with no
            // next glyph reads vals[2][0].
            int classval2 = class2 == null ? 0 : class2.intValue();
            glyph.applyValue(vals[classval1][classval2][0]);
            // Element 1 is applied only when a next glyph exists.
            if (nextGlyph != null) nextGlyph.applyValue(vals[classval1][classval2][1]);
            return 1;
        } else {
            return 0;
        }
    }

    public String toString() {
        String s = "[";
        for (int i=0;i<vals.length;i++) {
            s += "[";
            for (int j=0;j<vals[i].length;j++) {
                s += "(v1="+vals[i][j][0]+" v2="+vals[i][j][1]+")";
            }
            s += "]";
        }
        s += "]";
        return "[PairAdjustment2 table="+s+"]";
    }
}
