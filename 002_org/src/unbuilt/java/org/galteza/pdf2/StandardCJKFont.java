/*
 * Builds a PDF Type0 font object for one of eight built-in CJK fonts, driven by a metrics
 * dictionary that is read from a bundled resource. Each index's dictionary and parsed width table
 * are loaded once into static arrays, then shared by every instance. The constructor copies that
 * dictionary's metrics into a direct descendant CIDFontType2 dictionary and its font descriptor.
 * It then picks a CMap and a CID range table, and builds a two-layer encoding: a Utf16CidEncoding
 * whose mapper is a CidCodeEncoding. The metric getters divide the dictionary's thousandth-unit
 * numbers by 1000.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

import org.galteza.util.SemiSeekableInputStream;
import org.galteza.util.SparseArray;

/**
 * A Standard CID Font, with horizontal metrics.
 */
public final class StandardCJKFont extends PDFFont {

    /**
     * Parallel to shortNames by index. The entry at index 7 has no public constant, and it also
     * names the resource file read under resources/fontmetrics/.
     */
    private static final String[] fontNames = new String[] {"STSong-Light","MSung-Light","MHei-Medium","HeiseiMin-W3","HeiseiKakuGo-W5","HYGoThic-Medium","HYSMyeongJo-Medium", "STSong-Light-SansSerif"};
    private static final String[] shortNames = new String[] {"STSo","MSun","MHei","KaMi","KaGo","HyGo","HySm","STSo"};
    
    /** Font index constants */
    public static final int STSONG=0, MSUNG=1, MHEI=2, HEISEIMIN=3, HEISEIKAKUGO=4, HYGOTHIC=5, HYSMYEONGJO=6;

    /** Choose the regular styled font */
    public static final int REGULAR = 0;
    /** Choose the bold styled font */
    public static final int BOLD = 1;
    /** Choose the italic styled font */
    public static final int ITALIC = 2;

    /**
     * Both caches start as all-null slots and are filled lazily by the constructor. fontDicts also
     * serves as the lock that guards the filling.
     */
    private static final PDFDictionary2[] fontDicts;
    private static final SparseArray<Short>[] widthTables; // Maps each CID to its width
    
    static {
        fontDicts = new PDFDictionary2[fontNames.length];
        widthTables = new SparseArray[fontNames.length];
    }
    
    private final int fontIndex, style, defaultWidth;

