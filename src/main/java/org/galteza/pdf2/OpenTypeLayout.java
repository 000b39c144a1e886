/*
 * Parses a font's GSUB, GPOS and GDEF tables from a byte array into Lookup objects, and applies
 * them to a list of Glyph objects in place. The constructor reads the head table's units per em,
 * the GDEF glyph and mark-attachment classes, and then the GSUB and GPOS lookup lists, with each
 * subtable built into a Layout class. getFeatureLookups picks the lookups for a script, language
 * and feature tag, and apply runs them over the glyph list. Glyph, Lookup and Subtable are inner
 * classes, so they share the class tables, widths and units per em. All parsing goes through the
 * big-endian readers u16, s16, u32 and tag.
 */
package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.galteza.util.SparseArray;

/**
 * The OpenType layout tables (GSUB, GPOS and GDEF) of a font: the lookups of each feature, and
 * the glyphs they are applied to. The subtables are the Layout classes, such as
 * LayoutLigatureSubst.
 */
class OpenTypeLayout {

    // Feature bits of a glyph that mark its joining form, set by the shaper
    static final int INITIAL_FORM = 0;
    static final int MEDIAL_FORM = 1;
    static final int FINAL_FORM = 2;

    /**
     * Every offset passed around this class is an absolute position in this array.
     */
    private final byte[] data;
    private final int gsub, gpos, gdef;
    private final int[] widths;
    private final int unitsPerEm;
    /**
     * Both stay null when there is no GDEF table; getGlyphClass and ignores check for null.
     */
    private SparseArray glyphClasses, markClasses;
    /**
     * Starting with empty arrays gives getFeatureLookups and apply an array even when the font has
     * no such table.
     */
    Lookup[] gsubLookups = new Lookup[0];
    Lookup[] gposLookups = new Lookup[0];

    /**
     * @param data the font
     * @param gsub the offset of the GSUB table, or -1
     * @param gpos the offset of the GPOS table, or -1
     * @param gdef the offset of the GDEF table, or -1
     * @param widths the advance width of each glyph, in 1/1000 em
     */
    OpenTypeLayout(byte[] data, int gsub, int gpos, int gdef, int[] widths) {
        this.data = data;
        this.gsub = gsub;
        this.gpos = gpos;
        this.gdef = gdef;
        this.widths = widths;
        this.unitsPerEm = readUnitsPerEm();
        if (gdef >= 0) {
            // The glyph class table offset sits at GDEF+4 and the mark attachment class table
            // offset at GDEF+10, both relative to GDEF. A zero offset gives an empty map, so every
            // glyph reads as class 0.
            glyphClasses = u16(gdef+4) == 0 ? new SparseArray() : classDef(gdef + u16(gdef+4));
            markClasses = u16(gdef+10) == 0 ? new SparseArray() : classDef(gdef + u16(gdef+10));
        }
        if (gsub >= 0) {
            gsubLookups = readLookups(gsub, false);
        }
        if (gpos >= 0) {
            gposLookups = readLookups(gpos, true);
        }
    }

    /**
     * Big-endian; the masks stop sign extension. For example, the bytes 0x01 0xF4 give 500.
     */
    private int u16(int p) { return ((data[p] & 0xff) << 8) | (data[p+1] & 0xff); }
    /**
     * The cast reinterprets the 16 bits as signed, so 0xFFFE gives -2.
     */
    private int s16(int p) { return (short)u16(p); }
    /**
     * A value with its top bit set comes out negative as an int.
     */
    private int u32(int p) { return (u16(p) << 16) | u16(p+2); }
    private String tag(int p) { return new String(new char[] { (char)(data[p]&0xff), (char)(data[p+1]&0xff), (char)(data[p+2]&0xff), (char)(data[p+3]&0xff) }); }

