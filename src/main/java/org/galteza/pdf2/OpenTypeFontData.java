/*
 * Parses a whole OpenType or TrueType font held in one byte array. The constructor reads the table
 * directory and eagerly loads the metrics, the best cmap, the kern pairs and the names; later
 * queries read the same array at offsets taken from the tables map. Values in font units are
 * turned into 1/1000 em by scale, so unitsPerEm must be read from head before any other table is
 * read. TrueType outlines, glyph boxes and subsetting walk loca and glyf, and CFF outlines go to
 * CFFFont. The GSUB, GPOS and GDEF layout is built lazily and serves both the kerning fallback and
 * shaping through GlyphInfo lists.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.galteza.util.BackedInputStream;
import org.galteza.util.SparseArray;

/**
 * The tables of an OpenType (TrueType or CFF outline) font program: the metrics, the Unicode
 * cmap, kerning from the "kern" table, names and embedding rights, and the font program itself,
 * whole or as a subset of its TrueType glyphs.
 * Metrics are returned in 1/1000 em.
 */
final class OpenTypeFontData {

    // The features applied when shaping, by bit of the feature set, in the order they are
    // applied: GSUB features first, then GPOS ones
    private static final String[] FEATURE_NAMES = {
        "ccmp", "locl", "nukt", "akhn", "rphf", "rkrf", "pref", "blwf", "half", "pstf", "vatu", "cjct",
        "isol", "init", "medi", "fina", "pres", "abvs", "blws", "psts", "haln", "rlig", "liga", "clig", "calt",
        "kern", "mark", "mkmk", "abvm", "blwm", "dist", "curs"
    };
    /**
     * Indices from this one on are looked up in GPOS and those below it in GSUB. Index 25 is
     * "kern", the first GPOS name in FEATURE_NAMES.
     */
    private static final int FIRST_GPOS_FEATURE = 25;
    /**
     * Each FEATURE_* value is an index into FEATURE_NAMES and a bit of the feature set. For
     * example, 6 is "pref" and 17 is "abvs".
     */
    static final int FEATURE_PREF = 6;
    static final int FEATURE_BLWF = 7;
    static final int FEATURE_HALF = 8;
    static final int FEATURE_PSTF = 9;
    static final int FEATURE_ISOL = 12;
    static final int FEATURE_INIT = 13;
    static final int FEATURE_MEDI = 14;
    static final int FEATURE_FINA = 15;
    static final int FEATURE_ABVS = 17;

    /**
     * The whole font program. Every reader below indexes into it, and equals and hashCode compare
     * it.
     */
    private final byte[] data;
    /**
     * Tags are 4-character strings. The TreeMap keeps them sorted, but only the directory built by
     * writeFont depends on ordering, through its own TreeMap.
     */
    private final Map<String,int[]> tables = new TreeMap<String,int[]>(); // tag -> offset, length
    /**
     * locFormat is indexToLocFormat from head. With 0, loca holds 16-bit offsets that are half the
     * real byte offset; with any other value it holds 32-bit byte offsets.
     */
    private final int unitsPerEm, numGlyphs, numHMetrics, locFormat;
    private final int[] bbox = new int[4];
    /**
     * Keys are character codes and values are glyph indices. Glyph 0 is never stored, so a missing
     * key means the font has no glyph for that code.
     */
    private final SparseArray<Integer> charMap = new SparseArray<Integer>();
    /**
     * Remains -1 only if the constructor throws before readCmap selects a subtable.
     */
    private int encodingId = -1;
    private boolean unicodeTable;
    /**
     * Key is (left glyph << 16) | right glyph and value is the kerning in 1/1000 em. getKerning
     * also adds cached GPOS results here, including zeros.
     */
    private final SparseArray<Integer> kerning = new SparseArray<Integer>();
    private String postScriptName, familyName, copyright, license;
    private CFFFont cff;
    private OpenTypeLayout layout;

    /**
     * The stream is copied whole, because every later access is random access by offset into data.
     */
    OpenTypeFontData(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PDFObject.copyStream(in, out);
        data = out.toByteArray();
        int tag = u32(0);
        if (tag != 0x00010000 && tag != 0x4F54544F && tag != 0x74727565) { // 1.0, "OTTO", "true"
            throw new IOException("Not an OpenType or TrueType font");
        }
        // numTables, at offset 4 of the sfnt header. The 16-byte directory records begin at offset
        // 12 and hold tag, checksum, offset and length.
        int n = u16(4);
        for (int i=0;i<n;i++) {
            int p = 12 + i*16;
            // ISO-8859-1 maps each tag byte to one char, so "CFF " keeps its trailing space and
            // "OS/2" stays intact.
            tables.put(new String(data, p, 4, "ISO-8859-1"), new int[] { u32(p+8), u32(p+12) });
        }
        // The head, maxp and hhea tables are required here, and table() throws IOException for any
        // of them that is missing. That is why getAscent and isBold can later use tables.get
        // without a null check.
        int head = table("head");
        unitsPerEm = u16(head+18);
        for (int i=0;i<4;i++) {
            // Holds xMin, yMin, xMax, yMax, already scaled. For example, with unitsPerEm 2048 a
            // yMin of -410 becomes -410000/2048, which truncates to -200.
            bbox[i] = scale(s16(head+36+i*2));
        }
        locFormat = s16(head+50);
        numGlyphs = u16(table("maxp")+4);
        numHMetrics = u16(table("hhea")+34);
        // readCmap must run after unitsPerEm is set only because the methods that follow it use
        // scale; readKern does use scale.
        readCmap();
        readKern();
        readNames();
    }

    /**
     * Returns only the table's offset and throws if the tag is absent. Callers that tolerate a
     * missing table use tables.get directly instead.
     */
    private int table(String tag) throws IOException {
        int[] t = tables.get(tag);
        if (t == null) {
            throw new IOException("Missing \""+tag+"\" table");
        }
        return t[0];
    }

