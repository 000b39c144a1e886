package org.galteza.pdf2;

import java.util.BitSet;
import java.util.List;

/**
 * The base of a font program with OpenType layout: its cmaps, the GSUB and GPOS lookup tables
 * (built from the subtable classes such as LigatureSubst and PairSetAdjust) and the glyphs they
 * are applied to.
 */
abstract class FontProgram {

    // Bits of Glyph.properties naming the cursive connections of a glyph
    static final int ENTRY_PROP = 0;
    static final int EXIT_PROP = 1;
    static final int BOTH_PROP = 2;

    /** The code to glyph cmap, and the glyph to Unicode map */
    CMap cmap, unicodeMap;
    LookupTable[] gsubLookups = new LookupTable[0];
    LookupTable[] gposLookups = new LookupTable[0];
    /** What the lookups did, written when "OpenType" debugging is on */
    final StringBuilder trace = new StringBuilder();

    /**
     * The advance width of a glyph
     */
    abstract int glyphWidth(int cid);

    /**
     * The GDEF class of a glyph: 1 base, 2 ligature, 3 mark, 4 component, 0 unknown
     */
    abstract int glyphClass(int cid);

    /**
     * A glyph being laid out: its CID, changed by substitution, its properties and its
     * positioning
     */
    class Glyph {
        int cid;
        int flags;
        final BitSet properties;
        private final boolean rtl;
        int xPlacement, yPlacement, xAdvance, yAdvance;

        Glyph(int cid, BitSet properties, boolean rtl) {
            this.cid = cid;
            this.properties = properties;
            this.rtl = rtl;
        }

        Glyph(Glyph g) {
            this(g.cid, (BitSet)g.properties.clone(), g.rtl);
            flags = g.flags;
        }

        boolean isRtl() {
            return rtl;
        }

        boolean isBase() {
            return glyphClass(cid) == 1;
        }

        boolean isMark() {
            return glyphClass(cid) == 3;
        }

        void applyValue(ValueRecord v) {
            if (v != null) {
                xPlacement += v.xPlacement;
                yPlacement += v.yPlacement;
                xAdvance += v.xAdvance;
                yAdvance += v.yAdvance;
            }
        }

        /**
         * Place this mark so that its anchor meets the anchor of the base
         */
        void attachTo(Glyph base, Anchor baseAnchor, Anchor markAnchor) {
            if (baseAnchor != null && markAnchor != null) {
                xPlacement = base.xPlacement + baseAnchor.x - markAnchor.x - glyphWidth(base.cid) - base.xAdvance;
                yPlacement = base.yPlacement + baseAnchor.y - markAnchor.y;
            }
        }

        public String toString() {
            return "#"+cid;
        }
    }

    static class ValueRecord {
        int xPlacement, yPlacement, xAdvance, yAdvance;

        public String toString() {
            return "["+xPlacement+","+yPlacement+" "+xAdvance+","+yAdvance+"]";
        }
    }

    static class PairValue {
        int secondGlyph;
        ValueRecord value1, value2;
    }

    /**
     * An anchor point; index is the mark class of a mark anchor
     */
    static class Anchor {
        int x, y, index;

        public String toString() {
            return "("+x+","+y+")";
        }
    }

    /**
     * A context rule: the input classes and the lookups to apply, each with the sequence index
     * in the high 16 bits and the lookup index in the low 16
     */
    static class ContextRule {
        int[] input;
        int[] actions;
    }

    static class ChainRule {
        int[] input, backtrack, lookahead;
        int[] actions;
    }

    /**
     * A lookup: its flags and subtables
     */
    class LookupTable {
        final int flags;
        final LookupSubtable[] subtables;

        LookupTable(int flags, int count) {
            this.flags = flags;
            this.subtables = new LookupSubtable[count];
        }

        int getSubtableCount() {
            return subtables.length;
        }

        LookupSubtable getSubtable(int i) {
            return subtables[i];
        }

        abstract class LookupSubtable {
            /**
             * Apply the subtable at pos; return the number of glyphs handled, 0 if it didn't
             * apply
             */
            abstract int apply(List<Glyph> glyphs, int pos);

            /**
             * The glyph offset glyphs away from pos in reading order, skipping the marks when
             * the lookup ignores them (flag 8); null past either end of the list
             */
            Glyph glyphAt(List<Glyph> glyphs, int pos, int offset) {
                boolean rtl = glyphs.get(pos).isRtl();
                int dir = (offset < 0) != rtl ? -1 : 1;
                int i = pos;
                for (int n=Math.abs(offset);n>0;) {
                    i += dir;
                    if (i < 0 || i >= glyphs.size()) {
                        return null;
                    }
                    if ((flags & 8) == 0 || !glyphs.get(i).isMark()) {
                        n--;
                    }
                }
                return glyphs.get(i);
            }
        }
    }

    /**
     * Maps the codes of a font's encoding to its glyphs and back
     */
    abstract class FontGlyphMapper {
        /** The highest code of each code length */
        abstract int[] getMaxCodes();
        abstract int codeToGlyph(int code);
        abstract int glyphToCode(int glyph);
    }

    /**
     * Maps character codes through the owner's cmap. When utf16 is set, codes are converted with
     * PDFFont.toUTF16 first.
     */
    static class CMapGlyphMapper
        extends FontProgram.FontGlyphMapper
    {
        final boolean utf16;
        final FontProgram owner;

        CMapGlyphMapper(FontProgram program, boolean utf16) {
            program.super();
            owner = program;
            this.utf16 = utf16;
        }

        int[] getMaxCodes() {
            return new int[] {
                       owner.cmap.getMaxCode()
                   };
        }

        int codeToGlyph(int i) {
            int j = i;
            if(utf16)
                j = PDFFont.toUTF16(i);
            return owner.cmap.getCID(j);
        }

        /**
         * Accepted only if the code maps back to the same glyph, otherwise 0. With utf16, a two-char
         * string is packed as first<<16|second.
         */
        int glyphToCode(int i) {
            String s = owner.unicodeMap.getUnicode(i);
            int j = 0;
            int code = 0;
            if(s != null)
                if(s.length() == 1)
                    j = owner.cmap.getCID(code = s.charAt(0));
                else
                if(utf16 && s.length() == 2)
                    j = owner.cmap.getCID(code = s.charAt(0) << 16 | s.charAt(1));
            if(j == i)
                return code;
            else
                return 0;
        }
    }

    // Identity mapping: character codes are used directly as glyph ids.
    static class IdentityGlyphMapper
        extends FontProgram.FontGlyphMapper
    {
        final FontProgram owner;

        IdentityGlyphMapper(FontProgram program) {
            program.super();
            owner = program;
        }

        /**
         * Codes cover 0 to 0xffff, the two-byte range.
         */
        @Override
        int[] getMaxCodes() {
            return new int[] {
                       0xffff
                   };
        }

        @Override
        int codeToGlyph(int i) {
            return i;
        }

        @Override
        int glyphToCode(int i) {
            // The glyph id is returned unchanged, with no range check.
            return i;
        }
    }
}
