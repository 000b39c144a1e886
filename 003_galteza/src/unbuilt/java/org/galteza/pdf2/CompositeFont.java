/*
 * Turns a PDF font dictionary, either a Type0 composite font or a simple font, into the encoding,
 * width, vertical-metric and glyph-bound data that text layout and font merging need. The first
 * getEncoding call picks the Type0 path or the simple path from the Subtype entry and builds
 * everything at once: the encoding, cidWidths, and for simple fonts also simpleWidths. The
 * TrueType/OpenType, CFF and Type1 loaders read an embedded font program on demand and record its
 * kind in fileType. Each loader tries to load only while all three program fields are null.
 * loadFontFile calls getEncoding before trying the loaders in turn. Glyph bounds are cached per
 * CID, and mergeFrom folds another instance's widths into this one before passing the used codes
 * to the superclass.
 */
package org.galteza.pdf2;

import java.awt.geom.AffineTransform;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.galteza.util.BitStreamOutputStream;
import org.galteza.util.SparseArray;

/**
 * A PDFFont that builds its encoding and width tables lazily from its own dictionary entries; it
 * reports itself as CID-based even when the dictionary is a simple font.
 */
final class CompositeFont extends PDFFont
{
    /**
     * For Type0 fonts this is filled from the descendant's W array; for simple fonts it is keyed
     * by the glyph that the encoding gives each code, and only explicit non-zero widths are put
     * in.
     */
    private SparseArray<Integer> cidWidths; // CID -> width, as specified in the PDF
    /**
     * Each value holds the three W2 numbers in the order they are read, which getVerticalMetrics
     * maps as {w1y, vx, vy}.
     */
    private SparseArray<int[]> verticalMetrics; // Optional Map of CID -> vertical metrics from W2 (three values per CID). Unit is 1/1000
    
    /**
     * A non-null value marks the font as simple, and getWidth and mergeFrom branch on it; entries
     * are indexed by the single-byte code 0..255.
     */
    private int[] simpleWidths; // simple fonts only, code -> width as specified in the PDF

    /**
     * Filled from a CIDToGIDMap stream, one big-endian 16-bit entry per CID; it stays null when
     * the entry is absent or is not a stream.
     */
    private int[] cidToGid;
    /**
     * Taken from DW, or 1000 when DW is missing; it is returned for any CID with no entry in
     * cidWidths, and it stays 0 for simple fonts.
     */
    private int defaultWidth;
    /**
     * The two DW2 numbers {vy, w1y}; null when DW2 is absent.
     */
    private int[] defaultVerticalMetrics;
    private String overrideName;
    /**
     * Null means the font program has not been looked for yet. The loaders set it to "TrueType",
     * "OpenType", "Compact", "Type1" or "MultipleMaster", loadSimpleFont sets "Type3", and
     * loadFontFile sets "Unembedded" so that the search is not repeated.
     */
    private String fileType;
    /**
     * Maps a CID to its bounds {top, right, bottom, left} in 1/1000 em; getGlyphOutline
     * synchronizes on this object.
     */
    private SparseArray<int[]> outlineCache;
    
    /**
     * Each loader below returns early once any one of these three fields is set. getTrueTypeFont
     * may move a CFF-flavoured OpenType program into cffFont, and mergeFrom clears all three.
     */
    private FontProgram trueTypeFont;
    private CFFFont cffFont;
    private Type1Font type1Font;

    /** Convert a PDFFont to a CompositeFont by copying its entries into a new font.
     */
    static CompositeFont convert(PDFFont font) throws Exception {
        // A null font or one that is already composite is returned unchanged; the cast of null is
        // harmless.
        if (font instanceof CompositeFont || font == null)
            return (CompositeFont)font;
        // The source is resolved against its document's cross-reference table, or against null
        // when it belongs to no document, and finished before its entries are read.
        XRefTable xref = (font.getPDF() == null) ? null : font.getPDF().getXRefTable();
        font.resolve(xref);
        font.finish();
        CompositeFont composite = new CompositeFont();
        Iterator<Map.Entry<String,PDFObject>> i = font.entries();
        while (i.hasNext()) {
            Map.Entry<String,PDFObject> e = i.next();
            // Values are put directly; this loop makes no copies of them.
            composite.put(e.getKey(), e.getValue());
        }
        return composite;
    }
    
    /**
     * Used only by convert; the cache must exist because getGlyphOutline locks on it.
     */
    private CompositeFont() {
        outlineCache = new SparseArray<int[]>();
    }

    CompositeFont(TypedDictionary tree) {
        super(tree);
        outlineCache = new SparseArray<int[]>();
    }
    
    /**
     * Always true, including for simple fonts wrapped by this class.
     */
    boolean isCID() {
        return true;
    }
    
    void reset() {
    }
    
    /**
     * Builds the encoding on the first call, while holding the instance lock. Both load paths end
     * with setEncoding, so later calls return at the first check. Subtype is assumed to be
     * present.
     */
    synchronized FontEncoding getEncoding() { 
        FontEncoding encoding = super.getEncoding();
        if (encoding != null)
            return encoding;
        if (getName("Subtype").matches("Type0"))
            loadCIDFont();
        else
            loadSimpleFont();
        return super.getEncoding();
    }