    private int u8(int p) { return data[p] & 0xff; }
    /**
     * Big-endian, as every sfnt field is. The & 0xff stops Java's signed bytes from
     * sign-extending.
     */
    private int u16(int p) { return ((data[p] & 0xff) << 8) | (data[p+1] & 0xff); }
    private int s16(int p) { return (short)u16(p); }
    /**
     * A value of 2^31 or more comes out negative as an int.
     */
    private int u32(int p) { return (u16(p) << 16) | u16(p+2); }
    /**
     * Integer division truncates toward zero. For example, 1024 units at 2048 units per em gives
     * 500.
     */
    private int scale(int v) { return v * 1000 / unitsPerEm; }

    private void readCmap() throws IOException {
        int cmap = table("cmap");
        int n = u16(cmap+2);
        // Ranks prefer full Unicode (3,10, format 12), then BMP Unicode (3,1, format 4), then any
        // platform-0 subtable of format 4 or 12, then the symbol (3,0) subtable, then Mac Roman
        // (1,0). A rank must be strictly higher to replace the current best, so among equal ranks
        // the first record wins. Subtables that match none of these get rank 0 and are never
        // chosen.
        int best = -1, bestRank = 0;
        for (int i=0;i<n;i++) {
            int p = cmap+4+i*8;
            int platform = u16(p), encoding = u16(p+2);
            // Each encoding record's subtable offset is relative to the start of cmap, and the
            // first field of a subtable is its format.
            int format = u16(cmap+u32(p+4));
            int rank = 0;
            if (platform == 3 && encoding == 10 && format == 12) {
                rank = 5;
            } else if (platform == 3 && encoding == 1 && format == 4) {
                rank = 4;
            } else if (platform == 0 && (format == 4 || format == 12)) {
                rank = 3;
            } else if (platform == 3 && encoding == 0 && format == 4) {
                rank = 2;
            } else if (platform == 1 && encoding == 0 && (format == 0 || format == 6)) {
                rank = 1;
            }
            if (rank > bestRank) {
                bestRank = rank;
                best = p;
            }
        }
        if (best < 0) {
            throw new IOException("No usable cmap");
        }
        encodingId = u16(best+2);
        // Ranks 3 and above are the Unicode subtables; ranks 1 and 2 (symbol and Mac Roman) count
        // as non-Unicode.
        unicodeTable = bestRank >= 3;
        int p = cmap + u32(best+4);
        int format = u16(p);
        if (format == 4) {
            // segCountX2 is read and halved. The endCode array follows at p+14, then a 2-byte pad,
            // then the startCode, idDelta and idRangeOffset arrays, each segs*2 bytes long.
            int segs = u16(p+6) / 2;
            int ends = p+14, starts = ends + segs*2 + 2, deltas = starts + segs*2, ranges = deltas + segs*2;
            for (int s=0;s<segs;s++) {
                int end = u16(ends+s*2), start = u16(starts+s*2), delta = s16(deltas+s*2), range = u16(ranges+s*2);
                // The c != 0xffff test stops at the final segment's 0xFFFF code, so that
                // terminator is never mapped.
                for (int c=start;c<=end && c!=0xffff;c++) {
                    int gid;
                    if (range == 0) {
                        // With no range offset, the glyph is the code plus idDelta modulo 65536.
                        // For example, code 0x41 with delta -29 gives glyph 36.
                        gid = (c + delta) & 0xffff;
                    } else {
                        // idRangeOffset is counted from the address of its own entry, so the glyph
                        // array position is that address plus the offset plus two bytes for each
                        // code past start.
                        int gp = ranges + s*2 + range + (c-start)*2;
                        gid = u16(gp);
                        if (gid != 0) {
                            // A 0 read from the glyph array means no glyph and is left unadjusted.
                            // Only non-zero values get idDelta added.
                            gid = (gid + delta) & 0xffff;
                        }
                    }
                    if (gid != 0) {
                        charMap.put(c, gid);
                    }
                }
            }
        } else if (format == 12) {
            // Format 12 header: the group count is at p+12, and the 12-byte groups (start code,
            // end code, start glyph) follow from p+16.
            int groups = u32(p+12);
            for (int g=0;g<groups;g++) {
                int q = p+16+g*12;
                int start = u32(q), end = u32(q+4), gid = u32(q+8);
                for (int c=start;c<=end;c++) {
                    // Glyphs run consecutively within a group. For example, a group starting at
                    // 0x1F600 with glyph 900 maps 0x1F601 to 901.
                    charMap.put(c, gid + c - start);
                }
            }
        } else if (format == 0) {
            // Format 0 is a fixed 256-byte glyph array after a 6-byte header; zero entries are
            // skipped.
            for (int c=0;c<256;c++) {
                if (u8(p+6+c) != 0) {
                    charMap.put(c, u8(p+6+c));
                }
            }
        } else if (format == 6) {
            // Format 6 covers the codes first through first+count-1, with 16-bit glyph ids from
            // p+10.
            int first = u16(p+6), count = u16(p+8);
            for (int i=0;i<count;i++) {
                if (u16(p+10+i*2) != 0) {
                    charMap.put(first+i, u16(p+10+i*2));
                }
            }
        }
    }

    private void readKern() {
        int[] t = tables.get("kern");
        // Only kern tables with version 0 are read; any other version leaves kerning empty.
        if (t == null || u16(t[0]) != 0) {
            return;
        }
        int p = t[0]+4;
        for (int n=u16(t[0]+2);n>0;n--) {
            // Each subtable header holds version, length and coverage. The length is used at the
            // end to step to the next subtable whether or not this one was read.
            int length = u16(p+2), coverage = u16(p+4);
            // Only horizontal format 0 subtables are read
            if ((coverage >> 8) == 0 && (coverage & 1) == 1) {
                int pairs = u16(p+6);
                for (int i=0;i<pairs;i++) {
                    int q = p+14+i*6;
                    // Format 0 pairs begin 8 bytes into the subtable, after nPairs and three
                    // search fields, at 6 bytes each: left glyph, right glyph, signed value.
                    kerning.put(((long)u16(q) << 16) | u16(q+2), scale(s16(q+4)));
                }
            }
            p += length;
        }
    }

