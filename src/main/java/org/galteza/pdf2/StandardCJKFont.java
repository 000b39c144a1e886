/*
 * Builds PDF Type0 font dictionaries for eight non-embedded CJK typefaces. Each typeface's metrics
 * dictionary is read once from a bundled resource and cached, with its parsed CID width table, in
 * static arrays shared by all instances. The constructor fills the font, its single CIDFontType2
 * descendant, the CIDSystemInfo and the font descriptor from those metrics, then attaches a
 * CMap-based encoding. Metric getters scale the cached thousandth-of-em values by 1/1000. Width
 * lookups use the sparse table and fall back to DW. Style variants are separate instances built
 * with changed style bits.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

import org.galteza.util.SemiSeekableInputStream;
import org.galteza.util.SparseArray;

/**
 * This class implements the 8 "standard" PDF CJK Fonts.
 * <p>
 * The metrics for each font are loaded from the bundled
 * <code>resources/fontmetrics</code> files the first time the font is used.
 */

public final class StandardCJKFont extends PDFFont {

    /**
     * Positions here match the public index constants and name the resource file that holds each
     * typeface's metrics; index 7 has no constant and is reached by passing 7 or through
     * findByName.
     */
    private static final String[] FONT_NAMES = new String[] {
        "STSong-Light", "MSung-Light", "MHei-Medium", "HeiseiMin-W3", "HeiseiKakuGo-W5",
        "HYGoThic-Medium", "HYSMyeongJo-Medium", "STSong-Light-SansSerif"
    };
    /**
     * Parallel to FONT_NAMES; entries 0 and 7 share "STSo", so findByName resolves that
     * abbreviation to index 0 because it scans upward.
     */
    private static final String[] FONT_ABBREVIATIONS = new String[] {
      "STSo", "MSun", "MHei", "KaMi", "KaGo", "HyGo", "HySm", "STSo"
    };

    /**
     * Used in {@link #StandardCJKFont(int, int)} to specify the STSong-Light font
     */
    public static final int STSONG = 0;
    /**
     * Used in {@link #StandardCJKFont(int, int)} to specify the MSung-Light font
     */
    public static final int MSUNG = 1;
    /**
     * Used in {@link #StandardCJKFont(int, int)} to specify the MHei-Medium font
     */
    public static final int MHEI = 2;
    /**
     * Used in {@link #StandardCJKFont(int, int)} to specify the HeiseiMin-W3 font
     */
    public static final int HEISEIMIN = 3;
    /**
     * Used in {@link #StandardCJKFont(int, int)} to specify the HeiseiKakuGo-W5 font
     */
    public static final int HEISEIKAKUGO = 4;
    /**
     * Used in {@link #StandardCJKFont(int, int)} to specify the HYGoThic-Medium font
     */
    public static final int HYGOTHIC = 5;
    /**
     * Used in {@link #StandardCJKFont(int, int)} to specify the HYSMyeongJo-Medium font
     */
    public static final int HYSMYEONGJO = 6;

    /**
     * Used by {@link #StandardCJKFont(int,int)} to select a regular format
     */
    public static final int REGULAR = 0;
    /**
     * Used by {@link #StandardCJKFont(int,int)} to select a bold format.
     * Bold and italic can be combined
     */
    public static final int BOLD = 1;
    /**
     * Used by {@link #StandardCJKFont(int,int)} to select an italic format.
     * Bold and italic can be combined
     */
    public static final int ITALIC = 2;
    
    /**
     * Both arrays are indexed like FONT_NAMES and filled lazily by the constructor; a slot stays
     * null until the first instance of that typeface is built.
     */
    private static final PDFDictionary[] fontCache = new PDFDictionary[FONT_NAMES.length];
    private static final SparseArray[] widthTables = new SparseArray[FONT_NAMES.length];