    /**
     * Create a new StandardCJKFont.
     * @param font one of {@link #STSONG}, {@link #MSUNG}, {@link #MHEI}, {@link #HEISEIMIN}, {@link #HEISEIKAKUGO},
     * {@link #HYGOTHIC} or {@link #HYSMYEONGJO}
     * @param style {@link #REGULAR}, {@link #BOLD}, {@link #ITALIC} or a combination of bold and italic
     */
    public StandardCJKFont(int font, int style) {
        // Holding the lock while checking and loading a slot means each index is parsed at most
        // once, even with concurrent constructors.
        synchronized(fontDicts) {
            if (font < 0 || font >= fontNames.length) {
                throw new IllegalArgumentException("No such font ("+font+")");
            }
            this.fontIndex = font;
            if (fontDicts[fontIndex] == null) {
                InputStream in = getClass().getResourceAsStream("resources/fontmetrics/"+fontNames[fontIndex]);
                if (in == null) {
                    throw new RuntimeException("Can't initialize "+fontNames[fontIndex]+": no resources/fontmetrics/"+fontNames[fontIndex]);
                }
                try {
                    // The resource holds a single serialized PDF dictionary, so one parse() yields
                    // the whole metrics dictionary.
                    FileBuffer b = new FileBuffer(new SemiSeekableInputStream(in, 80));
                    fontDicts[fontIndex] = (PDFDictionary2)new ObjectParser(b).parse();
                    b.close();
                    // The Widths array is parsed into a CID-to-width map once here, so getCIDWidth
                    // needs no parsing later.
                    widthTables[fontIndex] = parseWidths(fontDicts[fontIndex].getArray("Widths"));
                } catch (IOException e) {
                    throw PDFObject.wrap("Can't initialize "+fontNames[fontIndex],e);
                } finally {
                    try { in.close(); } catch (Exception e) { }
                }
            }
        }

        PDFDictionary2 dict = fontDicts[fontIndex];
        checkValidAccess();

        this.style = style;
        // DW supplies the width that getCIDWidth returns for any CID missing from the width table.
        this.defaultWidth = dict.getNumber("DW").intValue();

        String basefontname = dict.getName("Name").getValue();
        // Style is a bit set: 1 appends ",Bold", 2 appends ",Italic" and 3 appends ",BoldItalic".
        // Any other nonzero value, such as 4, throws.
        if (style == BOLD) {
            basefontname += ",Bold";
        } else if (style == ITALIC) {
            basefontname += ",Italic";
        } else if (style == (BOLD | ITALIC)) {
            basefontname += ",BoldItalic";
        } else if (style != 0) {
            throw new IllegalArgumentException("Invalid style: "+style+" not in range 0-3");
        }
        
        setEntry("Subtype", PDFName.of("Type0"));
        setEntry("BaseFont", PDFName.of(basefontname));

        // The Type0 font carries exactly one descendant, created here and made direct so that it
        // is written inline.
        PDFDictionary2 descendant = new PDFDictionary2("Font");
        this.<PDFArray2>getOrCreateArray("DescendantFonts",1).add(descendant);
        descendant.setDirect();
        descendant.setEntry("Subtype", PDFName.of("CIDFontType2"));
        descendant.setEntry("BaseFont", PDFName.of(basefontname));
        descendant.setEntry("DW", dict.getNumber("DW"));
        descendant.setEntry("W", dict.getArray("Widths"));
        PDFDictionary2 sysinfo = new PDFDictionary2();
        sysinfo.setEntry("Registry", new PDFString("Adobe", TextEncoding.PDF_2));
        sysinfo.setEntry("Ordering", dict.getString("Ordering"));
        sysinfo.setEntry("Supplement", PdfNumber.ofInt(0));
        descendant.setEntry("CIDSystemInfo", sysinfo);

        PDFDictionary2 fontdesc = descendant.getDictionary("FontDescriptor");
        fontdesc.setDirect();
        fontdesc.setEntry("Type", PDFName.of("FontDescriptor"));
        fontdesc.setEntry("FontName", PDFName.of(basefontname));
        fontdesc.setEntry("ItalicAngle", dict.getObject("ItalicAngle"));
        fontdesc.setEntry("Ascent", dict.getNumber("Ascent"));
        fontdesc.setEntry("Descent", dict.getNumber("Descent"));
        fontdesc.setEntry("Flags", dict.getObject("Flags"));
        fontdesc.setEntry("StemV", dict.getObject("StemV"));
        fontdesc.setEntry("CapHeight", dict.getObject("CapHeight"));
        fontdesc.setEntry("XHeight", dict.getObject("XHeight"));
        fontdesc.setEntry("FontBBox", dict.getObject("FontBBox"));
        fontdesc.getDictionary("Style").setEntry("Panose", dict.getObject("Panose"));

        // Encoding names the CMap used for lookups, and Ordering selects which CID range table
        // sizes and bounds the encoding.
        String name = dict.getName("Encoding").getValue();
        CMap cmap = CMap.forName(name);
        if (cmap == null) {
            throw new IllegalArgumentException("Unknown cmap "+name);
        }
        String order = dict.getString("Ordering").toJavaString(TextEncoding.PDF_2);
        int[] cidranges;
        if (order.equals("CNS1")) {
            cidranges = cnsRanges;
        } else if (order.equals("Japan1")) {
            cidranges = japanRanges;
        } else if (order.equals("GB1")) {
            cidranges = gbRanges;
        } else if (order.equals("Korea1")) {
            cidranges = koreaRanges;
        } else {
            throw new IllegalStateException("Unknown order '"+order+"'");
        }
        // The encoding has to be in place before finishSetup runs.
        setEncoding(buildEncoding(cmap, cidranges));
        finishSetup();
    }

    /**
     * Falls back to the dictionary's DW when the parsed W table has no entry for the CID.
     */
    int getCIDWidth(int cid) {
        Short w = widthTables[fontIndex].get(cid);
        return w == null ? defaultWidth : w.intValue();
    }

    /**
     * Every CID gets the same top and bottom: the font-wide ascent or descent, scaled back to 1000
     * units and truncated.
     */
    int getCIDTop(int cid) { return (int)(getAscender()*1000); }
    int getCIDBottom(int cid) { return (int)(getDescender()*1000); }
    int getCIDKerning(int cid, int nextcid) { return 0; }
    
