/*
 * Builds PDF Type0 font objects for the fixed list of Adobe standard CJK fonts, reading each
 * font's metrics dictionary from a bundled resource the first time that font index is used. The
 * constructor fills in the Type0 dictionary, its CIDFontType2 descendant and that descendant's
 * font descriptor from the metrics. It then chooses a CID range table by the font's Ordering and
 * calls buildCidMap to install the encoding. The static FONT_METRICS and WIDTH_TABLES caches,
 * keyed by font index, are shared by every instance and every style. The metric getters and
 * getCIDWidth read those caches after construction.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

import org.galteza.util.SemiSeekableInputStream;
import org.galteza.util.SparseArray;

/**
 * The Adobe Standard CJK fonts.
 */
public final class StandardCJKFont extends PDFFont {
    /**
     * Indexed by font index, which matches the int constants below. Entry 7 has no constant of its
     * own.
     */
    private static final String FONT_NAMES[] = new String[] {
        "STSong-Light",
        "MSung-Light", 
        "MHei-Medium",
        "HeiseiMin-W3",
        "HeiseiKakuGo-W5",
        "HYGoThic-Medium", 
        "HYSMyeongJo-Medium",
        "STSong-Light-SansSerif",
    };
    /**
     * Abbreviations parallel to FONT_NAMES, returned by getAbbreviation and matched by fromName.
     * Index 0 and index 7 share "STSo", so fromName("STSo") always yields index 0.
     */
    private static final String ALT_NAMES[] = new String[] {
        "STSo", "MSun", "MHei", "KaMi", "KaGo", "HyGo", "HySm", "STSo"
    };

    public static final int STSONG = 0;
    public static final int MSUNG = 1;
    public static final int MHEI = 2;
    public static final int HEISEIMIN = 3;
    public static final int HEISEIKAKUGO = 4;
    public static final int HYGOTHIC = 5;
    public static final int HYSMYEONGJO = 6;
    /**
     * Style is a bit set: BOLD and ITALIC combine, so 3 means bold italic.
     */
    public static final int REGULAR = 0x00;
    public static final int BOLD = 0x01;
    public static final int ITALIC = 0x02;

    /**
     * Filled lazily under a lock on this array. Once a slot is set it is never replaced.
     */
    private static final TypedDictionary[] FONT_METRICS = new TypedDictionary[FONT_NAMES.length];
    /**
     * Per-font map from CID to glyph width, built from the same metrics resource's Widths array.
     */
    private static final SparseArray<Short>[] WIDTH_TABLES = new SparseArray[FONT_NAMES.length];
    private final int fontIndex;
    private final int style;
    private final int defaultWidth;