    private void readNames() throws IOException {
        int[] t = tables.get("name");
        if (t != null) {
            // The name table header holds format, count and the offset of the string storage. The
            // 12-byte name records start at offset 6.
            int count = u16(t[0]+2), strings = t[0] + u16(t[0]+4);
            for (int i=0;i<count;i++) {
                int p = t[0]+6+i*12;
                // The record fields are platform, encoding, language, name id, length and offset;
                // the string offset is relative to the string storage.
                int platform = u16(p), id = u16(p+6), len = u16(p+8), off = strings + u16(p+10);
                String s;
                if (platform == 3 || platform == 0) {
                    // Windows and Unicode platform strings are UTF-16BE, and Mac strings are read
                    // as single bytes.
                    s = new String(data, off, len, "UTF-16BE");
                } else if (platform == 1) {
                    s = new String(data, off, len, "ISO-8859-1");
                } else {
                    continue;
                }
                if (id == 6 && postScriptName == null) {
                    postScriptName = s;
                } else if (id == 1 && familyName == null) {
                    familyName = s;
                } else if (id == 0 && copyright == null) {
                    copyright = s;
                } else if (id == 13 && license == null) {
                    license = s;
                }
            }
        }
        if (postScriptName == null) {
            // Without a PostScript name the family name is used, and "Unnamed" if neither exists,
            // so postScriptName is never null after this.
            postScriptName = familyName == null ? "Unnamed" : familyName;
        }
        // Spaces are not allowed in a PostScript name
        postScriptName = postScriptName.replace(" ", "");
    }

    /**
     * Fonts read from the same bytes are equal
     */
    public boolean equals(Object o) {
        // The comparison covers the whole byte array, so two instances loaded from identical files
        // are interchangeable as map keys.
        return o instanceof OpenTypeFontData && Arrays.equals(data, ((OpenTypeFontData)o).data);
    }

    public int hashCode() {
        return Arrays.hashCode(data);
    }

    boolean isCFF() {
        return tables.containsKey("CFF ");
    }

    /**
     * The CFF program of a font with CFF outlines, or null for TrueType outlines
     */
    synchronized CFFFont getCFFFont() {
        // Parsed at most once. The synchronized method keeps two threads from both building cff.
        if (cff == null && isCFF()) {
            int[] t = tables.get("CFF ");
            try {
                // Only the bytes of the "CFF " table are given to CFFFont, not the sfnt wrapper
                // around them.
                cff = new CFFFont(BackedInputStream.getInstance(data, t[0], t[1]));
            } catch (IOException e) {
                throw PDFObject.wrapException(e);
            }
        }
        return cff;
    }

    String getPostScriptName() {
        return postScriptName;
    }

    String getFamilyName() {
        return familyName;
    }

    String getCopyrightText() {
        return copyright;
    }

    String getUsageTermsText() {
        return license;
    }

    /**
     * False if the OS/2 embedding flags allow no embedding (restricted licence)
     */
    boolean allowsEmbedding() {
        int[] os2 = tables.get("OS/2");
        // fsType sits at offset 8 of OS/2. A low nibble of exactly 2 is the restricted-licence
        // value, and a missing OS/2 table counts as allowing embedding.
        return os2 == null || (u16(os2[0]+8) & 0x000f) != 0x0002;
    }

    int[] getBBox() {
        // A copy is returned, so callers cannot change the stored box.
        return bbox.clone();
    }

    int getUnitsPerEm() {
        return unitsPerEm;
    }

    private int os2(int off, int def) {
        int[] t = tables.get("OS/2");
        // The length check lets older, shorter OS/2 tables fall back to def. For example, a
        // 78-byte table has no field at 86 or 88, so x-height and cap height use the defaults.
        return (t == null || off+2 > t[1]) ? def : scale(s16(t[0]+off));
    }

    int getAscent() {
        int[] t = tables.get("hhea");
        // hhea holds ascender at offset 4, descender at 6 and lineGap at 8, all signed.
        return scale(s16(t[0]+4));
    }

    int getDescent() {
        int[] t = tables.get("hhea");
        return scale(s16(t[0]+6));
    }

    int getLineGap() {
        int[] t = tables.get("hhea");
        return scale(s16(t[0]+8));
    }

    int getCapHeight() {
        // The cap height falls back to the ascent, and the x-height to half of it.
        return os2(88, getAscent());
    }

    int getXHeight() {
        return os2(86, getAscent()/2);
    }

    int getSubscriptSize() {
        return os2(12, 700);
    }

    int getSubscriptPosition() {
        // ySubscriptYOffset counts downward, so it is negated to give a position below the
        // baseline. The default 140 gives -140.
        return -os2(16, 140);
    }

    int getSuperscriptPosition() {
        return os2(24, 480);
    }

    int getStrikeoutThickness() {
        return os2(26, 50);
    }

    int getStrikeoutPosition() {
        return os2(28, 260);
    }

    float getItalicAngle() {
        int[] t = tables.get("post");
        // italicAngle is a 16.16 fixed value: the signed high half plus the fraction. For example,
        // -12.5 is stored as 0xFFF38000, which gives -13 + 0.5.
        return t == null ? 0 : s16(t[0]+4) + u16(t[0]+6) / 65536f;
    }

    int getUnderlinePosition() {
        int[] t = tables.get("post");
        return t == null ? -100 : scale(s16(t[0]+8));
    }

    int getUnderlineThickness() {
        int[] t = tables.get("post");
        return t == null ? 50 : scale(s16(t[0]+10));
    }