    /**
     * Calls getEncoding first because both load paths reset fileType and loadSimpleFont may
     * already load a program. If nothing set fileType, it tries TrueType/OpenType, then CFF, then
     * Type1. "Unembedded" is recorded only when all three fail, which stops later calls from
     * searching again.
     */
    private synchronized void loadFontFile() {
        if (fileType == null) {
            getEncoding();
            if (fileType == null) {
                if ((trueTypeFont = getTrueTypeFont()) == null) {
                    if ((cffFont = getCFFFont()) == null) {
                        if ((type1Font = getType1Font()) == null) {
                            fileType = "Unembedded";
                        }
                    }
                }
            }
        }
    }
    
    boolean hasEmbeddedFile() {
        loadFontFile();
        return (cffFont != null || trueTypeFont != null || type1Font != null);
    }
        
    /**
     * Looks only at TrueType programs and starts at glyph index 2. A glyph with zero-length data,
     * or one whose data throws an IOException, makes the result true; any other font kind gives
     * false.
     */
    boolean hasEmptyGlyphs() {
        if (getTrueTypeFont() != null) {
            int glyphcount = trueTypeFont.getGlyphCount();
            for (int i = 2; i < glyphcount; i++) {
                try {
                    if (trueTypeFont.getGlyphData(i).length() == 0)
                        return true;
                } catch (IOException e) {
                    return true;    // an unreadable glyph counts as empty
                }
            }
        }
        return false;
    }

    /**
     * Reads only the first DescendantFonts entry. The Encoding is either a predefined CMap name or
     * an embedded CMap stream, and a stream that fails to parse is wrapped and rethrown.
     */
    private void loadCIDFont() {
        TypedDictionary descfont = getArray("DescendantFonts").getDictionary(0);
        fileType = null;
        CMap cmap;

        if (get("Encoding") instanceof PdfName) {
            cmap = CMap.load(getName("Encoding").getValue());
        } else {
            try {
                cmap = CMap.parse(getStream("Encoding").openStream());
            } catch (IOException e) {
                throw wrapError("Can't parse embedded CMap", e);
            }
        }
        if (descfont.has("CIDToGIDMap") && descfont.get("CIDToGIDMap") instanceof PdfStream) {
            try {
                InputStream in = descfont.getStream("CIDToGIDMap").openStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    PDFObject.copy(in, out);
                } finally {
                    in.close();
                }
                byte[] data = out.toByteArray();
                // A trailing odd byte is ignored; for example, 7 bytes give 3 entries, and the
                // bytes 0x01 0x02 give GID 258.
                cidToGid = new int[data.length/2];
                for (int i = 0; i < cidToGid.length; i++) {
                    int x = ((data[i*2] & 0xff) << 8) + (data[i*2+1] & 0xff);
                    cidToGid[i] = x;
                }
            } catch (IOException e) {
                throw wrapError(e);
            }
        }
        CMap tocid = null;
        {
            // A ToUnicode stream that fails to parse is ignored silently, and the code falls
            // through to the CIDSystemInfo fallback below.
            PDFObject tu = get("ToUnicode");
            if (tu instanceof PdfStream) {
                try {
                    tocid = CMap.parse(((PdfStream)tu).openStream());
                } catch (IOException e) {
                }
            } else if (tu instanceof PdfName) {
                tocid = CMap.load(((PdfName)tu).getValue());
            }
            if (tocid == null) {
                TypedDictionary cidsystemdict = descfont.getDictionary("CIDSystemInfo");
                String registry = cidsystemdict.getString("Registry").decode(TextEncoding.PDF_2);
                String ordering = cidsystemdict.getString("Ordering").decode(TextEncoding.PDF_2);
                // For an Identity ordering no UCS2 CMap is attempted, so tocid stays null.
                // Otherwise, for example, Registry "Adobe" with Ordering "Japan1" loads
                // "Adobe-Japan1-UCS2", and a failed load is only logged.
                if (!ordering.equals("Identity")) {
                    try {
                        tocid = CMap.load(registry+"-"+ordering+"-UCS2");
                    } catch (Exception e) {
                        PDF.logger.warning("FW2", "Can't create ToUnicode for \""+getName("BaseFont").getValue()+"\" from CMap "+registry+"-"+ordering+"-UCS2", e, getPDF());
                    }
                }
            }
        }