    /** The units per em from the head table, or 1000 if there is none */
    private int readUnitsPerEm() {
        // A collection header stores the offset of its first font's table directory at byte 12; a
        // single font's directory starts at 0.
        int dir = tag(0).equals("ttcf") ? u32(12) : 0;
        // The table count is at dir+4, and 16-byte table records start at dir+12, each holding a
        // tag, checksum, offset and length.
        for (int i=0, n=u16(dir+4);i<n;i++) {
            if (tag(dir+12+i*16).equals("head")) {
                // unitsPerEm is the u16 at byte 18 of the head table; a zero value is replaced by
                // 1000 as well.
                int upm = u16(u32(dir+12+i*16+8)+18);
                return upm == 0 ? 1000 : upm;
            }
        }
        return 1000;
    }

    /**
     * The advance width of a glyph, in 1/1000 em
     */
    int getWidth(int gid) {
        // Out-of-range ids, including the -1 of the glyphs glyphAt returns past either end, get
        // width 0.
        return gid >= 0 && gid < widths.length ? widths[gid] : 0;
    }

    // Tables

    /** Coverage table: glyph to coverage index */
    private SparseArray coverage(int p) {
        SparseArray a = new SparseArray();
        // Format 1 lists glyphs, and a glyph's position in the list is its index. Any other format
        // is read as ranges.
        if (u16(p) == 1) {
            for (int i=0, n=u16(p+2);i<n;i++) {
                a.put(u16(p+4+i*2), Integer.valueOf(i));
            }
        } else {
            for (int r=0, n=u16(p+2);r<n;r++) {
                // A range maps start..end to consecutive indices from its start index; range 10-12
                // with index 5 gives 10→5, 11→6, 12→7.
                int q = p+4+r*6, start = u16(q), end = u16(q+2), index = u16(q+4);
                for (int g=start;g<=end;g++) {
                    a.put(g, Integer.valueOf(index + g - start));
                }
            }
        }
        return a;
    }

    /** Class definition table: glyph to class; glyphs not listed are class 0 */
    private SparseArray classDef(int p) {
        SparseArray a = new SparseArray();
        // Format 1 is a start glyph, a count and one class per glyph; start 20 with classes {1,3}
        // gives 20→1 and 21→3. Other formats are read as ranges, each with one class.
        if (u16(p) == 1) {
            int start = u16(p+2);
            for (int i=0, n=u16(p+4);i<n;i++) {
                a.put(start+i, Integer.valueOf(u16(p+6+i*2)));
            }
        } else {
            for (int r=0, n=u16(p+2);r<n;r++) {
                int q = p+4+r*6;
                for (int g=u16(q);g<=u16(q+2);g++) {
                    a.put(g, Integer.valueOf(u16(q+4)));
                }
            }
        }
        return a;
    }

    /** A coverage table with each covered glyph mapped to a value instead of its index */
    private static SparseArray remap(SparseArray coverage, Object[] values) {
        // Keys stay the same while each coverage index is replaced by values[index]. Glyphs whose
        // index falls beyond the array or maps to null are dropped, so they no longer match.
        SparseArray a = new SparseArray();
        for (SparseArray.Iterator i = coverage.iterator(); i.next();) {
            int index = ((Integer)i.getValue()).intValue();
            if (index < values.length && values[index] != null) {
                a.put(i.getKey(), values[index]);
            }
        }
        return a;
    }

    private int valueRecordSize(int format) {
        // Each set bit among the low eight format bits adds a 2-byte field, so format 0x0005 gives
        // 4 bytes. This covers the device offsets too, although valueRecord reads only the first
        // four fields.
        return Integer.bitCount(format & 0xff) * 2;
    }

    private ValueRecord valueRecord(int p, int format) {
        ValueRecord v = new ValueRecord();
        // Fields appear in bit order, and p advances only past the fields that are present.
        if ((format & 1) != 0) { v.xPlacement = s16(p); p += 2; }
        if ((format & 2) != 0) { v.yPlacement = s16(p); p += 2; }
        if ((format & 4) != 0) { v.xAdvance = s16(p); p += 2; }
        if ((format & 8) != 0) { v.yAdvance = s16(p); }
        return v;
    }