    /**
     * Metrics are stored in thousandths of the em, so a stored value of 880 yields 0.88.
     */
    public float getDefaultLeading() {
        return fontDicts[fontIndex].getNumber("Leading").intValue() / 1000f;
    }

    public float getDescender() {
        return fontDicts[fontIndex].getNumber("Descent").intValue() / 1000f;
    }

    public float getAscender() {
        return fontDicts[fontIndex].getNumber("Ascent").intValue() / 1000f;
    }
    
    public float getXHeight() {
        return fontDicts[fontIndex].getNumber("XHeight").intValue() / 1000f;
    }

    public float getUnderlinePosition() {
        return fontDicts[fontIndex].getNumber("UnderlinePos").intValue() / 1000f;
    }

    public float getUnderlineThickness() {
        return fontDicts[fontIndex].getNumber("UnderlineWidth").intValue() / 1000f;
    }
    
    public float getStrikeoutPosition() {
        return fontDicts[fontIndex].getNumber("StrikeoutPos").intValue() / 1000f;
    }

    public float getStrikeoutThickness() {
        return fontDicts[fontIndex].getNumber("StrikeoutWidth").intValue() / 1000f;
    }
    
    /**
     * These are fixed fractions of the font size and are not read from the metrics dictionary.
     */
    public float getSuperscriptPosition() { 
        return 0.5f; 
    }
    
    public float getSubscriptPosition() { 
        return 0f; 
    }
    
    public float getSubscriptSize() { 
        return 0.5f; 
    }

    public boolean isMonospace() {
        return false;
    }
    
    String getShortName() {
        return shortNames[fontIndex];
    }
    
    PDFFont getBaseFont() {
        return this;
    }
    
    boolean isEmbedded() {
        return false;
    }

    /**
     * Tests the style bits set in the constructor; a style of 3 reports both italic and bold.
     */
    boolean isItalic() {
        return (style & ITALIC) == ITALIC;
    }

    boolean isBold() {
        return (style & BOLD) == BOLD;
    }
    
    boolean isSerif() {
        // These four indices, including 7 (STSong-Light-SansSerif), report sans-serif.
        if (fontIndex == MHEI || fontIndex == HEISEIKAKUGO || fontIndex == HYGOTHIC || fontIndex == 7) {
            return false;
        }
        return true;
    }

    PDFFontFile getFontFile() {
        return null;
    }

    /**
     * Returns this when the bit is already set, and otherwise builds a new instance that shares
     * the cached dictionary and widths.
     */
    public PDFFont versionBold() {
        if (isBold()) {
            return this;
        } else {
            return new StandardCJKFont(fontIndex, style | BOLD);
        }
    }

    public PDFFont versionItalic() {
        if (isItalic()) {
            return this;
        } else {
            return new StandardCJKFont(fontIndex, style | ITALIC);
        }
    }

    public PDFFont versionNonItalic() {
        if (isItalic()) {
            return new StandardCJKFont(fontIndex, style & ~ITALIC);
        } else {
            return this;
        }
    }

    public PDFFont versionNonBold() {
        if (isBold()) {
            return new StandardCJKFont(fontIndex, style & ~BOLD);
        } else {
            return this;
        }
    }

    public PDFFont versionRegular() {
        if (isItalic() || isBold()) {
            return new StandardCJKFont(fontIndex, style & ~(BOLD | ITALIC));
        } else {
            return this;
        }
    }