        cidWidths = parseWidths(descfont.getArray("W"));
        verticalMetrics = parseVerticalMetrics(descfont.getArray("W2"));
        defaultWidth = descfont.has("DW") ? descfont.getNumber("DW").intValue() : 1000;
        if (descfont.has("DW2")) {
            PdfArray a = descfont.getArray("DW2");
            // Only the first two DW2 numbers are read.
            defaultVerticalMetrics = new int[] {a.getNumber(0).intValue(), a.getNumber(1).intValue()};
        }
        setEncoding(new CIDFontEncoding(cmap, tocid));
    }
    
    /**
     * Handles both W array forms. "c [w1 w2 ...]" gives consecutive CIDs from c, and "c1 c2 w"
     * gives every CID from c1 to c2 the same width. For example, [10 [500 600] 20 22 700] yields
     * 10→500, 11→600 and 20, 21, 22→700. A null array yields an empty map.
     */
    static SparseArray<Integer> parseWidths(PdfArray warray) {
        SparseArray<Integer> widths = new SparseArray<Integer>(256);
        int pos = 0;
        while (warray != null && pos < warray.size()) {
            int cid = warray.getNumber(pos++).intValue();
            if (warray.getObject(pos) instanceof PdfArray) {
                PdfArray w1 = warray.getArray(pos++);
                for (int j = 0; j < w1.size(); j++) {
                    widths.put(cid+j, w1.getNumber(j).intValue());
                }
            } else {
                int cid2 = warray.getNumber(pos++).intValue();
                int w = warray.getNumber(pos++).intValue();
                for (int j = cid; j <= cid2; j++) {
                    widths.put(j, w);
                }
            }
        }
        return widths;
    }

    /**
     * Handles the same two forms as parseWidths, but with three numbers per CID. For example, [5
     * [a b c d e f]] yields 5→{a,b,c} and 6→{d,e,f}. In the range form the same int[] instance is
     * stored for every CID in the range, so callers must treat values as read-only.
     */
    static SparseArray<int[]> parseVerticalMetrics(PdfArray warray) {
        SparseArray<int[]> widths = new SparseArray<int[]>(256);
        int pos = 0;
        while (warray != null && pos < warray.size()) {
            int cid = warray.getNumber(pos++).intValue();
            PDFObject o = warray.getObject(pos++);
            if (o instanceof PdfArray) {
                PdfArray w1 = (PdfArray)o;
                // k moves three places inside the inner loop for each triple, while cid moves one
                // place per triple.
                for (int k = 0; k < w1.size(); cid++) {
                    int[] metrics = new int[3];
                    for (int j = 0; j < 3; j++) {
                        metrics[j] = w1.getNumber(k++).intValue();
                    }
                    widths.put(cid, metrics);
                }
            } else {
                int cid2 = ((PdfNumber)o).intValue();
                int[] metrics = new int[3];
                for (int j = 0; j < 3; j++) {
                    metrics[j] = warray.getNumber(pos++).intValue();
                }
                for (int j = cid; j <= cid2; j++) {
                    widths.put(j, metrics);
                }
            }
        }
        return widths;
    }
    
    void setOverrideName(String name) {
        overrideName = name;
    }
    
    /**
     * The Encoding entry may be a name, or a dictionary that supplies an optional BaseEncoding and
     * a Differences array. Either way the result feeds the glyph-name table built below.
     */
    private void loadSimpleFont() {
        String subtype = has("Subtype") ? getName("Subtype").getValue() : null;
        String base = has("BaseFont") ? getName("BaseFont").getValue() : null;
        TypedDictionary fontdesc = getDictionary("FontDescriptor");
        fileType = null;
        
        String basec = null;
        PdfArray enc = null;
        if (get("Encoding") instanceof PdfName) {
            basec = getName("Encoding").getValue();
        } else if (get("Encoding") instanceof TypedDictionary) {
            TypedDictionary encdict = getDictionary("Encoding");
            if (encdict.has("BaseEncoding"))
                basec = encdict.getName("BaseEncoding").getValue();
            enc = encdict.getArray("Differences");
        }
        CMap tocid = null;

        // A ToUnicode entry that fails to parse is logged, and tocid stays null so the guessing
        // heuristic below can run.
        if (has("ToUnicode")) {
            try {
                tocid = CMap.parse(getStream("ToUnicode").openStream());
            } catch (IOException e) {
                PDF.logger.warning("FW1", "Possibly corrupt ToUnicode for \""+base+"\"", e, getPDF());
            }
        } 
        
        FontEncoding enco;
        // getTrueTypeFont also loads the program as a side effect. Flag bit 3 of the descriptor
        // (Symbolic) decides how the program's glyph codes and name map are derived, together with
        // the base encoding and Differences.
        if (getTrueTypeFont() != null) {    // If it is one of our TrueType fonts...
            boolean symbolic = hasFlag(fontdesc.getNumber("Flags").intValue(), 3); // Symbolic text
            int[] glyphcodes = trueTypeFont.getGlyphCodes(basec, symbolic, !symbolic, enc);
            Map<String,Integer> nameMap = trueTypeFont.getNameMap(symbolic, glyphcodes, basec, enc);
            enco = CIDFontEncoding2.fromGlyphCodes(glyphcodes, tocid, nameMap);
        } else {    // If it's a standard 14 font, or a Type1 / Type3 ....
            // Chooses the base table of glyph names. An embedded Type1 or CFF program supplies its
            // own encoding and charset names. Otherwise the table comes from the BaseFont name or
            // the Subtype, with StandardEncoding as the last resort. ZapfDingbats also swaps in
            // its own name-to-Unicode map.
            String[] names = null;
            Map<String,String> map = FontEncoding.GLYPH_NAMES;
            String[] cffnames = null;
            if (getType1Font() != null) {
                names = type1Font.getEncodingNames();
                cffnames = type1Font.getCharsetNames();
            } else if (getCFFFont() != null) {
                names = cffFont.getEncodingNames();
                cffnames = cffFont.getCharsetNames();
            } else if ("ZapfDingbats".equals(base)) {
                names = FontEncoding.ZAPF_DINGBATS_NAMES;
                map = FontEncoding.ZAPF_NAME_MAP;
            } else if ("Symbol".equals(base)) {
                names = FontEncoding.SYMBOL_NAMES;
            } else if ("TrueType".equals(subtype)) {
                names = FontEncoding.WIN_ANSI_NAMES;
            } else if ("Type3".equals(subtype)) {   // Type3 has no standardfont
                // A Type3 font starts with 256 null names, so only Differences can name its codes.
                names = new String[256];
                fileType = "Type3";
            } else {
                names = FontEncoding.STANDARD_NAMES;
            }
            if (!(type1Font != null || cffFont != null || trueTypeFont != null || "Type3".equals(fileType))) {
                tocid = null;       // Not embedded, so the ToUnicode map is not used
            }
            // An explicit base encoding replaces whatever table was chosen above, including one
            // built into an embedded program.
            if ("WinAnsiEncoding".equals(basec)) {
                names = FontEncoding.WIN_ANSI_NAMES;
            } else if ("MacRomanEncoding".equals(basec)) {
                names = FontEncoding.MAC_ROMAN_NAMES;
            } else if ("MacExpertEncoding".equals(basec)) {
                names = FontEncoding.MAC_EXPERT_NAMES;
            }
            names = CIDFontEncoding2.applyDifferences(names, enc);
            // Without a ToUnicode map, this counts how many named codes the name map knows. For
            // example, 200 named codes with 15 known gives 0.075, which is below 0.1, so a
            // replacement map is built. If no code is named, 0/0 is NaN, the test fails, and the
            // map is kept.
            if (tocid == null) {    // Hueristic to guess at ToUnicode
                int total = 0;
                int found = 0;
                for (int i = 0; i < 256; i++) {
                    if (names[i] != null) {
                        total++;
                        if (map.get(names[i]) != null)
                            found++;
                    }
                }
                if ((float)found / total < 0.1) {
                    Map<String,String> origmap = map;
                    map = new HashMap<String,String>();
                    for (int i = 0; i < 256; i++) {
                        String name = names[i];
                        if (name != null) {
                            String c = origmap.get(name);
                            if (c == null) {
                                // With Type1Guess set to "Preview", the name minus its first
                                // character is read as a decimal code; for example, "g65" becomes
                                // "A", and a name that does not parse is left out. Otherwise the
                                // code position itself is used, so code 65 becomes "A".
                                if ("Preview".equals(PDF.getPropertyManager().getProperty("Type1Guess"))) {
                                    try {
                                        c = Character.toString((char)Integer.parseInt(name.substring(1)));
                                    } catch (NumberFormatException e) {
                                    }
                                } else {
                                    c = Character.toString((char)i);
                                }
                            }
                            if (c != null)
                                map.put(name, c);
                        }
                    }
                }
            }
            // Charset names are passed only when an embedded Type1 or CFF program supplied them.
            if (cffnames != null)
                enco = CIDFontEncoding2.fromNames(names, tocid, cffnames, map);
            else
                enco = CIDFontEncoding2.fromNames(names, tocid, map);
        }

        // MissingWidth, or 0 when absent, replaces every code that the Widths array did not cover.
        int defaultwidth = 0;
        if (fontdesc != null && fontdesc.has("MissingWidth")) {
            defaultwidth = fontdesc.getNumber("MissingWidth").intValue();
        }
        
        // buildWidths marks uncovered codes with Integer.MAX_VALUE. Those codes, codes of width 0
        // and codes whose glyph is 0 are kept out of cidWidths, but every code keeps a slot in
        // simpleWidths.
        int[] actualwidths = buildWidths(enco);
        cidWidths = new SparseArray<Integer>();
        for (int i = 0; i < 256; i++) {
            int w = actualwidths[i];
            if (w != 0 && w != Integer.MAX_VALUE) {
                int code = enco.getGlyph(i);
                if (code != 0)
                    cidWidths.put(code, w);
            }
            if (w == Integer.MAX_VALUE)
                actualwidths[i] = defaultwidth;
        }
        simpleWidths = actualwidths;
        this.setEncoding(enco);
    }
    
    /**
     * Returns one width per code 0..255. Without a Widths array, it uses the metrics of the
     * standard font named by BaseFont, looked up by each code's glyph name; names the standard
     * font lacks stay 0. An unknown BaseFont is logged and leaves every width at 0.
     */
    private int[] buildWidths(FontEncoding encoding) {
        int[] result = new int[256];
        
        PdfArray warray = getArray("Widths");
        if (warray == null) {
            StandardFont font = StandardFont.fromName(getName("BaseFont").getValue());
            if (font != null) {
                for (int j = 0; j < 256; j++) {
                    String name = encoding.getName(encoding.getGlyph(j));
                    int code = font.getEncoding().getCodeForName(name);
                    if (code != 0)
                        result[j] = font.getCIDWidth(code);
                }
            } else {
                PDF.logger.warning("FW3", "No Widths array for "+getName("BaseFont"), getPDF());
            }
        } else {
            // FontMatrix[0] is scaled to 1000-unit space: a Type3 matrix starting 0.01 gives mul
            // 10, so a width of 50 becomes 500. FirstChar shifts indices, so with FirstChar 32,
            // Widths[0] sets code 32; codes outside 0..255 are dropped.
            float mul = has("FontMatrix") ? (getArray("FontMatrix").getNumber(0).floatValue() * 1000) : 1f;
            int p = has("FirstChar") ? getNumber("FirstChar").intValue() : 0;
            for (int i = 0; i < 256; i++)
                result[i] = Integer.MAX_VALUE;
            for (int i = 0; i < warray.size(); i++) {
                int code = i + p;
                if (code >= 0 && code < result.length) {
                    result[code] = Math.round(warray.getNumber(i).floatValue() * mul);
                }
            }
        }
        return result;
    }

    /**
     * Only a CID encoding whose CMap has writing mode 1 is vertical; simple fonts are always
     * horizontal.
     */
    public boolean isHorizontal() {
        FontEncoding encoding = getEncoding();
        return !(encoding instanceof CIDFontEncoding) || ((CIDFontEncoding)encoding).getCMap().getWritingMode() != 1;
    }

    /**
     * For Type0 fonts the descriptor lives in the first descendant font.
     */
    TypedDictionary getFontDescriptor() {
        if (has("DescendantFonts"))
            return getArray("DescendantFonts").getDictionary(0).getDictionary("FontDescriptor");
        return getDictionary("FontDescriptor");
    }

    /**
     * Returns the first of FontFile, FontFile2 and FontFile3 that is present.
     */
    PdfStream getFontFile() {
        TypedDictionary fontdesc = getFontDescriptor();
        if (fontdesc == null) {
            return null;
        } else if (fontdesc.has("FontFile")) {
            return fontdesc.getStream("FontFile");
        } else if (fontdesc.has("FontFile2")) {
            return fontdesc.getStream("FontFile2");
        } else if (fontdesc.has("FontFile3")) {
            return fontdesc.getStream("FontFile3");
        }
        return null;
    }

    PDFFont self() { return this; }

    /**
     * Simple fonts go through the encoding's own writer, and the first byte it emits is the code
     * used for the width lookup. Any failure while writing falls back to the superclass. For other
     * encodings, a RuntimeException is rethrown unless the character is a space.
     */
    public int getCharWidth(int charCode) {
        FontEncoding encoding = getEncoding();
        if (encoding instanceof CIDFontEncoding2) {
            // Encode the character to its single-byte code and look up the
            // width for that code
            final int[] buf = new int[2];
            try {
                encoding.writeGlyph(encoding.getCode(charCode), new OutputStream() {
                    int position = 0;
                    public void write(int b) {
                        buf[position++] = b;
                    }
                });
            } catch (Exception e) {
                return super.getCharWidth(charCode);
            }
            return getWidth(buf[0]);
        } else {
            try {
                return super.getCharWidth(charCode);
            } catch (RuntimeException e) {
                if (charCode == 32)     // fall back to CID 20 for a space
                    return getCIDWidth(0x14);
                throw e;
            }
        }
    }

    /**
     * Simple fonts index simpleWidths directly by code, which must be 0..255. CID fonts map the
     * code to a CID and return its W width or defaultWidth.
     */
    int getWidth(int code) {
        if (simpleWidths != null) {
            return simpleWidths[code];
        }
        int glyph = getEncoding().getGlyph(code);
        Integer width = cidWidths.get(glyph);
        return (width == null) ? defaultWidth : width;
    }

    /**
     * Returns {vx, vy, 0, w1y}. With no W2 or DW2 data, a glyph of width 1000 gives {500, 880, 0,
     * -1000}. A W2 entry replaces vx, vy and w1y; otherwise DW2 replaces only vy and w1y.
     */
    int[] getVerticalMetrics(int code) {
        int glyph = getEncoding().getGlyph(code);
        int[] result = new int[] {getCIDWidth(glyph)/2, 880 ,0, -1000};
        // If the font itself doesn't contain any vertical metrics, the default
        // puts the vertical origin at (w/2, 880)
        int[] vmetrics = verticalMetrics.get(glyph);
        if (vmetrics != null) {
            result[3] = vmetrics[0];
            result[0] = vmetrics[1];
            result[1] = vmetrics[2];
        } else if (defaultVerticalMetrics != null) {
            result[1] = defaultVerticalMetrics[0];
            result[3] = defaultVerticalMetrics[1];
        }
        return result;
    }
    
    int getCIDWidth(int cid) {
        Integer width = cidWidths.get(cid);
        return (width == null) ? defaultWidth : width;
    }

    protected int getCIDKerning(int cid1, int cid2) {
        return 0;   // CIDs have no kerning
    }
    
    /**
     * The program's value is scaled to 1000 units with integer division, so a top of 1434 at 2048
     * units per em gives 700. Without a TrueType program the fixed 850 is used.
     */
    protected int getCIDTop(int cid) {
        if (trueTypeFont != null) {
            return trueTypeFont.getTop(cid) * 1000 / trueTypeFont.getUnitsPerEm();
        }
        return 850;
    }

    /**
     * Scaled the same way as getCIDTop; without a TrueType program the fixed -150 is used.
     */
    protected int getCIDBottom(int cid) {
        if (trueTypeFont != null) {
            return trueTypeFont.getBottom(cid) * 1000 / trueTypeFont.getUnitsPerEm();
        }
        return -150;
    }

    /**
     * With a descriptor, flag bit 7 decides and a missing Flags entry means false. Without one,
     * the lower-cased base name must end in "italic" or "oblique".
     */
    public boolean isItalic() {
        TypedDictionary fontdesc = getFontDescriptor();
        if (fontdesc == null) {
            String name = getBaseName().toLowerCase();
            return (name.endsWith("italic") || name.endsWith("oblique"));
        } else {
            return !fontdesc.has("Flags") ? false : hasFlag(fontdesc.getNumber("Flags").intValue(), 7);
        }
    }
    
    /**
     * With a descriptor, flag bit 2 decides; otherwise only base names starting with "times-"
     * count as serif.
     */
    public boolean isSerif() {
        TypedDictionary fontdesc = getFontDescriptor();
        if (fontdesc == null) {
            String name = getBaseName().toLowerCase();
            return name.startsWith("times-");
        } else {
            return !fontdesc.has("Flags") ? false : hasFlag(fontdesc.getNumber("Flags").intValue(), 2);
        }
    }
    
    /**
     * Uses the base name only, never the descriptor; for example, "Helvetica-BoldOblique" matches
     * through its "boldoblique" suffix.
     */
    public boolean isBold() {
        String name = getBaseName().toLowerCase();
        return (name.endsWith("bold") || name.endsWith("bolditalic") || name.endsWith("boldoblique"));
    }
    
    /**
     * With a descriptor, flag bit 1 decides; otherwise only "courier" or a name starting with
     * "courier-" counts.
     */
    public boolean isMonospace() {
        TypedDictionary fontdesc = getFontDescriptor();
        if (fontdesc == null) {
            String name = getBaseName().toLowerCase();
            return (name.equals("courier") || name.startsWith("courier-"));
        } else {
            return !fontdesc.has("Flags") ? false : hasFlag(fontdesc.getNumber("Flags").intValue(), 1);
        }
    }
    
    /**
     * Ascent is in 1/1000 em and intValue drops any fraction. A missing descriptor or key, or any
     * other exception, gives 0.8.
     */
    public float getAscender() {
        try {
            return (float)(getFontDescriptor().getNumber("Ascent").intValue()) / 1000;
        } catch (Exception e) {
            return 0.8f;
        }
   }

    /**
     * Same conversion as getAscender, with -0.2 when Descent cannot be read.
     */
    public float getDescender() {
        try {
            return (float)(getFontDescriptor().getNumber("Descent").intValue()) / 1000;
        } catch (Exception e) {
            return -0.2f;
        }
   }
    
    /**
     * Same conversion as getAscender, with 0.5 when XHeight cannot be read.
     */
    public float getXHeight() {
        try {
            return (float)(getFontDescriptor().getNumber("XHeight").intValue()) / 1000;
        } catch (Exception e) {
            return 0.5f;
        }
    }
    
    /**
     * A name set through setOverrideName wins; otherwise Name is preferred over BaseFont.
     */
    String computeName() {
        if (overrideName != null)
            return overrideName;
        return getName(has("Name") ? "Name" : "BaseFont").getValue();
    }

    /**
     * The fixed metrics below are fractions of the em and do not read the font.
     */
    public float getDefaultLeading() {
        return 1.2f;
    }
    
    public float getStrikeoutThickness() {
        return 0.05f;
    }

    public float getStrikeoutPosition() {
        return 0.26f;
    }

    public float getSubscriptSize() {
        return 0.7f;
    }
    
    public float getSuperscriptPosition() {
        return 0.7f;
    }
    
    public float getSubscriptPosition() {
        return -0.22f;
    }
    
    public float getUnderlineThickness() {
        return 0.05f;
    }
    
    public float getUnderlinePosition() {
        return -0.1f;
    }

    public int getKerning(int code1, int code2) {
        return 0;       // No kerning
    }
    
    /**
     * Bounds are {top, right, bottom, left} in 1/1000 em, worked out once per CID under the cache
     * lock. Whatever is stored, including the all-zero fallback, is never recomputed, so a failure
     * is not retried.
     */
    int[] getGlyphOutline(int cid) {
        loadFontFile();
        synchronized (outlineCache) {
            int[] b = outlineCache.get(cid);
            if (b == null) {
                if (trueTypeFont != null) {
                    try {
                        int uem = trueTypeFont.getUnitsPerEm();
                        b = new int[] {
                            Math.round(trueTypeFont.getTop(cid) * 1000f / uem),
                            Math.round(trueTypeFont.getRight(cid) * 1000f / uem),
                            Math.round(trueTypeFont.getBottom(cid) * 1000f / uem),
                            Math.round(trueTypeFont.getLeft(cid) * 1000f / uem),
                        };
                    } catch (Exception e) {
                        b = null;
                        PDF.logger.warning("FW4" ,"Failed getting TrueType outline cid="+cid, e);
                    }
                } else if (type1Font != null) {
                    try {
                        int[] i = type1Font.getGlyphBounds(cid);
                        // getGlyphBounds returns the four values in the opposite order from the
                        // cache layout.
                        b = new int[] {i[3], i[2], i[1], i[0]}; // Reverse them
                    } catch (Exception e) {
                        b = null;
                        PDF.logger.warning("FW4" ,"Failed getting Type1 outline cid="+cid, e);
                    }
                } else if (cffFont != null) {
                    // CID-keyed CFF programs are indexed by GID, so the CID is translated first;
                    // otherwise the CID is used as the glyph index directly.
                    int gid = cffFont.isCIDKeyed() ? cffFont.getGid(cid) : cid;
                    try {
                        // Scaling the font matrix by 1000 puts outline coordinates into 1/1000 em;
                        // with a 0.001 matrix, font units pass through unchanged.
                        AffineTransform at = java.awt.geom.AffineTransform.getScaleInstance(1000f, 1000f);
                        at.concatenate(cffFont.getFontMatrix());
                        java.awt.Shape shape = new GlyphOutline(cffFont, gid).getShape();
                        java.awt.Rectangle r = at.createTransformedShape(shape).getBounds();
                        b = new int[] {r.y + r.height, r.x + r.width, r.y, r.x};
                    } catch (Exception e) {
                        PDF.logger.warning("FW4" ,"Failed getting Type2 outline cid="+cid+" gid="+gid, e);
                        b = null;
                    }
                }
                // Any program that gave no bounds defers to the superclass, and if that also
                // throws the glyph gets zero bounds.
                if (b == null) {
                    try {
                        b = super.getGlyphOutline(cid);
                    } catch (Exception e) {
                        PDF.logger.warning("FW4", "Failed getting fallback outline cid="+cid, e);
                        b = new int[4];
                    }
                }
                outlineCache.put(cid, b);
            }
            return b;
        }
    }

    /**
     * Looks up the embedded program first, so the result is never null after this call.
     */
    String getFileType() throws Exception {
        loadFontFile();
        return fileType;
    }
    
    /**
     * Folds another font's widths into this one and returns an error message on a conflict, or
     * null on success. The font programs are dropped, and every key of mapping, every CID already
     * in cidWidths and every merged code or CID is passed to addUsedCodes.
     */
    String mergeFrom(CompositeFont font, Map<Integer,Integer> mapping) {
        trueTypeFont = null;
        cffFont = null;
        type1Font = null;
        BitSet used = new BitSet();
        for (Iterator i = mapping.keySet().iterator(); i.hasNext(); ) {
            used.set(((Integer)i.next()).intValue());
        }
        FontEncoding encoding = getEncoding();
        // For simple fonts, a code whose widths are both non-zero and different aborts the merge.
        // A zero width here is filled from the other font and also recorded under the code's
        // glyph.
        if (simpleWidths != null) {
            for (int code = 0; code < 256; code++) {
                int w1 = simpleWidths[code];
                int w2 = font.simpleWidths[code];
                int glyph = encoding.getGlyph(code);
                if (w1 != 0 && w2 != 0 && w1 != w2)
                    return "fw: inconsistant widths on merge: name="+getBaseName()+" code="+code+" w1="+w1+" w2="+w2 + " (font has "+mapping.get(glyph)+")";

                if (w1 == 0 && w2 != 0) {
                    simpleWidths[code] = w2;
                    cidWidths.put(glyph, w2);
                    used.set(glyph);
                }
            }
        } else {
            for (SparseArray.Iterator<Integer> i = cidWidths.iterator(); i.next(); ) {
                used.set((int)i.getKey());
            }
            for (SparseArray.Iterator<Integer> i = font.cidWidths.iterator(); i.next(); ) {
                int cid = (int)i.getKey();
                Integer w1 = cidWidths.get(cid);
                Integer w2 = i.getValue();
                // For CID fonts, a conflict is tolerated when either width is within 1 unit of the
                // mapping value. For example, w1=500, w2=502 and mapping 501 keeps 500, while
                // w1=500, w2=600 and mapping 600 stores 600. With no mapping value, a difference
                // of 1 is still accepted and w2 is stored.
                if (!w2.equals(w1)) {
                    if (w1 != null) {
                        Integer actualWidth = mapping.get(cid);
                        boolean matched = false;
                        if (actualWidth != null && Math.abs(w1 - actualWidth) <= 1) {
                            w2 = w1;
                            matched = true;
                        } else if (actualWidth != null && Math.abs(w2 - actualWidth) <= 1) {
                            matched = true;
                        }
                        if (!matched && Math.abs(w2 - w1) > 1) {
                            return "fw: inconsistant widths on merge: name="+getBaseName()+" cid="+cid+" w1="+w1+" w2="+w2 + " but font has "+actualWidth;
                        }
                    }
                    if (!w2.equals(w1)) {
                        cidWidths.put(cid, w2);
                        used.set(cid);
                    }
                }
                used.set(cid);
            }
        }
        
        super.addUsedCodes(used);
        return null;
    }
    
    /**
     * FontFile2 is read as TrueType and FontFile3 as OpenType. A FontFile3 stream whose Subtype is
     * neither CIDFontType2 nor OpenType is kept only if it begins with "OTTO". A program that
     * turns out to be CFF-flavoured is moved to cffFont, and the method then returns null. The
     * input stream is always closed.
     */
    synchronized FontProgram getTrueTypeFont() {
        if (trueTypeFont == null && cffFont == null && type1Font == null) {
            InputStream trueType = null;
            TypedDictionary fontdesc = getFontDescriptor();
            if (fontdesc != null) {
                PdfStream ptr;
                if ((ptr = fontdesc.getStream("FontFile2")) != null) {
                    trueType = ptr.openStream();
                    fileType = "TrueType";
                } else if ((ptr = fontdesc.getStream("FontFile3")) != null) {
                    trueType = ptr.openStream();
                    fileType = "OpenType";
                    PdfName subtype = ptr.getName("Subtype");
                    if (subtype == null || (!subtype.matches("CIDFontType2") && !subtype.matches("OpenType"))) {
                        // Only accept the stream if it starts with the "OTTO" signature
                        try {
                            InputStream stream = new BufferedInputStream(trueType);
                            // mark and reset rewind past the four signature bytes, so the parser
                            // sees the whole file from its start.
                            stream.mark(4);
                            if (stream.read() != 'O' || stream.read() != 'T' || stream.read() != 'T' || stream.read() != 'O') {
                                stream.close();
                                stream = null;
                                // Clearing fileType lets loadFontFile go on to try the CFF and
                                // Type1 loaders.
                                fileType = null;
                            } else {
                                stream.reset();
                            }
                            trueType = stream;
                        } catch (IOException e) {
                            throw wrapError("Unable to read OpenType Font", e);
                        }
                    }
                }
            }
            if (trueType != null) {
                try {
                    trueTypeFont = new FontProgram(trueType, false);
                    if (trueTypeFont.isCFF()) {
                        cffFont = trueTypeFont.getCFFFont();
                        trueTypeFont = null;
                    }
                } catch (IOException e) {
                    throw wrapError("Unable to read OpenType Font", e);
                } finally {
                    try {
                        trueType.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return trueTypeFont;
    }

    /**
     * Accepts only a FontFile3 stream whose Subtype is Type1C or CIDFontType0C; read or parse
     * failures are wrapped and rethrown.
     */
    synchronized CFFFont getCFFFont() {
        if (trueTypeFont == null && cffFont == null && type1Font == null) {
            InputStream type1c = null;
            TypedDictionary fontdesc = getFontDescriptor();
            if (fontdesc != null) {
                PdfStream ptr;
                if ((ptr = fontdesc.getStream("FontFile3")) != null) {
                    PdfName subtype = ptr.getName("Subtype");
                    if (subtype != null && (subtype.matches("Type1C") || subtype.matches("CIDFontType0C"))) {
                        type1c = ptr.openStream();
                        fileType = "Compact";
                    }
                }
            }
            if (type1c != null) {
                try {
                    cffFont = new CFFFont(type1c);
                } catch (IOException e) {
                    throw wrapError("Unable to read CFF Font", e);
                } finally {
                    try {
                        type1c.close();
                    } catch (IOException e) {}
                }
            }
        }
        return cffFont;
    }

    /**
     * Reads FontFile from the font's own FontDescriptor, not from a descendant's. An MMType1
     * subtype is recorded as "MultipleMaster", and both I/O and PostScript parse errors are
     * wrapped.
     */
    synchronized Type1Font getType1Font() {
        if (trueTypeFont == null && cffFont == null && type1Font == null) {
            TypedDictionary fontdesc = getDictionary("FontDescriptor");
            if (fontdesc != null && fontdesc.has("FontFile")) {
                InputStream type1 = fontdesc.getStream("FontFile").openStream();
                try {
                    type1Font = new Type1Font(type1);
                    String subtype = has("Subtype") ? getName("Subtype").getValue() : null;
                    fileType = "MMType1".equals(subtype) ? "MultipleMaster" : "Type1";
                } catch (IOException e) { 
                    throw wrapError("Unable to read Type1 Font", e);
                } catch (PostScript.ParseError e) { 
                    throw wrapError("Unable to read Type1 Font", e);
                } finally {
                    try {
                        type1.close();
                    } catch (IOException e) {}
                }
            }
        }
        return type1Font;
    }

    /**
     * getEncoding makes sure loadCIDFont has run. The result is null for simple fonts and when
     * there is no CIDToGIDMap stream.
     */
    int[] getCIDToGIDMap() {
        getEncoding();
        return cidToGid;
    }
    
    boolean isSymbolic() {
        return false;
    }
        
    float getMatrixScale() {
        return 1f;
    }
    
    /**
     * Only Type0 fonts produce a set, with one bit written per glyph index. A CFF glyph counts as
     * present if its charstring has any non-zero byte, and a TrueType glyph counts if it has a
     * glyph entry. Read errors mark the glyph as absent. Without a CFF or TrueType program the
     * method returns what the closed bit stream produced, with no bits written.
     */
    byte[] getCIDSet() {
        if (!getName("Subtype").matches("Type0"))
            return null;
        loadFontFile();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BitStreamOutputStream bout = new BitStreamOutputStream(out);
        if (cffFont != null) {
            int glyphCount = cffFont.getGlyphCount();
            for (int i = 0; i < glyphCount; i++) {
                InputStream stream = null;
                boolean usage = false;
                try {
                    // For CID-keyed programs the loop index is passed through getGid before the
                    // charstring is fetched.
                    stream = cffFont.getGlyphStream(cffFont.isCIDKeyed() ? cffFont.getGid(i) : i);
                    int b;
                    // Reading stops at the first non-zero byte, since one is enough to mark the
                    // glyph as present.
                    while (usage == false && (b = stream.read()) >= 0) {
                        usage |= (b != 0);
                    }
                    stream.close();
                    stream = null;
                } catch (Exception e) {
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {}
                        stream = null;
                    }
                }
                try {
                    bout.write(usage);
                } catch (IOException e) {}
            }
        } else if (trueTypeFont != null) {
            int glyphCount = trueTypeFont.getGlyphCount();
            for (int i = 0; i < glyphCount; i++) {
                boolean usage = false;
                try {
                    usage = trueTypeFont.getGlyphEntry(i) != null;
                } catch (Exception e) {
                }
                try {
                    bout.write(usage);
                } catch (IOException e) {}
            }
        }
        try {
            bout.close();
        } catch (IOException e) {}
        return out.toByteArray();
    }
    
}