    boolean isFixedPitch() {
        int[] t = tables.get("post");
        // isFixedPitch is a 32-bit field at offset 12 of post, and any non-zero value counts.
        return t != null && u32(t[0]+12) != 0;
    }

    boolean isBold() {
        int[] t = tables.get("head");
        // macStyle at offset 44 of head: bit 0 is bold and bit 1 is italic.
        return (u16(t[0]+44) & 1) != 0;
    }

    boolean isItalic() {
        int[] t = tables.get("head");
        return (u16(t[0]+44) & 2) != 0;
    }

    /**
     * True when the font has no Unicode cmap, only a symbol one
     */
    boolean isSymbolic() {
        return !unicodeTable;
    }

    boolean hasUnicodeTable() {
        return unicodeTable;
    }

    /**
     * The encoding ID of the cmap subtable in use
     */
    int getEncodingId() {
        return encodingId;
    }

    boolean isCIDKeyed() {
        // A TrueType-outline font is never CID-keyed here, and getCFFFont is only reached when a
        // CFF table exists.
        return isCFF() && getCFFFont().isCIDFont();
    }

    boolean isEmbeddedProgram() {
        return false;
    }

    boolean isVertical() {
        return false;
    }

    int getGlyphCount() {
        return numGlyphs;
    }

    int getNumGlyphs() {
        return numGlyphs;
    }

    /**
     * The map from character (Unicode, or the code of a symbol cmap) to glyph index
     */
    SparseArray getCharMap() {
        return charMap;
    }

    /**
     * The glyph for a character, or 0 if the font has none. A symbol cmap is also tried at
     * U+F000 plus the code.
     */
    int getGlyphIndex(int c) {
        Integer gid = charMap.get(c);
        // Symbol cmaps often place their codes at U+F000 upward. For example, code 0x41 is also
        // tried as 0xF041, but only for codes below 256 and only when the cmap is not Unicode.
        if (gid == null && !unicodeTable && c < 256) {
            gid = charMap.get(0xf000+c);
        }
        return gid == null ? 0 : gid.intValue();
    }

    int getGlyphWidth(int gid) {
        try {
            int hmtx = table("hmtx");
            // Each hmtx entry is 4 bytes (advance, left side bearing). Glyphs past numHMetrics
            // share the last advance: with numHMetrics 100, glyph 250 reads entry 99.
            return scale(u16(hmtx + Math.min(gid, numHMetrics-1)*4));
        } catch (IOException e) {
            // A missing hmtx table gives a width of 0 instead of an exception.
            return 0;
        }
    }

    private int glyphOffset(int gid) throws IOException {
        int loca = table("loca");
        // Short loca entries are halved offsets, so they are doubled. For example, a stored 0x0120
        // means byte 0x240 into glyf.
        return locFormat == 0 ? u16(loca+gid*2)*2 : u32(loca+gid*4);
    }

    private int glyphLength(int gid) throws IOException {
        // Reads the next glyph's entry, so loca must have numGlyphs+1 entries. A length of 0 marks
        // an empty glyph such as a space.
        return glyphOffset(gid+1) - glyphOffset(gid);
    }

    int getGlyphTop(int gid) {
        try {
            if (!isCFF() && gid < numGlyphs && glyphLength(gid) > 0) {
                // The glyph header holds numberOfContours, xMin, yMin at +4, xMax and yMax at +8.
                // Empty glyphs, CFF fonts and out-of-range ids all give 0.
                return scale(s16(table("glyf")+glyphOffset(gid)+8));
            }
        } catch (IOException e) {
        }
        return 0;
    }

    int getGlyphBottom(int gid) {
        try {
            if (!isCFF() && gid < numGlyphs && glyphLength(gid) > 0) {
                return scale(s16(table("glyf")+glyphOffset(gid)+4));
            }
        } catch (IOException e) {
        }
        return 0;
    }

    /**
     * The outline of a TrueType glyph in 1/1000 em, y up; null for a CFF font
     */
    java.awt.Shape getGlyphOutline(int gid) {
        java.awt.geom.GeneralPath path = new java.awt.geom.GeneralPath();
        try {
            if (isCFF() || gid >= numGlyphs) {
                return null;
            }
            appendGlyph(path, gid, new java.awt.geom.AffineTransform(), 0);
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        }
        // Outlines are built in font units and scaled only once here, after every component has
        // been appended.
        path.transform(java.awt.geom.AffineTransform.getScaleInstance(1000.0/unitsPerEm, 1000.0/unitsPerEm));
        return path;
    }