    /**
     * Walks candidate codes through the CMap to fill a CID-to-lowest-code table. It also records
     * in a BitSet each CID whose chosen code has no CID in the fallback CMap.
     */
    private CIDEncodingMap buildEncoding(CMap cmap, int[] cidranges) {
        // The table is sized by the last range entry, so any CID the CMap returns here must not
        // exceed it, or the store would throw ArrayIndexOutOfBoundsException.
        int[] cids = new int[cidranges[cidranges.length - 1] + 1];
        BitSet utf16cids = new BitSet(); // CIDs that have no mapping in the fallback CMap
        int cd = 1;
        int cdlen = 1;
        // cd runs 1 to 255 with cdlen 1, then 1 to 65535 with cdlen 2, then from 0x20000 with
        // cdlen 4, jumping from 0x2a6df to 0x2f800 and stopping below 195104.
        while (cd < 195104) {
            int code = toUtf16Code(cd);
            if (cmap.isCompleteCode(code, cdlen)) {
                int cid = cmap.getCID(code);
                if (cid != 0) {
                    // Keeps the smallest code per CID. If code 0x41 is stored first and 0x100 maps
                    // to the same CID, 0x41 stays and cid is zeroed, so the losing code cannot
                    // mark the CID below.
                    if (cids[cid] == 0 || code < cids[cid]) {
                        cids[cid] = code;
                    } else {
                        cid = 0;
                    }
                    if (cid != 0 && cmap.getFallback().getCID(code) == 0) {
                        utf16cids.set(cid);
                    }
                }
            }
            // Step through one-byte codes, then the BMP, then skip to the supplementary ideographic ranges
            if (++cd == 256 && cdlen == 1) {
                // cdlen 2 restarts at 1, so two-byte lengths are tried for codes already tried as
                // one-byte.
                cdlen = 2;
                cd = 1;
            } else if (cd == 65536) {
                cdlen = 4;
                cd = 0x00020000;
            } else if (cd == 0x02a6df) {
                cd = 0x02f800;
            }
        }
        // The outer encoding gets the BitSet, and its mapper, built with enc as both enclosing
        // instance and encoding, gets the code table.
        CIDEncodingMap enc = new Utf16CidEncoding(this, cmap, null, utf16cids);
        enc.setMapper(new CidCodeEncoding(this, enc, cmap, cids, enc, cidranges));
        return enc;
    }

    /**
     * Reads the PDF W array format, where each run is either first [w1 w2 ...] or first last w.
     * For example, [10 [500 600] 20 22 1000] maps 10 to 500, 11 to 600, and 20, 21 and 22 to 1000.
     */
    private static SparseArray<Short> parseWidths(PDFArray widths) {
        SparseArray<Short> wmap = new SparseArray<Short>(256);
        for (int i=0;i<widths.size();) {
            int first = widths.getNumber(i++).intValue();
            // The element after first decides the run form: an array gives consecutive widths, and
            // anything else is read as last followed by a single width.
            if (widths.getResolved(i) instanceof PDFArray) {
                PDFArray list = widths.getArray(i++);
                for (int j=0;j<list.size();j++) {
                    wmap.put(first+j, (short)list.getNumber(j).intValue());
                }
            } else {
                int last = widths.getNumber(i++).intValue();
                Short chr = (short)widths.getNumber(i++).intValue();
                for (int code=first;code<=last;code++) {
                    wmap.put(code, chr);
                }
            }
        }
        return wmap;
    }
    
    /**
     * Matches the name either against a short name or against a full name plus "-" plus the
     * dictionary's Encoding name, trying indices in order so the first match wins. It returns null
     * when nothing matches.
     */
    static StandardCJKFont findFont(String name) {
        for (int i=0;i<fontNames.length;i++) {
            if (shortNames[i].equals(name)) {
                return new StandardCJKFont(i, REGULAR);
            }
            // A prefix match constructs the font, which loads its metrics, before the exact check.
            // For example, "STSong-Light-SansSerif-X" also passes this test at index 0, fails the
            // equality there, and the loop goes on.
            if (name.startsWith(fontNames[i])) {
                StandardCJKFont font = new StandardCJKFont(i, REGULAR);
                if (name.equals(fontNames[i] + "-" + fontDicts[font.fontIndex].getName("Encoding").getValue())) {
                    return font;
                }
            }
        }
        return null;
    }
    
    /**
     * Ascending CID bounds per ordering. The last entry sizes the table in buildEncoding, and the
     * whole array is handed to CidCodeEncoding for getCidRanges.
     */
    private static final int[] cnsRanges = new int[] {
            14098, 17407, 17600, 18845, 18964, 19087, 19155
    };
    
    private static final int[] gbRanges = new int[] {
            7716, 9896, 22126, 22352, 29063, 30283
    };
    
    private static final int[] japanRanges = new int[] {
            8283, 8358, 8719, 9353, 15443, 20316, 23057
    };
    
    private static final int[] koreaRanges = new int[] {
            9332, 18154, 18351
    };
}