    private Anchor anchor(int p, int markClass) {
        Anchor a = new Anchor();
        // The format word at p is skipped; any data after x and y is not read.
        a.x = s16(p+2);
        a.y = s16(p+4);
        // For mark records this holds the mark's class; for base records, the class index the
        // anchor belongs to.
        a.markClass = markClass;
        return a;
    }

    private Lookup[] readLookups(int table, boolean isGpos) {
        // The lookup list offset sits at table+8, after the version, script list and feature list
        // fields.
        int list = table + u16(table+8);
        Lookup[] lookups = new Lookup[u16(list)];
        if (isGpos) {
            // The field is assigned before the entries are filled, so anything that reads it
            // during the loop sees an array whose later entries are still null.
            gposLookups = lookups;
        } else {
            gsubLookups = lookups;
        }
        for (int i=0;i<lookups.length;i++) {
            int p = list + u16(list+2+i*2);
            // Lookup type at p, flags at p+2, subtable count at p+4, subtable offsets from p+6.
            Lookup l = new Lookup(u16(p), u16(p+2));
            int n = u16(p+4);
            l.subtables = new Lookup.Subtable[n];
            for (int s=0;s<n;s++) {
                int sp = p + u16(p+6+s*2);
                int type = l.type;
                // An extension subtable holds the real type at +2 and a 32-bit offset, relative to
                // itself, at +4.
                if ((isGpos && type == 9) || (!isGpos && type == 7)) { // extension
                    type = u16(sp+2);
                    sp += u32(sp+4);
                }
                try {
                    // Unsupported types and formats come back null, as does a subtable that
                    // throws; apply skips null subtables.
                    l.subtables[s] = isGpos ? gposSubtable(l, type, sp) : gsubSubtable(l, type, sp);
                } catch (RuntimeException e) {
                    // A damaged subtable is left out
                    PDF.reportWarning("OT1", "Unreadable "+(isGpos ? "GPOS" : "GSUB")+" lookup "+i+": "+e);
                }
            }
            lookups[i] = l;
        }
        return lookups;
    }

    private Lookup.Subtable gsubSubtable(Lookup l, int type, int p) {
        int format = u16(p);
        if (type == 1 && format == 1) {
            // Format 1 adds the signed delta at p+4 to each covered glyph id.
            return new LayoutSingleDeltaSubst(this, l, coverage(p + u16(p+2)), s16(p+4));
        } else if (type == 1 && format == 2) {
            // Format 2 holds one substitute per coverage index.
            Integer[] subs = new Integer[u16(p+4)];
            for (int i=0;i<subs.length;i++) {
                subs[i] = Integer.valueOf(u16(p+6+i*2));
            }
            return new LayoutSingleMapSubst(this, l, remap(coverage(p + u16(p+2)), subs));
        } else if (type == 2) {
            // Each coverage index gets a sequence of replacement glyphs, read from its own offset
            // relative to the subtable.
            int[][] seqs = new int[u16(p+4)][];
            for (int i=0;i<seqs.length;i++) {
                int q = p + u16(p+6+i*2);
                seqs[i] = new int[u16(q)];
                for (int j=0;j<seqs[i].length;j++) {
                    seqs[i][j] = u16(q+2+j*2);
                }
            }
            return new LayoutMultipleSubst(this, l, remap(coverage(p + u16(p+2)), seqs));
        } else if (type == 4) {
            // Each ligature is { ligature glyph, second component, third component, ... }
            int[][][] ligatures = new int[u16(p+4)][][];
            // One ligature set per coverage index; each set holds ligature offsets relative to the
            // set.
            for (int i=0;i<ligatures.length;i++) {
                int q = p + u16(p+6+i*2);
                ligatures[i] = new int[u16(q)][];
                for (int j=0;j<ligatures[i].length;j++) {
                    int r = q + u16(q+2+j*2);
                    // The component count includes the covered first glyph, so with a count of 3
                    // the array holds the ligature glyph at 0 and the components from r+4 and r+6.
                    int[] lig = new int[u16(r+2)];
                    lig[0] = u16(r);
                    for (int k=1;k<lig.length;k++) {
                        lig[k] = u16(r+2+k*2);
                    }
                    ligatures[i][j] = lig;
                }
            }
            return new LayoutLigatureSubst(this, l, coverage(p + u16(p+2)), ligatures);
        } else if (type == 5 || type == 6) {
            return contextSubtable(l, type == 6, p, false);
        }
        // Other lookup types, and formats not matched above, give null.
        return null;
    }