    private void appendGlyph(java.awt.geom.GeneralPath path, int gid, java.awt.geom.AffineTransform at, int depth) throws IOException {
        // Empty glyphs draw nothing. The depth limit stops composite recursion after 8 levels,
        // which also ends any loop of glyphs that name each other.
        if (glyphLength(gid) == 0 || depth > 8) {
            return;
        }
        int p = table("glyf") + glyphOffset(gid);
        int contours = s16(p);
        if (contours < 0) {
            // A negative contour count marks a composite glyph. Its component records start after
            // the 10-byte glyph header.
            p += 10;
            int flags;
            do {
                flags = u16(p);
                int component = u16(p+2);
                p += 4;
                double dx, dy;
                if ((flags & 1) != 0) {
                    // Flag bit 0 selects 16-bit arguments. Otherwise data[p] is a signed Java
                    // byte, so one-byte offsets keep their sign.
                    dx = s16(p); dy = s16(p+2); p += 4;
                } else {
                    dx = data[p]; dy = data[p+1]; p += 2;
                }
                double a = 1, b = 0, c = 0, d = 1;
                if ((flags & 8) != 0) {
                    // Scales are F2Dot14 values, so 16384 means 1.0 and 0x2000 means 0.5. Flag 8
                    // gives one scale, 0x40 separate x and y scales, and 0x80 a full 2x2 matrix.
                    a = d = s16(p) / 16384.0; p += 2;
                } else if ((flags & 0x40) != 0) {
                    a = s16(p) / 16384.0; d = s16(p+2) / 16384.0; p += 4;
                } else if ((flags & 0x80) != 0) {
                    a = s16(p) / 16384.0; b = s16(p+2) / 16384.0; c = s16(p+4) / 16384.0; d = s16(p+6) / 16384.0; p += 8;
                }
                java.awt.geom.AffineTransform t = new java.awt.geom.AffineTransform(at);
                // The component transform is applied inside the parent's transform, so nested
                // components accumulate every level's offset and scale.
                t.concatenate(new java.awt.geom.AffineTransform(a, b, c, d, dx, dy));
                appendGlyph(path, component, t, depth+1);
            } while ((flags & 0x20) != 0);
            return;
        }
        int[] ends = new int[contours];
        for (int i=0;i<contours;i++) {
            ends[i] = u16(p+10+i*2);
        }
        // The last contour's end point index plus one is the point count; a glyph with no contours
        // has no points.
        int n = contours == 0 ? 0 : ends[contours-1]+1;
        p += 10 + contours*2;
        // Skips the instruction length field and the instructions themselves, which are not needed
        // for the outline.
        p += 2 + u16(p); // instructions
        int[] flags = new int[n];
        for (int i=0;i<n;) {
            int f = u8(p++);
            flags[i++] = f;
            // Flag bit 8 means the next byte is a repeat count for this same flag. For example,
            // flag 0x09 followed by 3 fills four points.
            if ((f & 8) != 0) {
                for (int r=u8(p++);r>0;r--) {
                    flags[i++] = f;
                }
            }
        }
        int[] xs = new int[n], ys = new int[n];
        for (int k=0;k<2;k++) {
            int[] v = k == 0 ? xs : ys;
            // For x, bit 2 marks a one-byte delta and bit 16 its sign. For y, the bits are 4 and
            // 32. When the short bit is clear, the same bit set means the coordinate does not
            // change, and clear means a signed 16-bit delta follows.
            int shortBit = k == 0 ? 2 : 4, sameBit = k == 0 ? 16 : 32, cur = 0;
            for (int i=0;i<n;i++) {
                if ((flags[i] & shortBit) != 0) {
                    int dv = u8(p++);
                    // Deltas accumulate from 0 across all points of both passes' own axis. For
                    // example, a short x delta of 5 with bit 16 clear moves the point 5 left.
                    cur += (flags[i] & sameBit) != 0 ? dv : -dv;
                } else if ((flags[i] & sameBit) == 0) {
                    cur += s16(p);
                    p += 2;
                }
                v[i] = cur;
            }
        }
        java.awt.geom.GeneralPath g = new java.awt.geom.GeneralPath();
        int start = 0;
        for (int c=0;c<contours;c++) {
            int end = ends[c], len = end - start + 1;
            if (len > 0) {
                // Start at an on-curve point, or midway between two off-curve points
                int first = -1;
                for (int i=0;i<len && first<0;i++) {
                    if ((flags[start+i] & 1) != 0) first = i;
                }
                float sx, sy;
                if (first < 0) {
                    first = 0;
                    // If every point of a contour is off-curve, drawing starts at the midpoint
                    // between the last and first points, which is an implied on-curve point.
                    sx = (xs[start] + xs[end]) / 2f;
                    sy = (ys[start] + ys[end]) / 2f;
                } else {
                    sx = xs[start+first];
                    sy = ys[start+first];
                }
                g.moveTo(sx, sy);
                float cx = 0, cy = 0;
                boolean pending = false;
                for (int i=1;i<=len;i++) {
                    // The points are visited once each, starting after the first chosen point and
                    // wrapping with modulo back to it.
                    int q = start + (first+i) % len;
                    float x = xs[q], y = ys[q];
                    if ((flags[q] & 1) != 0) {
                        if (pending) g.quadTo(cx, cy, x, y); else g.lineTo(x, y);
                        pending = false;
                    } else {
                        // Two off-curve points in a row imply an on-curve point midway between
                        // them, which ends the first curve and starts the next.
                        if (pending) g.quadTo(cx, cy, (cx+x)/2, (cy+y)/2);
                        cx = x; cy = y;
                        pending = true;
                    }
                }
                // A control point left pending at the end closes the contour with a curve back to
                // the start.
                if (pending) g.quadTo(cx, cy, sx, sy);
                g.closePath();
            }
            start = end + 1;
        }
        // Each glyph's contours are built untransformed and then moved by the accumulated
        // component transform before joining the shared path.
        g.transform(at);
        path.append(g, false);
    }

    /**
     * The kerning of a pair of glyphs, from the "kern" table or, for a font without one, from
     * the GPOS "kern" feature
     */
    int getKerning(int gid1, int gid2) {
        Integer k = kerning.get(((long)gid1 << 16) | gid2);
        // The GPOS lookup runs only when the font has no kern table at all and the pair was not
        // found or cached before.
        if (k == null && !tables.containsKey("kern") && tables.containsKey("GPOS")) {
            OpenTypeLayout.Lookup[] lookups = getLayout().getFeatureLookups(true, null, null, "kern");
            int v = 0;
            if (lookups != null) {
                List<OpenTypeLayout.Glyph> list = new java.util.ArrayList<OpenTypeLayout.Glyph>(2);
                list.add(layout.new Glyph(gid1, 0, new BitSet(), false));
                list.add(layout.new Glyph(gid2, 0, new BitSet(), false));
                layout.apply(lookups, list, -1);
                // Both glyphs start with zero positioning, so after the lookups the first glyph's
                // extra advance plus the second's placement is the pair adjustment in font units.
                v = scale(list.get(0).xAdvance + list.get(1).xPlacement);
            }
            synchronized (kerning) {
                // The result is cached even when it is 0, so later calls for the pair take the map
                // hit instead of shaping again.
                kerning.put(((long)gid1 << 16) | gid2, Integer.valueOf(v));
            }
            return v;
        }
        return k == null ? 0 : k.intValue();
    }