    private final int fontIndex;
    /**
     * Bitmask of BOLD and ITALIC, limited by the constructor to 0–3.
     */
    private final int style;
    /**
     * Taken from the metrics' DW entry and returned by getCIDWidth for any CID absent from the
     * width table.
     */
    private final int defaultWidth;

    /**
     * Returns the standard font defined by <tt>index</tt> and <tt>style</tt>, which
     * define the type of font and any variation (eg bold, italic) of that font.
     *
     * @param index the index of the typeface to use (eg {@link #HEISEIKAKUGO})
     * @param style the style of the font, or any combination of ORd styles
     * @throws IllegalArgumentException if the font is not found or the style is invalid
     */
    public StandardCJKFont(int index, int style) {
        // The range check, the null test and the load all happen under the fontCache lock, so two
        // threads creating the same typeface together load its metrics only once.
        synchronized(fontCache) {
            if (index<0 || index>=FONT_NAMES.length) {
                throw new IllegalArgumentException("No such font ("+index+")");
            }
            fontIndex = index;
            if (fontCache[fontIndex]==null) {
                try {
                    // A relative name on Class.getResourceAsStream resolves against this class's
                    // package, so the metrics sit in a resources/fontmetrics folder beside it.
                    InputStream in = getClass().getResourceAsStream("resources/fontmetrics/"+FONT_NAMES[fontIndex]);
                    if (in == null) {
                        throw new IOException("No such stream: resources/fontmetrics/"+FONT_NAMES[fontIndex]);
                    }
                    PdfTokenizer resourceIn = new PdfTokenizer(new SemiSeekableInputStream(in, 80));
                    ObjectParser parser = new ObjectParser(resourceIn);
                    // The first object in the resource must be a dictionary; it holds both PDF
                    // entries (Widths, DW, Encoding, Ordering) and layout values (Leading,
                    // UnderlinePos, Strikeout entries).
                    fontCache[fontIndex] = (PDFDictionary)parser.readObject();
                    resourceIn.close();
                    // Widths is decoded once into a CID-to-width map so getCIDWidth need not
                    // rescan the PDF array.
                    widthTables[fontIndex] = parseWidths(fontCache[fontIndex].getArray("Widths"));
                } catch(IOException e) {
                    // Resource and parse failures reach the caller as the wrapped exception,
                    // naming the typeface.
                    throw PDFObject.wrapExceptionWithMessage("Can't initialize " + FONT_NAMES[fontIndex], e);
                }
            }
        }
        PDFDictionary metrics = fontCache[fontIndex];
        makeReferenceable();
        this.style = style;
        this.defaultWidth = metrics.getNumber("DW").getInt();
        String fontName = metrics.getName("Name").getName();
        // Style 0 keeps the plain name, 1 appends ",Bold", 2 ",Italic", 3 ",BoldItalic"; any other
        // value, such as 4, throws.
        if (style==BOLD) {
            fontName += ",Bold";
        } else if (style==ITALIC) {
            fontName += ",Italic";
        } else if (style==(BOLD | ITALIC)) {
            fontName += ",BoldItalic";
        } else if (style!=REGULAR) {
            throw new IllegalArgumentException("Invalid style: "+style+" not in range 0-"+(BOLD|ITALIC));
        }
        // A composite Type0 font whose glyphs come from the CIDFontType2 descendant built below;
        // no font program is embedded.
        put("Subtype", new PDFName("Type0"));
        put("BaseFont", new PDFName(fontName));
        PDFDictionary dfont = new PDFDictionary("Font");
        PDFArray dfonts = getOrCreateArray("DescendantFonts", 1);
        dfonts.add(dfont);
        dfont.makeReferenceable();
        dfont.put("Subtype", new PDFName("CIDFontType2"));
        dfont.put("BaseFont", new PDFName(fontName));
        dfont.put("DW", metrics.getNumber("DW"));
        // The descendant's W array is the metrics' Widths array, so the widths written to the PDF
        // are the ones parseWidths decoded.
        dfont.put("W", metrics.getArray("Widths"));
        PDFDictionary sysInfo = new PDFDictionary();
        sysInfo.put("Registry", new PDFString("Adobe", TextEncoding.PDF_2));
        sysInfo.put("Ordering", metrics.getString("Ordering"));
        sysInfo.put("Supplement", PDFNumber.valueOf(0));
        dfont.put("CIDSystemInfo", sysInfo);
        PDFDictionary descriptor = dfont.getOrCreateDictionary("FontDescriptor");
        descriptor.makeReferenceable();
        descriptor.put("Type", new PDFName("FontDescriptor"));
        descriptor.put("FontName", new PDFName(fontName));
        descriptor.put("ItalicAngle", metrics.get("ItalicAngle"));
        descriptor.put("Ascent", metrics.getNumber("Ascent"));
        descriptor.put("Descent", metrics.getNumber("Descent"));
        descriptor.put("Flags", metrics.get("Flags"));
        descriptor.put("StemV", metrics.get("StemV"));
        descriptor.put("CapHeight", metrics.get("CapHeight"));
        descriptor.put("XHeight", metrics.get("XHeight"));
        descriptor.put("FontBBox", metrics.get("FontBBox"));
        PDFDictionary styleDict = descriptor.getOrCreateDictionary("Style");
        styleDict.put("Panose", metrics.get("Panose"));

        // The CMap named by the metrics' Encoding entry drives both the encoding and the
        // code-to-CID lookups; an unknown name is rejected.
        String encName = metrics.getName("Encoding").getName();
        CMap cmap = CMap.loadCMap(encName);
        if (cmap==null) {
            throw new IllegalArgumentException("Unknown cmap "+encName);
        }
        // The character collection chooses which CID limit table the encoding reports; it must be
        // one of the four known orderings.
        String order = metrics.getString("Ordering").decode(TextEncoding.PDF_2);
        int[] cidRanges;
        if (order.equals("CNS1")) {
            cidRanges = CNS1_RANGES;
        } else if (order.equals("Japan1")) {
            cidRanges = JAPAN1_RANGES;
        } else if (order.equals("GB1")) {
            cidRanges = GB1_RANGES;
        } else if (order.equals("Korea1")) {
            cidRanges = KOREA1_RANGES;
        } else {
            throw new IllegalStateException("Unknown order '"+order+"'");
        }
        setEncoding(buildEncoding(cmap, cidRanges));
    }
        