    private Lookup.Subtable gposSubtable(Lookup l, int type, int p) {
        int format = u16(p);
        if (type == 1 && format == 1) {
            // Format 1 applies the same value record to every covered glyph.
            return new LayoutSingleValueAdjust(this, l, coverage(p + u16(p+2)), valueRecord(p+6, u16(p+4)));
        } else if (type == 1 && format == 2) {
            int vf = u16(p+4);
            ValueRecord[] values = new ValueRecord[u16(p+6)];
            for (int i=0;i<values.length;i++) {
                // Records are packed back to back, each valueRecordSize(vf) bytes long.
                values[i] = valueRecord(p+8+i*valueRecordSize(vf), vf);
            }
            return new LayoutSingleValueMap(this, l, remap(coverage(p + u16(p+2)), values));
        } else if (type == 2 && format == 1) {
            int vf1 = u16(p+4), vf2 = u16(p+6);
            // Each pair record is the second glyph followed by both value records; with vf1=4
            // (xAdvance only) and vf2=0, a record takes 4 bytes.
            int size = 2 + valueRecordSize(vf1) + valueRecordSize(vf2);
            PairValueRecord[][] sets = new PairValueRecord[u16(p+8)][];
            for (int i=0;i<sets.length;i++) {
                int q = p + u16(p+10+i*2);
                sets[i] = new PairValueRecord[u16(q)];
                for (int j=0;j<sets[i].length;j++) {
                    int r = q+2+j*size;
                    PairValueRecord pv = new PairValueRecord();
                    pv.secondGlyph = u16(r);
                    pv.value1 = valueRecord(r+2, vf1);
                    pv.value2 = valueRecord(r+2+valueRecordSize(vf1), vf2);
                    sets[i][j] = pv;
                }
            }
            return new LayoutPairSetAdjust(this, l, remap(coverage(p + u16(p+2)), sets));
        } else if (type == 2 && format == 2) {
            int vf1 = u16(p+4), vf2 = u16(p+6);
            // Class counts are at p+12 and p+14, and the records, from p+16, are stored row by
            // row. Class pair (i, j) is record i*n2+j, and the class tables' offsets are at p+8
            // and p+10.
            int n1 = u16(p+12), n2 = u16(p+14);
            int size = valueRecordSize(vf1) + valueRecordSize(vf2);
            ValueRecord[][][] vals = new ValueRecord[n1][n2][];
            for (int i=0;i<n1;i++) {
                for (int j=0;j<n2;j++) {
                    int r = p+16+(i*n2+j)*size;
                    vals[i][j] = new ValueRecord[] { valueRecord(r, vf1), valueRecord(r+valueRecordSize(vf1), vf2) };
                }
            }
            return new LayoutPairClassAdjust(this, l, coverage(p + u16(p+2)), classDef(p + u16(p+8)), classDef(p + u16(p+10)), vals);
        } else if (type == 3) {
            Anchor[][] anchors = new Anchor[u16(p+4)][];
            for (int i=0;i<anchors.length;i++) {
                // Each coverage index has entry and exit anchor offsets relative to the subtable;
                // a zero offset means that anchor is absent.
                int entry = u16(p+6+i*4), exit = u16(p+8+i*4);
                anchors[i] = new Anchor[] { entry == 0 ? null : anchor(p+entry, 0), exit == 0 ? null : anchor(p+exit, 0) };
            }
            return new LayoutCursiveAttach(this, l, remap(coverage(p + u16(p+2)), anchors));
        } else if (type == 4 || type == 6) {
            // Mark-to-base and mark-to-mark share one layout: mark coverage p+2, base coverage
            // p+4, class count p+6, mark array p+8, base array p+10.
            int classes = u16(p+6);
            int markArray = p + u16(p+8), baseArray = p + u16(p+10);
            Anchor[] marks = new Anchor[u16(markArray)];
            for (int i=0;i<marks.length;i++) {
                // Each mark record is a class followed by an anchor offset relative to the mark
                // array.
                marks[i] = anchor(markArray + u16(markArray+4+i*4), u16(markArray+2+i*4));
            }
            Object[] bases = new Object[u16(baseArray)];
            for (int i=0;i<bases.length;i++) {
                List<Anchor> list = new ArrayList<Anchor>(classes);
                for (int c=0;c<classes;c++) {
                    // Each base has one offset per mark class, relative to the base array; a zero
                    // gives a null anchor in the list.
                    int off = u16(baseArray+2+(i*classes+c)*2);
                    list.add(off == 0 ? null : anchor(baseArray+off, c));
                }
                bases[i] = list;
            }
            return new LayoutMarkAttach(this, l, remap(coverage(p + u16(p+2)), marks), type, remap(coverage(p + u16(p+4)), bases));
        } else if (type == 7 || type == 8) {
            return contextSubtable(l, type == 8, p, true);
        }
        return null;
    }