    /**
     * The GSUB, GPOS and GDEF tables, read on first use
     */
    synchronized OpenTypeLayout getLayout() {
        if (layout == null) {
            // Widths are in 1/1000 em from getGlyphWidth and are computed once, when the layout is
            // first built under this method's lock.
            int[] widths = new int[numGlyphs];
            for (int i=0;i<numGlyphs;i++) {
                widths[i] = getGlyphWidth(i);
            }
            // A table that is absent is passed as offset -1.
            layout = new OpenTypeLayout(data, offset("GSUB"), offset("GPOS"), offset("GDEF"), widths);
        }
        return layout;
    }

    private int offset(String tag) {
        int[] t = tables.get(tag);
        return t == null ? -1 : t[0];
    }

    /**
     * A name for each glyph: the glyph name of its character, or "uniXXXX", or "gN"
     */
    String[] getGlyphNameTable() {
        String[] names = new String[numGlyphs];
        Map<String,String> reverse = new java.util.HashMap<String,String>();
        for (Map.Entry<String,String> e : FontEncoding.GLYPH_UNICODE.entrySet()) {
            // When several names share a Unicode value, the lexicographically smallest name is
            // kept, so the choice does not depend on map iteration order.
            String old = reverse.get(e.getValue());
            if (old == null || e.getKey().compareTo(old) < 0) {
                reverse.put(e.getValue(), e.getKey());
            }
        }
        for (Iterator<Long> i = charMap.keySet().iterator(); i.hasNext();) {
            long c = i.next().longValue();
            int gid = charMap.get(c).intValue();
            // The first character visited for a glyph names it, and names are taken only from a
            // Unicode cmap. Glyphs of a symbol cmap all fall through to "gN".
            if (gid < numGlyphs && names[gid] == null && unicodeTable) {
                String name = reverse.get(new String(Character.toChars((int)c)));
                // %04X pads to at least four hex digits. For example, U+00E9 without a listed name
                // becomes "uni00E9".
                names[gid] = name != null ? name : String.format("uni%04X", Long.valueOf(c));
            }
        }
        for (int i=0;i<names.length;i++) {
            if (names[i] == null) {
                // Glyph 0 is always named ".notdef".
                names[i] = i == 0 ? ".notdef" : "g"+i;
            }
        }
        return names;
    }

    /**
     * The glyph name of each code of a simple font using this program, by the rules for a
     * TrueType font in PDF: the base encoding (WinAnsiEncoding, MacRomanEncoding or
     * MacExpertEncoding; StandardEncoding for a nonsymbolic font that names none) with the
     * Differences applied; a symbolic font without either uses the names of the glyphs its
     * symbol cmap gives each code.
     */
    String[] getEncodingGlyphNames(String baseEncoding, boolean nonsymbolic, boolean symbolic, PDFArray differences) {
        String[] names = "WinAnsiEncoding".equals(baseEncoding) ? FontEncoding.WIN_ANSI_NAMES : "MacRomanEncoding".equals(baseEncoding) ? FontEncoding.MAC_ROMAN_NAMES : "MacExpertEncoding".equals(baseEncoding) ? FontEncoding.MAC_EXPERT_NAMES : null;
        // StandardEncoding is the fallback unless the font is symbolic, not flagged nonsymbolic
        // and has no Differences. Only that case reaches the cmap-based table below.
        if (names == null && (nonsymbolic || !symbolic || differences != null)) {
            names = FontEncoding.STANDARD_NAMES;
        }
        if (names == null) {
            String[] glyphs = getGlyphNameTable();
            names = new String[256];
            for (int c=0;c<256;c++) {
                int gid = getGlyphIndex(c);
                // Codes whose symbol cmap entry is missing stay null rather than taking a name.
                names[c] = gid == 0 ? null : glyphs[gid];
            }
            return names;
        }
        return SimpleFontEncoding.applyDifferences(names, differences);
    }

    /**
     * Glyph name to Unicode: the standard glyph list, with the names getGlyphNameTable gives
     * the glyphs of this font
     */
    Map getGlyphList() {
        Map<String,String> map = new java.util.HashMap<String,String>(FontEncoding.GLYPH_UNICODE);
        if (unicodeTable) {
            String[] names = getGlyphNameTable();
            for (Iterator<Long> i = charMap.keySet().iterator(); i.hasNext();) {
                long c = i.next().longValue();
                int gid = charMap.get(c).intValue();
                // A standard glyph list entry is never overridden; font names are only added when
                // absent.
                if (gid < names.length && !map.containsKey(names[gid])) {
                    map.put(names[gid], new String(Character.toChars((int)c)));
                }
            }
        }
        return map;
    }

    /**
     * Build the code to glyph table of a single byte encoding: the codes of the base encoding
     * (or, for a symbolic font, the codes of its symbol cmap) mapped to glyph indices. Codes
     * with no glyph map to 0.
     */
    int[] buildEncodingTable(String baseEncoding, boolean symbolic, boolean unicode, String[] differences) {
        int[] codes = new int[256];
        // A Differences array replaces the base encoding's names entirely, so it must give a name
        // for all 256 codes that should map.
        String[] names = differences != null ? differences : "WinAnsiEncoding".equals(baseEncoding) ? FontEncoding.WIN_ANSI_NAMES : "MacRomanEncoding".equals(baseEncoding) ? FontEncoding.MAC_ROMAN_NAMES : FontEncoding.STANDARD_NAMES;
        for (int c=0;c<256;c++) {
            if (symbolic) {
                // A symbolic table maps each code directly through the cmap, including the U+F000
                // fallback in getGlyphIndex.
                codes[c] = getGlyphIndex(c);
            } else if (unicode && names[c] != null) {
                String u = FontEncoding.GLYPH_UNICODE.get(names[c]);
                // Only the first code point of the name's Unicode string is looked up. Codes are
                // left at 0 when neither symbolic nor unicode is set.
                codes[c] = u == null ? 0 : getGlyphIndex(u.codePointAt(0));
            }
        }
        return codes;
    }