    public StandardCJKFont(int fontIndex, int style) throws Exception {
        // The lock ensures that concurrent constructors load and parse each metrics resource once,
        // and that the width table is filled along with its metrics.
        synchronized(FONT_METRICS) {
            if (fontIndex < 0 || fontIndex >= FONT_NAMES.length)
                throw new IllegalArgumentException("No such font ("+fontIndex+")");
            this.fontIndex = fontIndex;

            if (FONT_METRICS[this.fontIndex] == null) {
                InputStream in = getClass().getResourceAsStream("resources/fontmetrics/"+FONT_NAMES[this.fontIndex]);
                if (in == null) {
                    throw new RuntimeException("Can't initialize "+FONT_NAMES[this.fontIndex]+": no resources/fontmetrics/"+FONT_NAMES[this.fontIndex]);
                }
                try {
                    // The stream is parsed as a single PDF object, which must be a dictionary. Any
                    // other object fails the cast.
                    PdfTokenizer t = new PdfTokenizer(new SemiSeekableInputStream(in, 80));
                    FONT_METRICS[this.fontIndex] = (TypedDictionary)new PdfParser(t).readObject();
                    t.close();
                    // The widths are parsed only after the metrics slot is set. An exception here
                    // leaves the metrics cached while the width slot stays null.
                    WIDTH_TABLES[this.fontIndex] = parseWidths(FONT_METRICS[this.fontIndex].getArray("Widths"));
                } catch(IOException e) {
                    throw PDFObject.wrap("Can't initialize "+FONT_NAMES[this.fontIndex],e);
                } finally {
                    try { in.close(); } catch(Exception e) { }
                }
            }
        }
        TypedDictionary fm = FONT_METRICS[this.fontIndex];
        makeIndirect();
        this.style = style;
        this.defaultWidth = fm.getNumber("DW").intValue();
        String name = fm.getName("Name").stringValue();
        // Maps style to a BaseFont suffix. For example, fontIndex 0 with style 3 gives
        // "STSong-Light,BoldItalic". Values outside 0 to 3 are rejected, but only after
        // makeIndirect has run.
        if (style == BOLD)
            name += ",Bold";
        else if (style == ITALIC)
            name += ",Italic";
        else if (style == (BOLD|ITALIC))
            name += ",BoldItalic";
        else if (style != REGULAR)
            throw new IllegalArgumentException("Invalid style: "+style+" not in range 0-3");
        put("Subtype",PDFName.valueOf("Type0"));
        put("BaseFont",PDFName.valueOf(name));
        TypedDictionary cid = new TypedDictionary("Font");
        PDFArray darray = createArray("DescendantFonts", 1);
        darray.add(cid);
        cid.makeIndirect();
        cid.put("Subtype",PDFName.valueOf("CIDFontType2"));
        cid.put("BaseFont",PDFName.valueOf(name));
        // The descendant font reuses the metrics' default width and W array unchanged, so PDF
        // viewers and getCIDWidth agree on widths.
        cid.put("DW",fm.getNumber("DW"));
        cid.put("W",fm.getArray("Widths"));
        TypedDictionary csi = new TypedDictionary();
        csi.put("Registry",new PdfString("Adobe", TextEncoding.PDF_2));
        csi.put("Ordering",fm.getString("Ordering"));
        // The Registry is fixed to Adobe and the Supplement to 0. Only the Ordering comes from the
        // metrics.
        csi.put("Supplement",PdfNumber.valueOf(0));
        cid.put("CIDSystemInfo",csi);
        TypedDictionary desc = cid.getOrCreateDictionary("FontDescriptor");
        desc.makeIndirect();
        desc.put("Type",PDFName.valueOf("FontDescriptor"));
        desc.put("FontName",PDFName.valueOf(name));
        desc.put("ItalicAngle",fm.get("ItalicAngle"));
        desc.put("Ascent",fm.getNumber("Ascent"));
        desc.put("Descent",fm.getNumber("Descent"));
        desc.put("Flags",fm.get("Flags"));
        desc.put("StemV",fm.get("StemV"));
        desc.put("CapHeight",fm.get("CapHeight"));
        desc.put("XHeight",fm.get("XHeight"));
        desc.put("FontBBox",fm.get("FontBBox"));
        TypedDictionary den = desc.getOrCreateDictionary("Style");
        den.put("Panose",fm.get("Panose"));
        
        // The metrics' Encoding name selects the CMap. An unknown name aborts construction.
        String cmapName = fm.getName("Encoding").stringValue();
        CMap cmap = CMap.forName(cmapName);
        if (cmap == null)
            throw new IllegalArgumentException("Unknown cmap "+cmapName);

        final int RANGES[];
        // The Ordering picks which CID range table is passed to buildCidMap. An unrecognised
        // ordering is an error.
        String order = fm.getString("Ordering").decode(TextEncoding.PDF_2);
        if (order.equals("CNS1"))
            RANGES = CNS1_RANGES;
        else if (order.equals("Japan1"))
            RANGES = JAPAN1_RANGES;
        else if (order.equals("GB1"))
            RANGES = GB1_RANGES;
        else if (order.equals("Korea1"))
            RANGES = KOREA1_RANGES;
        else
            throw new IllegalStateException("Unknown order '"+order+"'");
        setEncoding(buildCidMap(cmap, RANGES));
        init();
    }

    @Override
    int getCIDWidth(int cid) {
        // CIDs missing from the sparse width table fall back to the DW value read in the
        // constructor.
        Short width = WIDTH_TABLES[fontIndex].get(cid);
        return (width == null) ? defaultWidth : width;
    }
    @Override
    int getCIDTop(int cid) {
        // Every CID uses the font-wide ascent, scaled back to 1000 units. For example, an Ascent
        // of 880 gives 0.88, then 880 again.
        return (int)(getAscender()*1000);
    }
    @Override
    int getCIDBottom(int cid) {
        return (int)(getDescender()*1000);
    }
    @Override
    int getCIDKerning(int cid1, int cid2) {
        return 0;
    }