    /** Sequence lookup records: sequence index in the high 16 bits, lookup index in the low */
    private int[] lookupRecords(int p, int n) {
        int[] r = new int[n];
        for (int i=0;i<n;i++) {
            // For example, sequence index 1 with lookup 3 gives 0x00010003.
            r[i] = (u16(p+i*4) << 16) | u16(p+i*4+2);
        }
        return r;
    }

    private int[] classes(int p, int n, int first) {
        // The first class, when given, stands before the n classes read
        int off = first < 0 ? 0 : 1;
        int[] c = new int[n+off];
        if (first >= 0) {
            c[0] = first;
        }
        for (int i=0;i<n;i++) {
            c[i+off] = u16(p+i*2);
        }
        return c;
    }

    private Lookup.Subtable contextSubtable(Lookup l, boolean chained, int p, boolean isGpos) {
        int format = u16(p);
        if (!chained && format == 2) {
            // Format 2 has coverage at p+2, the class table at p+4, the set count at p+6 and set
            // offsets from p+8; a zero set offset gives an empty set.
            SparseArray inputClasses = classDef(p + u16(p+4));
            ClassRule[][] sets = new ClassRule[u16(p+6)][];
            for (int i=0;i<sets.length;i++) {
                int q = u16(p+8+i*2);
                sets[i] = new ClassRule[q == 0 ? 0 : u16(p+q)];
                for (int j=0;j<sets[i].length;j++) {
                    int r = p + q + u16(p+q+2+j*2);
                    int glyphs = u16(r), records = u16(r+2);
                    ClassRule rule = new ClassRule();
                    // A rule stores glyphCount-1 classes, because the first glyph's class is the
                    // set index itself: set 2 with stored classes {5,1} gives input {2,5,1}.
                    rule.input = classes(r+4, glyphs-1, i);
                    rule.lookups = lookupRecords(r+4+(glyphs-1)*2, records);
                    sets[i][j] = rule;
                }
            }
            return new LayoutClassContext(this, l, coverage(p + u16(p+2)), inputClasses, sets, isGpos);
        } else if (!chained && format == 3) {
            // Format 3 stores a glyph count, a lookup count, one coverage offset per input
            // position and then the lookup records.
            int glyphs = u16(p+2), records = u16(p+4);
            SparseArray[] input = new SparseArray[glyphs];
            for (int i=0;i<glyphs;i++) {
                input[i] = coverage(p + u16(p+6+i*2));
            }
            return new LayoutCoverageContext(this, l, input, isGpos, lookupRecords(p+6+glyphs*2, records));
        } else if (chained && format == 2) {
            // The backtrack, input and lookahead class tables are at p+4, p+6 and p+8; the set
            // count is at p+10, with offsets from p+12.
            SparseArray backtrack = classDef(p + u16(p+4));
            SparseArray input = classDef(p + u16(p+6));
            SparseArray lookahead = classDef(p + u16(p+8));
            ChainedClassRule[][] sets = new ChainedClassRule[u16(p+10)][];
            for (int i=0;i<sets.length;i++) {
                int q = u16(p+12+i*2);
                sets[i] = new ChainedClassRule[q == 0 ? 0 : u16(p+q)];
                for (int j=0;j<sets[i].length;j++) {
                    int r = p + q + u16(p+q+2+j*2);
                    ChainedClassRule rule = new ChainedClassRule();
                    // Each rule holds three counted sequences in order, and r moves past each one
                    // before the next is read.
                    int n = u16(r);
                    rule.backtrack = classes(r+2, n, -1);
                    r += 2 + n*2;
                    n = u16(r);
                    rule.input = classes(r+2, n-1, i);
                    r += 2 + (n-1)*2;
                    n = u16(r);
                    rule.lookahead = classes(r+2, n, -1);
                    r += 2 + n*2;
                    rule.lookups = lookupRecords(r+2, u16(r));
                    sets[i][j] = rule;
                }
            }
            // The set of a glyph is chosen by its input class
            return new LayoutChainedClassContext(this, l, coverage(p + u16(p+2)), lookahead, sets, input, backtrack, isGpos);
        } else if (chained && format == 3) {
            // Format 3 holds three counted coverage arrays (backtrack, input, lookahead), after
            // which q points at the lookup count.
            int q = p+2;
            SparseArray[][] seqs = new SparseArray[3][];
            for (int k=0;k<3;k++) {
                seqs[k] = new SparseArray[u16(q)];
                for (int i=0;i<seqs[k].length;i++) {
                    seqs[k][i] = coverage(p + u16(q+2+i*2));
                }
                q += 2 + seqs[k].length*2;
            }
            // The constructor takes input first, then backtrack and lookahead.
            return new LayoutChainedCoverageContext(this, l, seqs[1], seqs[0], seqs[2], isGpos, lookupRecords(q+2, u16(q)));
        }
        // Any other format, such as format 1, gives null.
        return null;
    }

