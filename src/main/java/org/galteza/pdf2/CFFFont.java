/*
 * Parses a CFF font program held fully in memory. The constructor copies the stream into one byte
 * array, then walks the header and the chained Name, Top DICT, String and Global Subr INDEXes,
 * each starting where the one before ends. From the first Top DICT it finds the charstrings, the
 * Private DICTs with their local subroutines, the charset and the encoding, and builds the name
 * and code lookups. After construction the accessors only read these arrays and maps. Charstrings
 * and subroutines come back as offset-bounded streams over the shared byte array.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.galteza.util.BackedInputStream;

/**
 * A CFF (Compact Font Format) font program: its glyph names or CIDs, encoding, charstrings,
 * subroutines and the Top DICT values the fonts use. Only the first font of the data is read.
 */
final class CFFFont {

    /** The glyph name of each code in StandardEncoding */
    static final String[] standardEncoding = FontEncoding.STANDARD_NAMES;

    /**
     * The whole font program; every offset held in the other fields is an absolute position in it.
     */
    private final byte[] data;
    /**
     * Top DICT of the first font, keyed by operator as dict() builds it.
     */
    private final Map<Integer,Object> top;
    private final Map<Integer,Object>[] privs; // the Private DICT of each font dict
    private final int[][] localSubrs; // the local subroutines of each font dict
    /**
     * Each holds an INDEX's start offsets plus the end of its last object, so entry i spans a[i]
     * up to a[i+1] and the count is length-1.
     */
    private final int[] charStrings, globalSubrs, strings;
    /**
     * Absolute offset of the FDSelect data, or 0 when there is none, which fd() treats as font
     * dict 0.
     */
    private final int fdSelect;
    private final int[] charset; // gid -> SID, or CID for a CID font
    /**
     * Name of each glyph by glyph index; an entry is null where its SID has no string.
     */
    private final String[] glyphNames;
    /**
     * Glyph name for each code 0..255; codes left null map to glyph 0 in getEncodingTable.
     */
    private final String[] encodingGlyphs = new String[256];
    /**
     * Glyph index for each name; where two glyphs share a name, the later glyph wins.
     */
    private final Map<String,Integer> nameToGlyph = new HashMap<String,Integer>();
    private final String fontName;

    CFFFont(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PDFObject.copyStream(in, out);
        data = out.toByteArray();
        // The third header byte is the header size, so the Name INDEX starts right after the
        // header; each following INDEX starts at the end offset of the one before.
        int[] names = index(data[2] & 0xff);
        int[] topDicts = index(names[names.length-1]);
        strings = index(topDicts[topDicts.length-1]);
        globalSubrs = index(strings[strings.length-1]);
        // The name is the first object of the Name INDEX, decoded one byte per character.
        fontName = new String(data, names[0], names[1]-names[0], "ISO-8859-1");
        top = dict(topDicts[0], topDicts[1]);
        // Operator 17 gives the charstrings INDEX offset, and its entry count is the glyph count.
        charStrings = index(intOp(top, 17, 0));
        Object[][] ps;
        if (isCIDFont()) {
            // Each font dict of the FDArray has its own Private DICT; FDSelect picks one per glyph
            int[] fds = index(intOp(top, 0x0c24, 0));
            // One Private DICT per font dict, taken from the operator 18 operand pair of each
            // dict.
            ps = new Object[fds.length-1][];
            for (int i=0;i<ps.length;i++) {
                ps[i] = (Object[])dict(fds[i], fds[i+1]).get(18);
            }
            fdSelect = intOp(top, 0x0c25, 0);
        } else {
            ps = new Object[][] { (Object[])top.get(18) };
            fdSelect = 0;
        }
        privs = new Map[ps.length];
        localSubrs = new int[ps.length][];
        for (int i=0;i<ps.length;i++) {
            // A Private entry holds the size, then the offset; when it is absent both are 0,
            // giving an empty DICT and so widths of 0 and no local subroutines.
            int privSize = ps[i] == null ? 0 : ((Number)ps[i][0]).intValue();
            int privOff = ps[i] == null ? 0 : ((Number)ps[i][1]).intValue();
            privs[i] = dict(privOff, privOff+privSize);
            // The local subroutine offset is relative to the Private DICT start; without one, the
            // single entry 0 yields a count of zero.
            localSubrs[i] = privs[i].containsKey(19) ? index(privOff + intOp(privs[i], 19, 0)) : new int[] { 0 };
        }
        // n is the glyph count, one less than the number of charstring offsets.
        int n = charStrings.length-1;
        charset = new int[n];
        glyphNames = new String[n];
        readCharset(intOp(top, 15, 0), n);
        for (int gid=0;gid<n;gid++) {
            // Each glyph of a CID font is named "cid" plus its CID, so CID 5 gives "cid5"; name
            // lookups through getGlyphIndex rely on this form.
            glyphNames[gid] = isCIDFont() ? "cid"+charset[gid] : string(charset[gid]);
            nameToGlyph.put(glyphNames[gid], gid);
        }
        // The encoding is read last because it refers to the glyph names built just above.
        readEncoding(intOp(top, 16, 0));
    }