    @Override
    public float getDefaultLeading() {
        // Metric values are stored in 1/1000 em units and returned as fractions of the font size.
        // For example, a Leading of 1200 returns 1.2.
        return FONT_METRICS[fontIndex].getNumber("Leading").intValue()/1000f;
    }
    @Override
    public float getDescender() {
        return FONT_METRICS[fontIndex].getNumber("Descent").intValue()/1000f;
    }
    @Override
    public float getAscender() {
        return FONT_METRICS[fontIndex].getNumber("Ascent").intValue()/1000f;
    }
    @Override
    public float getXHeight() {
        return FONT_METRICS[fontIndex].getNumber("XHeight").intValue()/1000f;
    }
    @Override
    public float getUnderlinePosition() {
        return FONT_METRICS[fontIndex].getNumber("UnderlinePos").intValue()/1000f;
    }
    @Override
    public float getUnderlineThickness() {
        return FONT_METRICS[fontIndex].getNumber("UnderlineWidth").intValue()/1000f;
    }
    @Override
    public float getStrikeoutPosition() {
        return FONT_METRICS[fontIndex].getNumber("StrikeoutPos").intValue()/1000f;
    }
    @Override
    public float getStrikeoutThickness() {
        return FONT_METRICS[fontIndex].getNumber("StrikeoutWidth").intValue()/1000f;
     }
    @Override
    public float getSuperscriptPosition() {
        return 0.5f;
    }
    @Override
    public float getSubscriptPosition() {
        return 0.0f;
    }
    @Override
    public float getSubscriptSize() {
        return 0.5f;
    }
    @Override 
    public boolean isMonospace() {
        return false;
    }
    @Override
    String getAbbreviation() {
        return ALT_NAMES[fontIndex];
    }
    @Override
    PDFFont getBaseFont() {
        return this;
    }
    @Override
    boolean isSubset() {
        return false;
    }

    @Override
    public boolean isItalic() {
        return ((style&ITALIC) == ITALIC);
    }
    @Override
    public boolean isBold() {
        return ((style&BOLD) == BOLD);
    }
    
