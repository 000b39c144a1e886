/*
 * Attaches a mark glyph to a base or another mark. marks maps the mark's cid to its anchor, and
 * apply walks from startPos toward higher indices for right-to-left glyphs and lower ones
 * otherwise. The first candidate of the right kind whose cid has an anchor list in bases gets the
 * mark attached through attachTo, and apply returns 1. Otherwise it returns 0.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

class MarkAttach extends FontProgram.LookupTable.LookupSubtable {
    final FontProgram font;
    final SparseArray marks;
    final SparseArray bases;
    final int type; // 4 == mark2base, otherwise mark2mark

    MarkAttach(FontProgram font, FontProgram.LookupTable lt, SparseArray marks, int type, SparseArray bases) {
        lt.super();
        this.font = font;
        this.marks = marks;
        this.type = type;
        this.bases = bases;
    }

    @Override
    int apply(List<FontProgram.Glyph> glyphs, int startPos) {
        FontProgram.Glyph glyph = glyphs.get(startPos);
        boolean rtl = glyph.isRtl();
        int cid = glyph.cid;
        FontProgram.Anchor markAnchor = (FontProgram.Anchor) marks.get(cid);
        if (markAnchor != null) {
            for (int i=startPos+(rtl?1:-1);i>=0 && i<glyphs.size();i+=(rtl?1:-1)) {
                FontProgram.Glyph other = glyphs.get(i);
                if (type == 4 ? other.isBase() : other.isMark()) {
                    // bases holds a list of anchors per cid, indexed by the mark anchor's index.
                    List l = (List) bases.get(other.cid);
                    if (l != null) {
                        FontProgram.Anchor baseAnchor = (FontProgram.Anchor) l.get(markAnchor.index);
                        if (PDF.isDebugEnabled("OpenType")) font.trace.append("[" + (type == 4 ? "Mark2Base" : "Mark2Mark") + ": mark=" + glyph + " base=" + other + " baseanchor=" + baseAnchor + " markanchor=" + markAnchor + "]");
                        glyph.attachTo(other, baseAnchor, markAnchor);
                        return 1;
                    }
                }
                // A base glyph ends the walk once checked, so mark-to-mark never searches past the
                // nearest base, and in mark-to-base an uncovered base also ends it.
                if (other.isBase()) {
                    break;
                }
            }
        }
        return 0;
    }

    public String toString() {
        return "["+(type == 4 ? "Mark2Base" : "Mark2Mark")+" bases="+bases+" marks="+marks+"]";
    }
}