    private int u8(int p) { return data[p] & 0xff; }
    private int u16(int p) { return (u8(p) << 8) | u8(p+1); }
    /**
     * Big-endian unsigned integer of size bytes, as used for INDEX offsets; bytes 01 02 with size
     * 2 give 258.
     */
    private int offset(int p, int size) {
        int v = 0;
        for (int i=0;i<size;i++) {
            v = (v << 8) | u8(p+i);
        }
        return v;
    }

    /**
     * Read an INDEX at p: the absolute start of each object, then the end of the last
     */
    private int[] index(int p) {
        int count = u16(p);
        // An empty INDEX is just its two-byte count, so its only entry is its end, p+2, where the
        // next structure begins.
        if (count == 0) {
            return new int[] { p+2 };
        }
        int size = u8(p+2);
        // Offsets count from 1 at the byte before the object data. For count 2 and size 1 at p 10,
        // the offsets fill bytes 13 to 15, data starts at 16, base is 15, and an offset of 1 maps
        // to 16.
        int base = p + 3 + (count+1)*size - 1;
        int[] r = new int[count+1];
        for (int i=0;i<=count;i++) {
            r[i] = base + offset(p+3+i*size, size);
        }
        return r;
    }

    /**
     * Read a DICT from start to end into operator (two-byte operators as 0x0cNN) to its
     * operands: a Number for one operand, an Object[] for more
     */
    private Map<Integer,Object> dict(int p, int end) {
        Map<Integer,Object> d = new HashMap<Integer,Object>();
        java.util.List<Object> ops = new java.util.ArrayList<Object>();
        while (p < end) {
            int b = u8(p);
            // Bytes 0 to 21 are operators; 12 is an escape whose next byte forms a two-byte
            // operator, so 12 7 becomes 0x0c07.
            if (b <= 21) {
                int op = b;
                p++;
                if (b == 12) {
                    op = 0x0c00 | u8(p++);
                }
                // The operands gathered since the last operator are stored under it: a lone
                // operand as itself, otherwise an array, which is empty if there were none. A
                // repeated operator replaces the earlier value.
                d.put(op, ops.size() == 1 ? ops.get(0) : ops.toArray());
                ops.clear();
            } else if (b == 28) {
                // Signed 16-bit operand; the short cast restores the sign, so bytes FF FE give -2.
                ops.add((short)u16(p+1));
                p += 3;
            } else if (b == 29) {
                // 32-bit operand built from two halves; the shift makes the result a signed int by
                // two's complement.
                ops.add((u16(p+1) << 16) | u16(p+3));
                p += 5;
            } else if (b == 30) {
                // A real is packed as nibbles: 0-9 are digits, then come a point, E, E-, a minus
                // sign, and 15 ends it, while 13 adds nothing. Bytes 1A 5F give 1.5.
                StringBuilder sb = new StringBuilder();
                p++;
                boolean done = false;
                while (!done) {
                    int v = u8(p++);
                    for (int nib : new int[] { v >> 4, v & 15 }) {
                        if (nib <= 9) sb.append((char)('0'+nib));
                        else if (nib == 10) sb.append('.');
                        else if (nib == 11) sb.append('E');
                        else if (nib == 12) sb.append("E-");
                        else if (nib == 14) sb.append('-');
                        else if (nib == 15) { done = true; break; }
                    }
                }
                // A real with no characters, such as a lone end nibble, yields 0.
                ops.add(Double.valueOf(sb.length()==0 ? "0" : sb.toString()));
            } else if (b >= 32 && b <= 246) {
                // One-byte integer: b minus 139, covering -107 to 107.
                ops.add(b - 139);
                p++;
            } else if (b >= 247 && b <= 250) {
                // Two-byte positive integer from 108 to 1131; bytes 247 0 give 108 and bytes 250
                // 255 give 1131.
                ops.add((b-247)*256 + u8(p+1) + 108);
                p += 2;
            } else if (b >= 251 && b <= 254) {
                // The negative counterpart: bytes 251 0 give -108 and bytes 254 255 give -1131.
                ops.add(-(b-251)*256 - u8(p+1) - 108);
                p += 2;
            } else {
                // Any other byte is skipped alone and adds no operand.
                p++;
            }
        }
        return d;
    }