    @Override
    public boolean isSerif() {
        // Only the Hei, KakuGo, HyGo and index-7 sans-serif entries count as sans-serif. Every
        // other index reports serif.
        return (fontIndex != MHEI && fontIndex != HEISEIKAKUGO && fontIndex != HYGOTHIC && fontIndex != 7);
    }
    @Override
    public PDFFont versionBold() {
        // Each version method returns this when the requested style is already set. Otherwise it
        // builds a new instance, which reuses the cached metrics without reading the resource
        // again.
        if (isBold())
            return this;
        try {
            return new StandardCJKFont(fontIndex, style|BOLD);
        } catch (Exception e) {
            // The constructor declares Exception, so its checked exceptions are rethrown here
            // without wrapping.
            throw sneakyThrow(e);
        }
    }
    @Override
    public PDFFont versionItalic() {
        if (isItalic())
            return this;
        try {
            return new StandardCJKFont(fontIndex, style|ITALIC);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }
    @Override
    public PDFFont versionNonItalic() {
        if (!isItalic())
            return this;
        try {
            return new StandardCJKFont(fontIndex, style&~ITALIC);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }
    @Override
    public PDFFont versionNonBold() {
        if (!isBold())
            return this;
        try {
            return new StandardCJKFont(fontIndex, style&~BOLD);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }
    @Override
    public PDFFont versionRegular() {
        if (isItalic() || isBold()) {
            try {
                return new StandardCJKFont(fontIndex, style&~(BOLD|ITALIC));
            } catch (Exception e) {
                throw sneakyThrow(e);
            }
        }
        return this;
    }

    @Override
    PdfStream getFontFile() {
        return null;
    }

    private CIDFontEncoding buildCidMap(CMap cmap, int[] RANGE) throws Exception {
        // The array is indexed by CID and sized to the last entry of the range table plus one. It
        // records the code chosen for each CID, with 0 meaning none yet.
        final int[] cidmap = new int[RANGE[RANGE.length-1]+1];
        BitSet bitset = new BitSet();
        // Scan the 1-byte codes, then the 2-byte codes, then the 4-byte ranges,
        // keeping the lowest code that maps to each CID.
        for(int i=1,l=1;i<195104;) {
            // The loop walks three phases. Codes 1 to 255 are tried as 1-byte codes, then 1 to
            // 65535 as 2-byte codes, then the two 4-byte spans 131072 to 173790 and 194560 to
            // 195103.
            int code = toUTF16(i);
            if (cmap.isCompleteCode(code, l)) {
                 int cid = cmap.getCID(code);
                 if (cid != 0) {
                     int cm = cidmap[cid];
                     // Keeps the smallest code for each CID. The first hit is taken when the slot
                     // is 0, and later hits replace it only if their code is lower.
                     if (cm == 0 || code < cm) {
                         cidmap[cid] = code;
                         // A CID is marked in the bit set only when the base CMap gives no CID for
                         // that code.
                         if (cmap.getBaseCMap().getCID(code) == 0)
                             bitset.set(cid);
                     }
                 }
            }
            // The wrap at 256 happens only in the 1-byte phase. In the later phases i continues up
            // to the jumps at 65536 and 173791.
            if (++i == 256 && l == 1) {
                i = 1;
                l = 2;
            } else if (i == 65536) {
                i = 131072;
                l = 4;
            } else if (i == 173791) {
                i = 194560;
            }
        }
        // The bit set of CIDs found this way becomes the UsedCidFont's utf16cids. The code-per-CID
        // array and the range table go to the CidRemapper.
        CIDFontEncoding cidmap2 = new UsedCidFont(cmap, null, bitset);
        cidmap2.setCidMapper(new CidRemapper(this, cidmap2, cmap, cidmap, cidmap2, RANGE));
        return cidmap2;
    }
    private static final int GB1_RANGES[] = new int[] {
        7716, 9896, 22126, 22352, 29063, 30283
    };
    private static final int JAPAN1_RANGES[] = new int[] { 
        8283, 8358, 8719, 9353, 15443, 20316, 23057
    };
    private static final int KOREA1_RANGES[] = new int[] {
        9332, 18154, 18351
    };
    private static final int CNS1_RANGES[] = new int[] {
        14098, 17407, 17600, 18845, 18964, 19087, 19155
    };

    /*
     * Parse the W (widths) array of a font into a 
     * Map equivalent to (Map<Integer,Short>).
     */
    private static SparseArray<Short> parseWidths(PDFArray widths) throws Exception {
        // Two W entry forms are handled. "c [w1 w2 ...]" assigns consecutive CIDs from c, and "c1
        // c2 w" assigns one width to the whole inclusive range. For example, [1 [500 600] 10 12
        // 1000] gives 1→500, 2→600 and 10, 11, 12→1000.
        SparseArray<Short> w = new SparseArray<Short>(256);
        int i=0;
        while(i<widths.size()) {
            int c1 = widths.getNumber(i++).intValue();
            // Looks ahead at the element after the first CID to decide which form follows.
            if (widths.get(i) instanceof PDFArray) {
                PDFArray warray = widths.getArray(i++);
                for(int c2=0;c2<warray.size();c2++)
                    w.put(c1+c2, (short)warray.getNumber(c2).intValue());
            } else {
                int c2 = widths.getNumber(i++).intValue();
                Short width = (short)widths.getNumber(i++).intValue();
                for(int c=c1;c<=c2;c++) {
                    w.put(c,width);
                }
            }
        }
        return w;
    }

    // Attempt to build a font with a given name, or return null if none matches.
    static StandardCJKFont fromName(String name) throws Exception {
        // Checks each index in order, first for an exact abbreviation, then for a name of the form
        // font name plus "-" plus the metrics' Encoding. The prefix match constructs an instance,
        // loading that font's metrics before the full name is compared.
        for(int i=0;i<FONT_NAMES.length;i++) {
            if (ALT_NAMES[i].equals(name))
                return new StandardCJKFont(i, 0);
            if (name.startsWith(FONT_NAMES[i])) {
                StandardCJKFont rv = new StandardCJKFont(i, 0);
                if (name.equals(FONT_NAMES[i]+"-"+FONT_METRICS[rv.fontIndex].getName("Encoding").stringValue()))
                    return rv;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * An encoding that remembers which CIDs were reached only through codes the base CMap does not
     * map.
     */
    private final class UsedCidFont extends CIDFontEncoding {
        final BitSet utf16cids;

        UsedCidFont(CMap cmap, CMap inverse, BitSet bitset) {
            super(cmap, inverse);
            this.utf16cids = bitset;
        }
        @Override
        boolean hasUsedCids() {
            // Reports whether any used CID is among those CIDs. Before Java 5 the same test is
            // done on a clone, so utf16cids is not changed, and the intersection is non-empty when
            // its length is greater than zero.
            if (PDF.javaVersion >= 5) {
                return utf16cids.intersects(getUsedCids());
            } else {
                BitSet bs = (BitSet)utf16cids.clone();
                bs.and(getUsedCids());
                return bs.length() > 0;
            }
        }
    }
}