    /**
     * For a width entry "564 568 200", CID 566 gives 200; a CID with no entry, like 600, gives
     * defaultWidth.
     */
    int getCIDWidth(int cid) {
        Short width = (Short)widthTables[fontIndex].get(cid);
        return width==null ? defaultWidth : width.intValue();
    }

    /**
     * Identical for every CID: an Ascent of 880 gives 0.88 from getAscender, then 880 here after
     * the float is truncated.
     */
    int getCIDTop(int cid) {
        return (int)(getAscender()*1000);
    }

    int getCIDBottom(int cid) {
        return (int)(getDescender()*1000);
    }

    /**
     * Standard CJK fonts carry no kerning data here, so every pair adjusts by zero.
     */
    int getCIDKerning(int cid, int cid2) {
        return 0;
    }
    
    public float getDefaultLeading() {
        // Metric values are stored in thousandths of the font size; a Leading of 1200 returns 1.2.
        return (float)fontCache[fontIndex].getNumber("Leading").getInt()/1000F;
    }

    public float getDescender() {
        return (float)fontCache[fontIndex].getNumber("Descent").getInt()/1000F;
    }

    public float getAscender() {
        return (float)fontCache[fontIndex].getNumber("Ascent").getInt()/1000F;
    }

    public float getUnderlinePosition() {
        return (float)fontCache[fontIndex].getNumber("UnderlinePos").getInt()/1000F;
    }

    public float getUnderlineThickness() {
        return (float)fontCache[fontIndex].getNumber("UnderlineWidth").getInt()/1000F;
    }