    /**
     * The OpenType features of the font that are applied when shaping, as bits of FEATURE_*
     */
    BitSet getFeatureSet() {
        BitSet set = new BitSet();
        for (int i=0;i<FEATURE_NAMES.length;i++) {
            // Calls getLayout for each name, so the layout is built on the first call. A feature
            // counts as present when any lookup list is found for it.
            if (getLayout().getFeatureLookups(i >= FIRST_GPOS_FEATURE, null, null, FEATURE_NAMES[i]) != null) {
                set.set(i);
            }
        }
        return set;
    }

    Set featureNames(BitSet features) {
        Set<String> s = new HashSet<String>();
        // Bits beyond the last feature name end the loop, so unknown bits are ignored.
        for (int i=features.nextSetBit(0);i>=0 && i<FEATURE_NAMES.length;i=features.nextSetBit(i+1)) {
            s.add(FEATURE_NAMES[i]);
        }
        return s;
    }

    /**
     * Apply a feature of the feature set to those glyphs, a List of GlyphInfo, that have its
     * bit set. The list is changed in place.
     */
    void applyFeature(List glyphs, String language, int feature) {
        // A feature number outside FEATURE_NAMES, or one the font lacks, leaves the glyphs
        // untouched.
        OpenTypeLayout.Lookup[] lookups = feature < FEATURE_NAMES.length ? getLayout().getFeatureLookups(feature >= FIRST_GPOS_FEATURE, null, language, FEATURE_NAMES[feature]) : null;
        if (lookups == null || glyphs.isEmpty()) {
            return;
        }
        List<OpenTypeLayout.Glyph> list = new java.util.ArrayList<OpenTypeLayout.Glyph>(glyphs.size());
        for (Object o : glyphs) {
            GlyphInfo gi = (GlyphInfo)o;
            // The field layout is used directly rather than through getLayout, which is safe
            // because the lookup above already built it.
            OpenTypeLayout.Glyph g = layout.new Glyph(gi.glyph, gi.code, gi.features, false);
            g.xPlacement = gi.penX;
            g.yPlacement = gi.penY;
            g.xAdvance = gi.advance;
            list.add(g);
        }
        // Lookups can add, remove or replace glyphs, so the caller's list is rebuilt from the
        // result instead of updated entry by entry.
        layout.apply(lookups, list, feature);
        glyphs.clear();
        for (OpenTypeLayout.Glyph g : list) {
            GlyphInfo gi = new GlyphInfo(g.unicode, g.code, g.features);
            gi.penX = g.xPlacement;
            gi.penY = g.yPlacement;
            gi.advance = g.xAdvance;
            glyphs.add(gi);
        }
        // The advance adjustment of each glyph moves the ones after it
        int offset = 0;
        for (Object o : glyphs) {
            GlyphInfo gi = (GlyphInfo)o;
            gi.offset = offset;
            // Each glyph's offset becomes the scaled advance of the glyph just before it, and the
            // first glyph gets 0.
            offset = scale(gi.advance);
        }
    }

    /**
     * The OpenType language system tag for a locale, e.g. "ENG" for English; "dflt" for none
     */
    static String languageTag(Locale locale) {
        if (locale == null || locale.getLanguage().length() == 0) {
            return "dflt";
        }
        // The ISO 639-2 code is upper-cased and cut to three letters. For example, English gives
        // "eng", which becomes "ENG".
        String s = locale.getISO3Language().toUpperCase(Locale.ENGLISH);
        return s.length() > 3 ? s.substring(0, 3) : s;
    }