    private static int intOp(Map<Integer,Object> d, int op, int def) {
        Object o = d.get(op);
        // Where an operator has several operands only the first counts; a missing or non-numeric
        // value gives def, and a real is truncated by intValue.
        if (o instanceof Object[]) {
            Object[] a = (Object[])o;
            o = a.length > 0 ? a[0] : null;
        }
        return o instanceof Number ? ((Number)o).intValue() : def;
    }

    private String string(int sid) {
        // SIDs below 391 name standard strings; higher ones index the String INDEX, so SID 391 is
        // its first entry.
        if (sid < STANDARD_STRINGS.length) {
            return STANDARD_STRINGS[sid];
        }
        sid -= STANDARD_STRINGS.length;
        // SIDs past the end of the String INDEX give null rather than throwing.
        if (sid+1 >= strings.length) {
            return null;
        }
        try {
            return new String(data, strings[sid], strings[sid+1]-strings[sid], "ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private void readCharset(int p, int n) {
        if (p <= 2) { // ISOAdobe (or, unsupported here, Expert) charset: SIDs in order
            for (int gid=0;gid<n;gid++) {
                charset[gid] = gid;
            }
            return;
        }
        int format = u8(p++);
        // Glyph 0 has no charset entry and keeps SID 0 from array initialisation, so reading
        // starts at glyph 1.
        int gid = 1;
        if (format == 0) {
            // Format 0 lists one two-byte SID per glyph.
            for (;gid<n;gid++, p+=2) {
                charset[gid] = u16(p);
            }
        } else {
            while (gid < n) {
                int first = u16(p);
                // Formats 1 and 2 list ranges of a first SID and a count of further glyphs, one or
                // two bytes wide; first 34 with 2 left gives SIDs 34, 35 and 36. A range is cut
                // short once all n glyphs are filled.
                int left = format == 1 ? u8(p+2) : u16(p+2);
                p += format == 1 ? 3 : 4;
                for (int i=0;i<=left && gid<n;i++) {
                    charset[gid++] = first+i;
                }
            }
        }
    }

    private void readEncoding(int p) {
        // CID fonts are addressed by CID, so their encoding table stays all null.
        if (isCIDFont()) {
            return;
        }
        if (p == 0) {
            // The standard encoding keeps only codes whose glyph name exists in this font.
            for (int c=0;c<256;c++) {
                if (standardEncoding[c] != null && nameToGlyph.containsKey(standardEncoding[c])) {
                    encodingGlyphs[c] = standardEncoding[c];
                }
            }
            return;
        }
        if (p == 1) {
            return; // Expert encoding
        }
        int format = u8(p);
        int q = p+1;
        // The low seven bits choose the format; format 0 lists one code per glyph, starting at
        // glyph 1 because glyph 0 is skipped.
        if ((format & 0x7f) == 0) {
            int n = u8(q++);
            for (int gid=1;gid<=n;gid++) {
                encodingGlyphs[u8(q++)] = glyphNames[gid];
            }
        } else {
            // Range formats give a first code and a count of further codes, assigned to
            // consecutive glyphs from glyph 1; first 65 with 2 left maps codes 65 to 67 onto
            // glyphs 1 to 3.
            int ranges = u8(q++);
            int gid = 1;
            for (int r=0;r<ranges;r++) {
                int first = u8(q), left = u8(q+1);
                q += 2;
                for (int i=0;i<=left && gid<glyphNames.length;i++) {
                    encodingGlyphs[first+i] = glyphNames[gid++];
                }
            }
        }
        // With the high bit set, supplements follow, each a code and a two-byte SID whose string
        // becomes that code's glyph name, overriding any earlier entry.
        if ((format & 0x80) != 0) {
            int sups = u8(q++);
            for (int i=0;i<sups;i++, q+=3) {
                encodingGlyphs[u8(q)] = string(u16(q+1));
            }
        }
    }

    String getFontName() {
        return fontName;
    }

    private String stringOp(int op) {
        // Only a single numeric operand counts as a SID; anything else gives null.
        Object o = top.get(op);
        return o instanceof Number ? string(((Number)o).intValue()) : null;
    }

    String familyName() {
        return stringOp(3);
    }

    /**
     * The Copyright of the Top DICT, or its Notice where there is none
     */
    String getCopyright() {
        String s = stringOp(0x0c00);
        return s != null ? s : stringOp(1);
    }

    /**
     * CFF data holds no terms of use, so this is always null
     */
    String getUsageTerms() {
        return null;
    }

    float italicAngle() {
        // Defaults to 0 when the Top DICT has no angle.
        Object o = top.get(0x0c02);
        return o instanceof Number ? ((Number)o).floatValue() : 0;
    }

    boolean isFixedPitch() {
        // Any nonzero value counts as fixed pitch.
        return intOp(top, 0x0c01, 0) != 0;
    }

    /**
     * The charstring type, 2 unless the Top DICT says otherwise
     */
    int charstringType() {
        return intOp(top, 0x0c06, 2);
    }

    /**
     * The number of CIDs of a CID font
     */
    int cidCount() {
        // Falls back to 8720 when the Top DICT gives no count.
        return intOp(top, 0x0c22, 8720);
    }

    /**
     * The glyph of a CID of a CID font, or 0 if it has none
     */
    int glyphForCid(int cid) {
        // A linear search over the charset, so one call may visit every glyph; the first matching
        // glyph wins.
        for (int gid=0;gid<charset.length;gid++) {
            if (charset[gid] == cid) {
                return gid;
            }
        }
        return 0;
    }

    /**
     * The FontMatrix, from glyph space to text space (1/1000 by default)
     */
    java.awt.geom.AffineTransform fontMatrix() {
        Object o = top.get(0x0c07);
        // Only a full six-number matrix is used; anything else falls back to a 0.001 scale, where
        // 1000 glyph units make one text unit.
        if (o instanceof Object[] && ((Object[])o).length == 6) {
            double[] m = new double[6];
            for (int i=0;i<6;i++) {
                m[i] = ((Number)((Object[])o)[i]).doubleValue();
            }
            return new java.awt.geom.AffineTransform(m);
        }
        return new java.awt.geom.AffineTransform(0.001, 0, 0, 0.001, 0, 0);
    }

    boolean isCIDFont() {
        // A CID font is recognised only by operator 0x0c1e in the Top DICT.
        return top.containsKey(0x0c1e);
    }

    int getGlyphCount() {
        return glyphNames.length;
    }

    /**
     * The CID of a glyph of a CID font; the glyph index itself for other fonts
     */
    int glyphToCid(int gid) {
        // Glyph indices past the charset come back unchanged.
        return isCIDFont() && gid < charset.length ? charset[gid] : gid;
    }

    String[] getGlyphNames() {
        // Returns the internal array itself; getCharset returns the same array.
        return glyphNames;
    }

    /**
     * The glyph name of each of the 256 codes of the font's own encoding
     */
    String[] getEncodingGlyphs() {
        return encodingGlyphs;
    }

    /**
     * The glyph of each of the 256 codes of the font's own encoding, 0 for none
     */
    int[] getEncodingTable() {
        int[] codes = new int[256];
        for (int c=0;c<256;c++) {
            // Codes with no name, or with a name not in the font, give glyph 0.
            codes[c] = getGlyphIndex(encodingGlyphs[c]);
        }
        return codes;
    }

    /**
     * The charset: the name of each glyph ("cidN" for a CID font)
     */
    String[] getCharset() {
        return glyphNames;
    }

    int getGlyphIndex(String name) {
        // A null or unknown name gives glyph 0.
        Integer gid = (name == null) ? null : nameToGlyph.get(name);
        return gid == null ? 0 : gid.intValue();
    }

    InputStream getCharString(int gid) {
        // A stream over the charstring's bytes in the shared array, ending at the next INDEX
        // offset.
        return BackedInputStream.getInstance(data, charStrings[gid], charStrings[gid+1]-charStrings[gid]);
    }

    int getGlobalSubrCount() {
        return globalSubrs.length-1;
    }

    InputStream getGlobalSubr(int i) {
        return BackedInputStream.getInstance(data, globalSubrs[i], globalSubrs[i+1]-globalSubrs[i]);
    }

    /**
     * The font dict of a glyph of a CID font (from FDSelect); 0 for other fonts
     */
    private int fd(int gid) {
        // Without FDSelect, as in non-CID fonts, every glyph uses font dict 0.
        if (fdSelect == 0) {
            return 0;
        }
        // Format 0 holds one font dict byte per glyph.
        if (u8(fdSelect) == 0) {
            return u8(fdSelect+1+gid);
        }
        // Format 3: ranges of first glyph and font dict, ended by a sentinel glyph
        int n = u16(fdSelect+1), fd = 0;
        // Each range is 3 bytes: a two-byte first glyph and a one-byte font dict. The last range
        // starting at or before gid wins, so ranges (0,0) and (10,1) give font dict 1 for glyph
        // 12.
        for (int i=0;i<n && u16(fdSelect+3+i*3)<=gid;i++) {
            fd = u8(fdSelect+5+i*3);
        }
        return fd;
    }

    int getLocalSubrCount() {
        // The forms without a glyph use glyph 0's font dict, which is the only one in a non-CID
        // font.
        return getLocalSubrCount(0);
    }

    int getLocalSubrCount(int gid) {
        return localSubrs[fd(gid)].length-1;
    }

    InputStream getLocalSubr(int i) {
        return getLocalSubr(0, i);
    }

    InputStream getLocalSubr(int gid, int i) {
        int[] subrs = localSubrs[fd(gid)];
        return BackedInputStream.getInstance(data, subrs[i], subrs[i+1]-subrs[i]);
    }

    float getDefaultWidth() {
        return getDefaultWidth(0);
    }

    float getDefaultWidth(int gid) {
        // Operator 20 of the glyph's Private DICT, or 0 when absent.
        Object o = privs[fd(gid)].get(20);
        return o instanceof Number ? ((Number)o).floatValue() : 0;
    }

    float getNominalWidth() {
        return getNominalWidth(0);
    }

    float getNominalWidth(int gid) {
        // Operator 21 of the glyph's Private DICT, or 0 when absent.
        Object o = privs[fd(gid)].get(21);
        return o instanceof Number ? ((Number)o).floatValue() : 0;
    }

    // The 391 standard strings of CFF, by SID
    private static final String[] STANDARD_STRINGS = {
        ".notdef", "space", "exclam", "quotedbl", "numbersign", "dollar", "percent", "ampersand",
        "quoteright", "parenleft", "parenright", "asterisk", "plus", "comma", "hyphen", "period",
        "slash", "zero", "one", "two", "three", "four", "five", "six",
        "seven", "eight", "nine", "colon", "semicolon", "less", "equal", "greater",
        "question", "at", "A", "B", "C", "D", "E", "F",
        "G", "H", "I", "J", "K", "L", "M", "N",
        "O", "P", "Q", "R", "S", "T", "U", "V",
        "W", "X", "Y", "Z", "bracketleft", "backslash", "bracketright", "asciicircum",
        "underscore", "quoteleft", "a", "b", "c", "d", "e", "f",
        "g", "h", "i", "j", "k", "l", "m", "n",
        "o", "p", "q", "r", "s", "t", "u", "v",
        "w", "x", "y", "z", "braceleft", "bar", "braceright", "asciitilde",
        "exclamdown", "cent", "sterling", "fraction", "yen", "florin", "section", "currency",
        "quotesingle", "quotedblleft", "guillemotleft", "guilsinglleft", "guilsinglright", "fi", "fl", "endash",
        "dagger", "daggerdbl", "periodcentered", "paragraph", "bullet", "quotesinglbase", "quotedblbase", "quotedblright",
        "guillemotright", "ellipsis", "perthousand", "questiondown", "grave", "acute", "circumflex", "tilde",
        "macron", "breve", "dotaccent", "dieresis", "ring", "cedilla", "hungarumlaut", "ogonek",
        "caron", "emdash", "AE", "ordfeminine", "Lslash", "Oslash", "OE", "ordmasculine",
        "ae", "dotlessi", "lslash", "oslash", "oe", "germandbls", "onesuperior", "logicalnot",
        "mu", "trademark", "Eth", "onehalf", "plusminus", "Thorn", "onequarter", "divide",
        "brokenbar", "degree", "thorn", "threequarters", "twosuperior", "registered", "minus", "eth",
        "multiply", "threesuperior", "copyright", "Aacute", "Acircumflex", "Adieresis", "Agrave", "Aring",
        "Atilde", "Ccedilla", "Eacute", "Ecircumflex", "Edieresis", "Egrave", "Iacute", "Icircumflex",
        "Idieresis", "Igrave", "Ntilde", "Oacute", "Ocircumflex", "Odieresis", "Ograve", "Otilde",
        "Scaron", "Uacute", "Ucircumflex", "Udieresis", "Ugrave", "Yacute", "Ydieresis", "Zcaron",
        "aacute", "acircumflex", "adieresis", "agrave", "aring", "atilde", "ccedilla", "eacute",
        "ecircumflex", "edieresis", "egrave", "iacute", "icircumflex", "idieresis", "igrave", "ntilde",
        "oacute", "ocircumflex", "odieresis", "ograve", "otilde", "scaron", "uacute", "ucircumflex",
        "udieresis", "ugrave", "yacute", "ydieresis", "zcaron", "exclamsmall", "Hungarumlautsmall", "dollaroldstyle",
        "dollarsuperior", "ampersandsmall", "Acutesmall", "parenleftsuperior", "parenrightsuperior", "twodotenleader", "onedotenleader", "zerooldstyle",
        "oneoldstyle", "twooldstyle", "threeoldstyle", "fouroldstyle", "fiveoldstyle", "sixoldstyle", "sevenoldstyle", "eightoldstyle",
        "nineoldstyle", "commasuperior", "threequartersemdash", "periodsuperior", "questionsmall", "asuperior", "bsuperior", "centsuperior",
        "dsuperior", "esuperior", "isuperior", "lsuperior", "msuperior", "nsuperior", "osuperior", "rsuperior",
        "ssuperior", "tsuperior", "ff", "ffi", "ffl", "parenleftinferior", "parenrightinferior", "Circumflexsmall",
        "hyphensuperior", "Gravesmall", "Asmall", "Bsmall", "Csmall", "Dsmall", "Esmall", "Fsmall",
        "Gsmall", "Hsmall", "Ismall", "Jsmall", "Ksmall", "Lsmall", "Msmall", "Nsmall",
        "Osmall", "Psmall", "Qsmall", "Rsmall", "Ssmall", "Tsmall", "Usmall", "Vsmall",
        "Wsmall", "Xsmall", "Ysmall", "Zsmall", "colonmonetary", "onefitted", "rupiah", "Tildesmall",
        "exclamdownsmall", "centoldstyle", "Lslashsmall", "Scaronsmall", "Zcaronsmall", "Dieresissmall", "Brevesmall", "Caronsmall",
        "Dotaccentsmall", "Macronsmall", "figuredash", "hypheninferior", "Ogoneksmall", "Ringsmall", "Cedillasmall", "questiondownsmall",
        "oneeighth", "threeeighths", "fiveeighths", "seveneighths", "onethird", "twothirds", "zerosuperior", "foursuperior",
        "fivesuperior", "sixsuperior", "sevensuperior", "eightsuperior", "ninesuperior", "zeroinferior", "oneinferior", "twoinferior",
        "threeinferior", "fourinferior", "fiveinferior", "sixinferior", "seveninferior", "eightinferior", "nineinferior", "centinferior",
        "dollarinferior", "periodinferior", "commainferior", "Agravesmall", "Aacutesmall", "Acircumflexsmall", "Atildesmall", "Adieresissmall",
        "Aringsmall", "AEsmall", "Ccedillasmall", "Egravesmall", "Eacutesmall", "Ecircumflexsmall", "Edieresissmall", "Igravesmall",
        "Iacutesmall", "Icircumflexsmall", "Idieresissmall", "Ethsmall", "Ntildesmall", "Ogravesmall", "Oacutesmall", "Ocircumflexsmall",
        "Otildesmall", "Odieresissmall", "OEsmall", "Oslashsmall", "Ugravesmall", "Uacutesmall", "Ucircumflexsmall", "Udieresissmall",
        "Yacutesmall", "Thornsmall", "Ydieresissmall", "001.000", "001.001", "001.002", "001.003", "Black",
        "Bold", "Book", "Light", "Medium", "Regular", "Roman", "Semibold",
    };
}