    /**
     * Returns the position of a strikethrough line
     */
    public float getStrikeoutPosition() {
        return (float)fontCache[fontIndex].getNumber("StrikeoutPos").getInt()/1000F;
    }

    /**
     * Returns the thickness of a strikethrough line, as a fraction
     * of the font size
     */
    public float getStrikeoutThickness() {
        return (float)fontCache[fontIndex].getNumber("StrikeoutWidth").getInt()/1000F;
    }

    /**
     * Fixed fractions of the font size, not read from the metrics.
     */
    public float getSuperscriptPosition() {
        return 0.5f;
    }

    public float getSubscriptPosition() {
        return 0.0f;
    }

    public float getSubscriptSize() {
        return 0.5f;
    }
    
    public boolean isMonospace() {
        return false;
    }

    String getDisplayName() {
        return FONT_ABBREVIATIONS[fontIndex];
    }

    PDFFont getUnderlyingFont() {
        return this;
    }

    boolean isCIDKeyed() {
        return true;
    }

    boolean isVertical() {
        return false;
    }

    boolean isEmbeddedProgram() {
        return false;
    }

    boolean allowsPartialEmbedding() {
        return false;
    }
        
    boolean isItalic() {
        return (style & ITALIC)==ITALIC;
    }

    boolean isBold() {
        return (style & BOLD)==BOLD;
    }

    boolean isSerif() {
        // Sans-serif typefaces are MHei, HeiseiKakuGo, HYGoThic and index 7; all others count as
        // serif.
        return fontIndex!=MHEI && fontIndex!=HEISEIKAKUGO && fontIndex!=HYGOTHIC && fontIndex!=7;
    }

    public PDFFont versionBold() {
        // Returns this when the style already has the bit; otherwise a new instance that reuses
        // the cached metrics, so no resource is reread.
        return isBold() ? this : new StandardCJKFont(fontIndex, style|BOLD);
    }

    public PDFFont versionItalic() {
        return isItalic() ? this : new StandardCJKFont(fontIndex, style|ITALIC);
    }

    public PDFFont versionNonItalic() {
        return !isItalic() ? this : new StandardCJKFont(fontIndex, style&~ITALIC);
    }

    public PDFFont versionNonBold() {
        return !isBold() ? this : new StandardCJKFont(fontIndex, style&~BOLD);
    }

    public PDFFont versionRegular() {
        return (!isItalic() && !isBold()) ? this : new StandardCJKFont(fontIndex, style&~(BOLD|ITALIC));
    }

    PDFStream getFontFileStream() {
        return null;
    }