    /**
     * The font program to embed: the CFF data of a CFF font, or the TrueType font with only the
     * glyphs of used (plus the glyphs they are built from) kept. A null used keeps every glyph.
     */
    BackedInputStream buildFontStream(BitSet used) throws IOException {
        if (isCFF()) {
            int[] t = tables.get("CFF ");
            // CFF fonts are embedded as their raw CFF table, unsubset, whatever used holds.
            return BackedInputStream.getInstance(data, t[0], t[1]);
        }
        if (used == null) {
            return BackedInputStream.getInstance(data);
        }
        BitSet keep = (BitSet)used.clone();
        // Glyph 0 is always kept, so .notdef survives subsetting.
        keep.set(0);
        int glyf = table("glyf");
        // Composite glyphs need their components
        for (int gid=keep.nextSetBit(0);gid>=0 && gid<numGlyphs;gid=keep.nextSetBit(gid+1)) {
            if (glyphLength(gid) > 0 && s16(glyf+glyphOffset(gid)) < 0) {
                int p = glyf+glyphOffset(gid)+10;
                int flags;
                do {
                    flags = u16(p);
                    int component = u16(p+2);
                    if (component < gid && !keep.get(component)) {
                        // Setting gid to one below a lower, not yet kept component makes the
                        // loop's nextSetBit resume at that component once this glyph's records are
                        // read. For example, glyph 50 using glyph 10 makes the scan restart at 10,
                        // so glyph 10's own components are kept too.
                        gid = component - 1; // go back so the lower glyph's components are kept too
                    }
                    keep.set(component);
                    // Skips the flags and index, then 4 or 2 bytes of offsets, then 2, 4, 8 or 0
                    // bytes of scale as flags 8, 0x40 and 0x80 select. This matches the reading
                    // order in appendGlyph.
                    p += 4 + ((flags & 1) != 0 ? 4 : 2) + ((flags & 8) != 0 ? 2 : (flags & 0x40) != 0 ? 4 : (flags & 0x80) != 0 ? 8 : 0);
                } while ((flags & 0x20) != 0);
            }
        }
        ByteArrayOutputStream newGlyf = new ByteArrayOutputStream();
        // Every glyph keeps its index, and dropped ones become empty entries. That is why the
        // unchanged maxp, hmtx and cmap stay valid.
        byte[] newLoca = new byte[(numGlyphs+1)*4];
        for (int gid=0;gid<numGlyphs;gid++) {
            put32(newLoca, gid*4, newGlyf.size());
            if (keep.get(gid)) {
                newGlyf.write(data, glyf+glyphOffset(gid), glyphLength(gid));
                // Each kept glyph is padded to a 4-byte boundary. For example, a 37-byte glyph
                // takes 40 bytes.
                while (newGlyf.size() % 4 != 0) {
                    newGlyf.write(0);
                }
            }
        }
        put32(newLoca, numGlyphs*4, newGlyf.size());
        byte[] head = slice("head");
        // indexToLocFormat is set to 1 because newLoca always holds 32-bit offsets, whatever
        // format the source used.
        head[50] = 0;
        head[51] = 1; // long loca offsets
        // checkSumAdjustment is zeroed and not recomputed.
        head[8] = head[9] = head[10] = head[11] = 0; // checkSumAdjustment
        // Only these tables are copied. Layout, kern and any other tables are left out of the
        // subset, and absent optional ones are skipped.
        String[] keepTables = { "OS/2", "cmap", "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "name", "post", "prep" };
        Map<String,byte[]> out = new TreeMap<String,byte[]>();
        for (String tag : keepTables) {
            if (tag.equals("glyf")) {
                out.put(tag, newGlyf.toByteArray());
            } else if (tag.equals("loca")) {
                out.put(tag, newLoca);
            } else if (tag.equals("head")) {
                out.put(tag, head);
            } else if (tables.containsKey(tag)) {
                out.put(tag, slice(tag));
            }
        }
        return BackedInputStream.getInstance(writeFont(out));
    }

    private byte[] slice(String tag) {
        int[] t = tables.get(tag);
        // A copy, so the changes made to head do not touch data.
        byte[] b = new byte[t[1]];
        System.arraycopy(data, t[0], b, 0, t[1]);
        return b;
    }

    private static void put32(byte[] b, int p, int v) {
        b[p] = (byte)(v>>24);
        b[p+1] = (byte)(v>>16);
        b[p+2] = (byte)(v>>8);
        b[p+3] = (byte)v;
    }

    private static byte[] writeFont(Map<String,byte[]> tables) throws IOException {
        int n = tables.size();
        int pow = 1, log = 0;
        // pow becomes the largest power of two not above n. For example, with 13 tables pow is 8
        // and log is 3.
        while (pow*2 <= n) {
            pow *= 2;
            log++;
        }
        byte[] dir = new byte[12 + n*16];
        put32(dir, 0, 0x00010000);
        dir[4] = (byte)(n>>8); dir[5] = (byte)n;
        dir[6] = (byte)((pow*16)>>8); dir[7] = (byte)(pow*16);
        dir[8] = (byte)(log>>8); dir[9] = (byte)log;
        // rangeShift is n*16 minus searchRange, so 13 tables give 208 - 128 = 80.
        dir[10] = (byte)((n*16-pow*16)>>8); dir[11] = (byte)(n*16-pow*16);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int i = 0;
        // The TreeMap gives entries in ascending tag order, which is the sorted directory order
        // the search fields assume.
        for (Map.Entry<String,byte[]> e : tables.entrySet()) {
            byte[] b = e.getValue();
            int p = 12 + i++*16;
            System.arraycopy(e.getKey().getBytes("ISO-8859-1"), 0, dir, p, 4);
            int sum = 0;
            for (int j=0;j<b.length;j+=4) {
                int v = 0;
                for (int k=0;k<4;k++) {
                    // The checksum sums big-endian 32-bit words, zero-padding the last partial
                    // word. Overflow simply wraps in the int.
                    v = (v<<8) | (j+k < b.length ? b[j+k] & 0xff : 0);
                }
                sum += v;
            }
            put32(dir, p+4, sum);
            // Offsets are absolute from the file start: the directory size plus the padded tables
            // already written.
            put32(dir, p+8, dir.length + body.size());
            put32(dir, p+12, b.length);
            body.write(b);
            while (body.size() % 4 != 0) {
                body.write(0);
            }
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(dir);
        body.writeTo(all);
        return all.toByteArray();
    }

    /**
     * A glyph being shaped: its character, glyph index, the features still to apply to it,
     * and its positioning.
     */
    class GlyphInfo {
        final int code;
        /**
         * Not final: applyFeature builds new GlyphInfo objects from the layout result instead of
         * changing this field.
         */
        int glyph;
        final BitSet features;
        /**
         * offset is already in 1/1000 em, set by applyFeature from the previous glyph's advance;
         * the other three are scaled only by their getters.
         */
        private int penX, penY, offset, advance; // penX, penY and advance in font units

        GlyphInfo(int code, int glyph, BitSet features) {
            this.code = code;
            this.glyph = glyph;
            this.features = features;
        }

        /**
         * The positional attributes (two bytes of two bits each) that decide which of the
         * pref/blwf/half/pstf features stay: none are read.
         */
        int getAttributes() {
            return 0;
        }

        /**
         * Whether GDEF classes the glyph as a mark
         */
        boolean isMark() {
            // getLayout is called here, so asking whether a glyph is a mark builds the layout if
            // needed. Class 3 is the mark class.
            return getLayout().new Glyph(glyph, code, features, false).getGlyphClass() == 3;
        }

        /**
         * The horizontal placement of the glyph, in 1/1000 em
         */
        int getPenX() {
            return scale(penX);
        }

        /**
         * The vertical placement of the glyph, in 1/1000 em
         */
        int getPenY() {
            return scale(penY);
        }

        int getOffset() {
            // Returns the value applyFeature last stored, or 0 if no feature has been applied to
            // this glyph.
            return offset;
        }
    }
}
