/*
 * Replaces one glyph with a sequence. sa maps a cid to an array of cids: the first replaces the
 * glyph at pos, and the rest are inserted as further Glyphs built from the original. apply returns
 * the array length, or 0 for an unmapped cid.
 */
package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.List;

import org.galteza.util.SparseArray;

class MultipleSubst extends FontProgram.LookupTable.LookupSubtable {
    final FontProgram font;
    final SparseArray sa;

    MultipleSubst(FontProgram font, FontProgram.LookupTable lt, SparseArray sa) {
        lt.super();
        this.font = font;
        this.sa = sa;
    }

    @Override
    int apply(List<FontProgram.Glyph> glyphs, int pos) {
        FontProgram.Glyph glyph = glyphs.get(pos);
        // A mapped array must hold at least one cid, since subs[0] is read unguarded.
        int[] subs = (int[])sa.get(glyph.cid);
        if (subs != null) {
            if (PDF.isDebugEnabled("OpenType")) {
                font.trace.append("[Multiple: glyph="+glyph+" =");
                for (int i=0;i<subs.length;i++) font.trace.append(" "+subs[i]);
                font.trace.append("]");
            }
            FontProgram.Glyph newglyph = font.new Glyph(glyph);
            newglyph.cid = subs[0];
            glyphs.set(pos, newglyph);
            boolean rtl = glyph.isRtl();
            for (int i=1;i<subs.length;i++) {
                newglyph = font.new Glyph(glyph);
                newglyph.cid = subs[i];
                // Subs a, b, c at pos 2 give a, b, c at indices 2 to 4 left-to-right.
                // Right-to-left, each insert lands at 2, giving c, b, a.
                glyphs.add(rtl ? pos : ++pos, newglyph);
            }
            return subs.length;
        } else {
            return 0;
        }
    }

    public String toString() {
        List l = new ArrayList();
        for(SparseArray.Iterator i=sa.iterator();i.next();) {
            int cid = (int)i.getKey();
            int[] multiple = (int[])i.getValue();
            String s = cid+"=(";
            for (int j=0;j<multiple.length;j++) s += multiple[j]+" ";
            l.add(s.substring(0, s.length()-1) + ")");
        }
        return "[Multiple: "+l+"]";
    }
}