    private CMapFontEncoding buildEncoding(final CMap cmap, final int[] cidRanges) {
        // The last entry of each limit table is the highest CID, so the array covers CIDs 0
        // through it; a stored 0 means no code found yet.
        final int mappings = cidRanges[cidRanges.length-1]+1;
        final int[] cid2code = new int[mappings];
        final BitSet utf16cids = new BitSet();
        // Walk the one-byte, two-byte and four-byte code ranges, keeping the lowest code for each CID
        for (int len=1, i=1; i<195104; ) {
            int code = toCodePoint(i);
            if (cmap.isCompleteCode(code, len)) {
                int cid = cmap.getCID(code);
                if (cid!=0) {
                    int m = cid2code[cid];
                    // Keeps the smallest code seen for each CID, so codeOf is deterministic when
                    // several codes share one glyph.
                    if (m==0 || code<m) {
                        cid2code[cid] = code;
                        // Marks CIDs whose chosen code the parent CMap maps to CID 0, meaning only
                        // this CMap reaches them.
                        if (cmap.getParent().getCID(code)==0) {
                            utf16cids.set(cid);
                        }
                    }
                }
            }
            // After i reaches 256 in the one-byte pass it restarts at 1 for two bytes; at 65536 it
            // skips to 131072, and at 173791 to 194560.
            if (++i==256 && len==1) {
                i = 1;
                len++;
            } else if (i==65536) {
                i = 131072;
                len = 4;
            } else if (i==173791) {
                i = 194560;
            }
        }
        final var enc = new CMapFontEncoding(cmap, null) {
            boolean usesUtf16Cids() {
                // Both branches test whether any CID in use is one the parent CMap cannot reach.
                if (PDF.javaMajorVersion>=5) {
                    return utf16cids.intersects(getUsedCids());
                } else {
                    BitSet bitset = (BitSet)utf16cids.clone();
                    bitset.and(getUsedCids());
                    return bitset.length()>0;
                }
            }
        };
        // The inverse map handles text-to-CID and CID-to-code lookups, using the table filled
        // above.
        enc.setInverse(enc.new InverseMap() {
            int cidOf(int code) {
                // Non-breaking space is drawn with the space glyph's CID.
                if (code==160) {
                    code = 32; // nbsp -> space
                }
                return cmap.getCID(toCodePoint(code));
            }
            int codeOf(int cid) {
                return cid2code[cid];
            }
            String getCMapName() {
                // The parent CMap's name is written unless a CID that only this CMap reaches has
                // been used.
                return enc.usesUtf16Cids() ? cmap.getName() : cmap.getParent().getName();
            }
            CMap getCMap() {
                return null;
            }
            int[] getCidLimits() {
                return cidRanges;
            }
        });
        return enc;
    }

    /**
     * Decodes both W array forms: "564 [150 150 150 150]" gives CIDs 564–567 width 150 each, and
     * "564 568 200" gives CIDs 564–568 width 200. Widths are cast to short.
     */
    private static SparseArray parseWidths(PDFArray widths) {
        SparseArray swidths = new SparseArray(256);
        for (int i=0; i<widths.size();) {
            int start = widths.getNumber(i++).getInt();
            if (widths.get(i) instanceof PDFArray) { // eg 564 [ 150 150 150 150 ]
                PDFArray a = widths.getArray(i++);
                for (int j=0; j<a.size(); j++) {
                    swidths.put(start+j, new Short((short)a.getNumber(j).getInt()));
                }
            } else { // eg 564 568 200
                int end = widths.getNumber(i++).getInt();
                Short width = new Short((short)widths.getNumber(i++).getInt());
                for (int j=start; j<=end; j++) {
                    swidths.put(j, width);
                }
            }
        }
        return swidths;
    }

    static StandardCJKFont findByName(String name) {
        for (int i=0; i<FONT_NAMES.length; i++) {
            // An abbreviation match returns the regular style at once.
            if (FONT_ABBREVIATIONS[i].equals(name)) {
                return new StandardCJKFont(i, REGULAR);
            }
            if (name.startsWith(FONT_NAMES[i]) ) {
                // The instance is built, and its metrics loaded, before the name test, because the
                // encoding name to compare against comes from the cached metrics. For example
                // "MHei-Medium-" plus that encoding name matches; otherwise the instance is
                // dropped and the scan continues, ending in null.
                StandardCJKFont font = new StandardCJKFont(i, REGULAR);
                if (name.equals(FONT_NAMES[i]+"-"+fontCache[font.fontIndex].getName("Encoding").getName())) {
                    return font;
                }
            }
        }
        return null;
    }
    
    /**
     * Each table is ascending; the encoding returns it as its CID limits, and its last value sizes
     * the CID-to-code array.
     */
    private static final int[] CNS1_RANGES = new int[] {14098, 17407, 17600, 18845, 18961, 19087};
    private static final int[] GB1_RANGES = new int[] {7716, 9896, 22126, 22352, 29063, 30283};
    private static final int[] JAPAN1_RANGES = new int[] {8283, 8358, 8719, 9353, 15443, 20316, 23057};
    private static final int[] KOREA1_RANGES = new int[] {9332, 18154, 18351};


}