    // Features

    /**
     * The lookups of a feature for a script and language system (tags such as "latn" and "ENG"),
     * in lookup list order; the default script and language system are used where the font has
     * none for those given. Null if the font doesn't have the feature.
     */
    Lookup[] getFeatureLookups(boolean isGpos, String script, String language, String feature) {
        int table = isGpos ? gpos : gsub;
        if (table < 0) {
            return null;
        }
        // The script list offset is at +4 and the feature list offset at +6 of the table.
        int scripts = table + u16(table+4), features = table + u16(table+6);
        int langSys = -1;
        // The given script is tried, then latn, then DFLT; once langSys is found, the loops for
        // later scripts do nothing. A null script is skipped.
        for (String s : new String[] { script, "latn", "DFLT" }) {
            for (int i=0, n=u16(scripts);i<n && langSys<0 && s!=null;i++) {
                if (tag(scripts+2+i*6).equals(s)) {
                    int sp = scripts + u16(scripts+6+i*6);
                    for (int j=0, m=u16(sp+2);j<m && language!=null;j++) {
                        // Trimming lets the tag "ENG " match the language "ENG".
                        if (tag(sp+4+j*6).trim().equals(language.trim())) {
                            langSys = sp + u16(sp+8+j*6);
                        }
                    }
                    // The first word of a script table is its default LangSys offset; zero means
                    // there is none.
                    if (langSys < 0 && u16(sp) != 0) {
                        langSys = sp + u16(sp);
                    }
                }
            }
        }
        if (langSys < 0) {
            return null;
        }
        // The BitSet merges duplicate indices, and iterating it yields ascending lookup list order
        // whatever order the features listed them in.
        BitSet lookups = new BitSet();
        boolean found = false;
        // Feature indices are read from langSys+6; the required feature index at langSys+2 is not
        // consulted.
        for (int i=0, n=u16(langSys+4);i<n;i++) {
            int f = u16(langSys+6+i*2);
            if (tag(features+2+f*6).equals(feature)) {
                found = true;
                int fp = features + u16(features+6+f*6);
                for (int j=0, m=u16(fp+2);j<m;j++) {
                    lookups.set(u16(fp+4+j*2));
                }
            }
        }
        if (!found) {
            return null;
        }
        Lookup[] all = isGpos ? gposLookups : gsubLookups;
        List<Lookup> r = new ArrayList<Lookup>();
        for (int i=lookups.nextSetBit(0);i>=0;i=lookups.nextSetBit(i+1)) {
            // Indices beyond the parsed lookup list are skipped.
            if (i < all.length) {
                r.add(all[i]);
            }
        }
        return r.toArray(new Lookup[r.size()]);
    }

    /**
     * Apply the lookups to each glyph of the list that has the feature bit set (every glyph for
     * a bit of -1), the list being changed in place
     */
    void apply(Lookup[] lookups, List glyphs, int bit) {
        // Each lookup runs over the whole list before the next starts, so later lookups see
        // earlier substitutions.
        for (int l=0;l<lookups.length;l++) {
            for (int pos=0;pos<glyphs.size();) {
                Glyph g = (Glyph)glyphs.get(pos);
                int n = 0;
                if ((bit < 0 || g.features.get(bit)) && !lookups[l].ignores(g)) {
                    // The first subtable that returns nonzero wins; the rest are not tried at that
                    // position.
                    for (int s=0;n==0 && s<lookups[l].getSubtableCount();s++) {
                        Lookup.Subtable sub = lookups[l].getSubtable(s);
                        if (sub != null) {
                            n = sub.apply(glyphs, pos);
                        }
                    }
                }
                // A return of 2 moves past two glyphs, and a return of 0 still advances by one.
                pos += Math.max(n, 1);
            }
        }
    }

    /**
     * A glyph being laid out: its glyph index, which may be changed by substitution, the
     * features to apply to it and the adjustments to its position, in font units.
     */
    class Glyph {
        /**
         * -1 marks the placeholder glyph that glyphAt returns past either end of the list.
         */
        int code;
        int flags;
        final BitSet features;
        private final boolean rtl;
        int xPlacement, yPlacement, xAdvance, yAdvance;
        int unicode;

        Glyph(int code, int unicode, BitSet features, boolean rtl) {
            this.code = code;
            this.unicode = unicode;
            this.features = features;
            this.rtl = rtl;
        }

        /**
         * The feature bits are cloned, so changing the copy's bits leaves the original alone; the
         * position adjustments start at zero.
         */
        Glyph(Glyph g) {
            this(g.code, g.unicode, (BitSet)g.features.clone(), g.rtl);
            flags = g.flags;
        }

        boolean isRightToLeft() {
            return rtl;
        }

        /**
         * The GDEF class: 1 base, 2 ligature, 3 mark, 4 component, 0 unknown
         */
        int getGlyphClass() {
            // Without GDEF, every glyph is class 0.
            Integer c = glyphClasses == null ? null : (Integer)glyphClasses.get(code);
            return c == null ? 0 : c.intValue();
        }

        /**
         * Adjustments accumulate, so several lookups can each add to the same glyph; a null record
         * changes nothing.
         */
        void adjust(ValueRecord v) {
            if (v != null) {
                xPlacement += v.xPlacement;
                yPlacement += v.yPlacement;
                xAdvance += v.xAdvance;
                yAdvance += v.yAdvance;
            }
        }

        /**
         * Place this mark so its anchor meets the base's anchor
         */
        void attach(Glyph base, Anchor baseAnchor, Anchor markAnchor) {
            if (baseAnchor != null && markAnchor != null) {
                // The mark's x is set, not added to: base placement plus the anchor difference,
                // minus the base's width converted from 1/1000 em to font units, minus its advance
                // adjustment. With 2048 units per em, width 500 (1024 units), anchors at 300 and
                // 100, and zero base adjustments, this gives -824.
                xPlacement = base.xPlacement + baseAnchor.x - markAnchor.x - getWidth(base.code) * unitsPerEm / 1000 - base.xAdvance;
                yPlacement = base.yPlacement + baseAnchor.y - markAnchor.y;
            }
        }

        public String toString() {
            return "#"+code;
        }
    }

    static class ValueRecord {
        int xPlacement, yPlacement, xAdvance, yAdvance;

        public String toString() {
            return "["+xPlacement+","+yPlacement+" "+xAdvance+","+yAdvance+"]";
        }
    }

    static class PairValueRecord {
        int secondGlyph;
        ValueRecord value1, value2;

        public String toString() {
            return secondGlyph+"="+value1+value2;
        }
    }

    static class Anchor {
        int x, y, markClass;

        public String toString() {
            return "("+x+","+y+")";
        }
    }

    static class ClassRule {
        int[] input;
        int[] lookups;
    }

    static class ChainedClassRule {
        int[] input, backtrack, lookahead;
        int[] lookups;
    }

    /**
     * A lookup: its type, flags and subtables
     */
    class Lookup {
        /**
         * The flag bits 2, 4 and 8 skip glyph classes, and the high byte selects a mark attachment
         * class.
         */
        final int type, flags;
        Subtable[] subtables;

        Lookup(int type, int flags) {
            this.type = type;
            this.flags = flags;
        }

        int getSubtableCount() {
            return subtables.length;
        }

        Subtable getSubtable(int i) {
            return subtables[i];
        }

        /**
         * Whether the lookup flags skip the glyph (bases 2, ligatures 4, marks 8, or marks of
         * another attachment class)
         */
        boolean ignores(Glyph g) {
            int c = g.getGlyphClass();
            if ((c == 1 && (flags & 2) != 0) || (c == 2 && (flags & 4) != 0) || (c == 3 && (flags & 8) != 0)) {
                return true;
            }
            // A nonzero high byte keeps only marks whose attachment class equals it; with flags
            // 0x0200, a class-2 mark is kept and a class-1 or unlisted mark is skipped.
            if (c == 3 && (flags & 0xff00) != 0 && markClasses != null) {
                Integer mc = (Integer)markClasses.get(g.code);
                return mc == null || mc.intValue() != (flags >> 8);
            }
            return false;
        }

        abstract class Subtable {
            /**
             * Apply the subtable at pos; return the number of glyphs it handled, 0 if it
             * didn't apply
             */
            abstract int apply(List glyphs, int pos);

            /**
             * The glyph offset glyphs away from pos in reading order, skipping those the lookup
             * ignores; a glyph of code -1 past either end of the list
             */
            Glyph glyphAt(List glyphs, int pos, int offset) {
                boolean rtl = ((Glyph)glyphs.get(pos)).isRightToLeft();
                // Reading order is used: a negative offset steps back, and right-to-left glyphs
                // flip the step, so rtl with offset +1 moves to lower indices.
                int dir = (offset < 0) != rtl ? -1 : 1;
                int i = pos;
                // Only glyphs the lookup does not ignore count toward the offset; an offset of 0
                // returns the glyph at pos.
                for (int n=Math.abs(offset);n>0;) {
                    i += dir;
                    if (i < 0 || i >= glyphs.size()) {
                        // The placeholder has code -1 and no feature bits.
                        return new Glyph(-1, 0, new BitSet(), rtl);
                    }
                    if (!ignores((Glyph)glyphs.get(i))) {
                        n--;
                    }
                }
                return (Glyph)glyphs.get(i);
            }
        }
    }
}
