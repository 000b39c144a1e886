package org.galteza.pdf2;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import org.galteza.util.SparseArray;

/**
 * A specialized PDFFont implementation representing one of the 14 standard
 * fonts.
 * <p>
 * This class provides access to metrics of the standard fonts through the methods
 * {@link #getCIDWidth(int)}, {@link #getCIDTop(int)}, {@link #getCIDBottom(int)},
 * {@link #getCIDMetrics(int)} and {@link #getCIDKerning(int,int)}.
 */
public final class StandardFont extends PDFFont {
    
    /**
     * Position in this array is the type constant, so the order must match the constants below and
     * FONT_ABBREVIATIONS. Every per-font metrics table is indexed the same way.
     */
    private static final String[] FONT_NAMES = {
        "Times-Roman",
        "Times-Bold",
        "Times-Italic",
        "Times-BoldItalic",
        "Helvetica",
        "Helvetica-Bold",
        "Helvetica-Oblique",
        "Helvetica-BoldOblique",
        "Courier",
        "Courier-Bold",
        "Courier-Oblique",
        "Courier-BoldOblique",
        "Symbol",
        "ZapfDingbats",
    };
    
    /**
     * Parallel to FONT_NAMES; fromName accepts either form.
     */
    private static final String[] FONT_ABBREVIATIONS = {
        "TiRo", "TiBo", "TiIt", "TiBI",
        "Helv", "HeBo", "HeOb", "HeBO",
        "Cour", "CoBo", "CoOb", "CoBO",
        "Symb", "ZaDb"
    };
    /** A constant, representing the built-in "Times-Roman" font */
    public final static int TIMES             = 0;   
    /** A constant, representing the built-in "Times-Bold" font */
    public final static int TIMESBOLD         = 1;
    /** A constant, representing the built-in "Times-Italic" font */
    public final static int TIMESITALIC       = 2;
    /** A constant, representing the built-in "Times-BoldItalic" font */
    public final static int TIMESBOLDITALIC   = 3;
    /** A constant, representing the built-in "Helvetica" font */
    public final static int HELVETICA         = 4;
    /** A constant, representing the built-in "Helvetica Bold" font */
    public final static int HELVETICABOLD     = 5;
    /** A constant, representing the built-in "Helvetica Oblique" font */
    public final static int HELVETICAOBLIQUE  = 6;
    /** A constant, representing the built-in "Helvetica Bold Oblique" font */
    public final static int HELVETICABOLDOBLIQUE = 7;
    /** A constant, representing the built-in "Courier" font */
    public final static int COURIER           = 8;
    /** A constant, representing the built-in "Courier Bold" font */
    public final static int COURIERBOLD       = 9;
    /** A constant, representing the built-in "Courier Oblique" font */
    public final static int COURIEROBLIQUE    = 10;
    /** A constant, representing the built-in "Courier Bold Oblique" font */
    public final static int COURIERBOLDOBLIQUE = 11;
    /** A constant, representing the built-in "Symbol" font */
    public final static int SYMBOL            = 12;
    /** A constant, representing the built-in "Zapf Dingbats" font */
    public final static int ZAPFDINGBATS      = 13;
    
    /**
     * Font index 0 to 13. For 0 to 11, bit 0 means bold, bit 1 means italic or oblique, and bits 2
     * and 3 give the family (0 Times, 4 Helvetica, 8 Courier). The isBold, isItalic and version
     * methods rely on this layout.
     */
    private final int type;
    private static final short[][] cidWidths  = new short[14][];
    private static final short[][] cidTops    = new short[14][];
    private static final short[][] cidBottoms = new short[14][];
    private static final short[][] cidXs      = new short[14][];
    private static final short[][] cidKerningUnused     = new short[14][];
    private static final int[] kerningPairs;
    private static final byte[] kerningValues;
    /**
     * Values are in 1/1000 text-space units, one per type. For example, Helvetica has a cap height
     * of 718.
     */
    private static int[] capHeights = {662,676,653,669, 718,718,718,718, 562,562,562,562, 700,700};
    private static int[] xHeights = {450,461,441,462, 523,523,523,523, 426,426,426,426, 350,350};
    private static int[] ascents =  {683,683,683,683, 718,718,718,718, 629,629,629,629, 700,700}; 
    private static int[] descents = {-217,-217,-217,-217, -207,-207,-207,-207, -157,-157,-157,-157, -200,-200}; 
    /**
     * Four values per type (llx, lly, urx, ury), read at type*4. For example, Helvetica (4) uses
     * entries 16 to 19: -166, -225, 1000, 931.
     */
    private static int[] fontBBoxes = {-168,-218,1000,898, -168,-218,1000,935, -169,-217,1010,883, -200,-218,996,921, -166,-225,1000,931, -170,-228,1003,962, -170,-225,1116,931, -174,-228,1114,962, -23,-250,715,805, -113,-250,749,801, -27,-250,849,805, -57,-250,869,801, -180,-293,1090,1010, -1,-143,981,820}; 
    private static int[] stemVs = {84, 139, 76, 121, 88, 140, 88, 140, 51, 106, 51, 106, 85, 90}; 
    
    static {
        // Each code listed here is set in encodedGlyphs below.
        int[] codes = {151,152,153,163,165,167,169,172,173,176,178,179,181,183,185,186,187,190,191,193,195,196,197,198,199,200,204,207,208,210,215,216,217,218,223,224,225,227,228,229,231,235,236,237,241,242,245,246,250,256,257,258,260,261,263,265,267,268,270,273,275, 276,280,283,285,286,293,296,297,298, 302,303,307,308, 313};
        InputStream in = PDF.class.getResourceAsStream("resources/StandardFontMetrics.dat");
        try {
            ObjectInputStream ois = new ObjectInputStream(in);
            try {
                // The read order for each font must match the resource stream: widths, tops, xs,
                // bottoms, then the kerning array. Xs come before bottoms.
                for (int i=0;i<14;i++) {
                    cidWidths[i] = (short[])ois.readObject();
                    cidTops[i] = (short[])ois.readObject();
                    cidXs[i] = (short[])ois.readObject();
                    cidBottoms[i] = (short[])ois.readObject();
                    cidKerningUnused[i] = (short[])ois.readObject();
                }
            } catch (Exception e) {
                throw e;
            }
            // The kerning tables are shared by all fonts and follow the 14 per-font groups.
            kerningPairs  = (int[])ois.readObject();
            kerningValues = (byte[])ois.readObject();
        } catch (Exception e) {
            // Any read or cast failure makes the class fail to initialise. No font is usable
            // without these tables.
            throw PDFObject.wrapExceptionWithMessage("Can't load font metrics", e);
        } finally {
            try { in.close(); } catch (Exception e2) {}
        }
        encodedGlyphs = new BitSet();
        try {
            for (int i=0;i<codes.length;i++)
                StandardFont.encodedGlyphs.set(codes[i]);
        } catch (Exception e) {
            throw e;
        }
        // These per-type caches start empty and are filled lazily by buildEncoding.
        glyphCodes = new int[14][];
        nameToCodeMaps = new Map[14];
        cmaps = new CMap[14];
        unicodeToCodeMaps = new SparseArray[14];
    }
    
    /**
     * Create a StandardFont with a given type.
     * @param type a constant representing the type of font to create.
     * If the type is ORed with 0xF000, the font will use "WinAnsiEncoding".
     */
    public StandardFont(int type) {
        boolean winAnsiEnc = false;
        // The flag counts only if all four bits of 0xF000 are set. Any other high bits stay in
        // type, and a type outside 0 to 13 throws ArrayIndexOutOfBoundsException when FONT_NAMES
        // is read.
        if ((type & 0xF000)==0xF000) {
            winAnsiEnc = true;
            type -= 0xF000;
        }
        this.type = type;
        put("BaseFont", new PDFName(FONT_NAMES[this.type]));
        put("Subtype", new PDFName("Type1"));
        
        String encoding = null;
        String[] glyphNames, codeNames;
        Map<String,String> codeUnicodes;
        // Symbol and ZapfDingbats have their own encodings and always ignore the WinAnsi flag.
        if (this.type == ZAPFDINGBATS) {
            codeNames = FontEncoding.ZAPF_NAMES;
            glyphNames = FontEncoding.ZAPF_GLYPHS;
            codeUnicodes = FontEncoding.ZAPF_GLYPH_UNICODE;
            winAnsiEnc = false;
        } else if (this.type == SYMBOL) {
            codeNames = FontEncoding.SYMBOL_NAMES;
            glyphNames = FontEncoding.SYMBOL_GLYPHS;
            codeUnicodes = FontEncoding.GLYPH_UNICODE;
            winAnsiEnc = false;
        } else if (winAnsiEnc) {
            codeNames = FontEncoding.WIN_ANSI_NAMES;
            glyphNames = FontEncoding.LATIN_GLYPHS;
            codeUnicodes = FontEncoding.GLYPH_UNICODE;
            encoding = "WinAnsiEncoding";
        } else {
            codeNames = FontEncoding.STANDARD_NAMES;
            glyphNames = FontEncoding.LATIN_GLYPHS;
            codeUnicodes = FontEncoding.GLYPH_UNICODE;
        }
        // This must run before the cache reads below, because it fills the cached entries for this
        // type on first use.
        buildEncoding(this.type, codeNames, glyphNames, codeUnicodes);
        int[] codeGlyphs = glyphCodes[this.type];
        // This local is the glyph-name-to-code map and hides the static int[][] field of the same
        // name.
        Map glyphCodes = nameToCodeMaps[this.type];
        CMap cmap = cmaps[this.type];
        SparseArray<Integer> unicodeToCodeMap = unicodeToCodeMaps[this.type];        
        if (winAnsiEnc) {
            // Convert to WinAnsiEncoding. Most glyphs get the same code but a few (like 'bullet') don't
            codeGlyphs = new int[256];
            for (int i=0;i<codeGlyphs.length;i++) {
                String name = codeNames[i];
                // Each non-null WinAnsi code name must appear among the glyph names. Otherwise the
                // lookup returns null and unboxing it throws.
                codeGlyphs[i] = (name==null) ? 0 : (Integer)glyphCodes.get(name);
            }
        }
        setEncoding(SimpleFontEncoding.fromCidMap(codeGlyphs, unicodeToCodeMap, glyphNames, encoding));
        buildFontDescriptor();
    }
    
    /**
     * Builds a FontDescriptor from the static tables. The flag bits are FixedPitch 1, Serif 2,
     * Symbolic 4, Nonsymbolic 32 and Italic 64. For example, Courier-BoldOblique (11) gives
     * 32|1|64 = 97, Times-Italic (2) gives 98, Symbol gives 6 and ZapfDingbats gives 4.
     */
    private void buildFontDescriptor() {
        TypedDictionary desc = new TypedDictionary("FontDescriptor");
        desc.makeReferenceable();
        desc.put("FontName", new PDFName(FONT_NAMES[type]));
        int flags = 0;
        if (type < 12)
            flags |= 32; // Nonsymbolic
        if (type >= 8 && type < 12)
            flags |= 1; // FixedPitch
        if (type < 4 || type == SYMBOL) 
            flags |= 2; // Serif
        if (type >= 12)
            flags |= 4; // Symbolic
        if (type < 12 && (type&2)==2)
            flags |= 64; // Italic
        desc.put("Flags", PDFNumber.valueOf(flags));

        PDFArray bbox = new PDFArray(4);
        bbox.add(PDFNumber.valueOf(fontBBoxes[type*4+0]));
        bbox.add(PDFNumber.valueOf(fontBBoxes[type*4+1]));
        bbox.add(PDFNumber.valueOf(fontBBoxes[type*4+2]));
        bbox.add(PDFNumber.valueOf(fontBBoxes[type*4+3]));
        desc.put("FontBBox", bbox);

        // Times-BoldItalic is the only non-integer angle. Times-Italic is -15, the other oblique
        // faces are -12, and upright faces are 0.
        if (type==TIMESBOLDITALIC)
            desc.put("ItalicAngle", PDFNumber.valueOf(-15.5f));
        else
            desc.put("ItalicAngle", PDFNumber.valueOf((type<12 && (type&2)==2) ? (type==TIMESITALIC ? -15 : -12) : 0)); // "Times-Italic", "Times-BoldItalic", "Helvetica-Oblique", "Helvetica-BoldOblique", "Courier-Oblique", "Courier-BoldOblique"
        desc.put("Ascent", PDFNumber.valueOf(ascents[type]));
        desc.put("Descent", PDFNumber.valueOf(descents[type]));
        desc.put("CapHeight", PDFNumber.valueOf(capHeights[type]));
        desc.put("XHeight", PDFNumber.valueOf(xHeights[type]));
        desc.put("StemV", PDFNumber.valueOf(stemVs[type]));
        put("FontDescriptor", desc);        
    }
    
    /**
     * Return the font type, one of the constants like
     * {@link #TIMESBOLD}, {@link #HELVETICA} etc.
     */
    public int getType() {
        return type;
    }
    
    @Override
    public String getBaseName() {
        return FONT_NAMES[type];
    }
    
    String getAbbreviation() {
        return FONT_ABBREVIATIONS[type];
    }

    @Override
    String getShortName() {
        return getAbbreviation();
    }

    @Override
    TextEncoding getTextEncoding() {
        return type==ZAPFDINGBATS ? TextEncoding.ZAP : null;
    }
    
    @Override
    int getCIDWidth(int code) {
        return cidWidths[type][code];
    }
    
    @Override
    int getCIDTop(int code) {
        return cidTops[type][code];
    }
    
    @Override
    int getCIDBottom(int code) {
        return cidBottoms[type][code];
    }
    
    int[] getCIDMetrics(int code) {
        // Order is top, x, bottom, then the fourth table. Callers index the result by this order.
        return new int[] { cidTops[type][code], cidXs[type][code], cidBottoms[type][code], cidKerningUnused[type][code] };
    }
    
    @Override
    int getCIDKerning(int cid1, int cid2) {
        // Kerning data covers only the Times and Helvetica fonts
        if (type >= 8 || (cid1|cid2) > 65535)
            return 0;
        // The key packs cid1 into the high 16 bits, so kerningPairs must be sorted in signed int
        // order for binarySearch. Each pair has 8 value bytes, one per type 0 to 7.
        int ix = Arrays.binarySearch(kerningPairs, (cid1<<16)+cid2);
        if (ix >= 0) { 
            byte b = kerningValues[ix*8 + type];
            // Values are stored offset by 64, and 127 is reserved for 92. For example, a stored 40
            // gives -24.
            return (b==127) ? 92 : b-64;        
        } else
            return 0;
    }
    
    @Override
    PDFStream getFontFileStream() {
        return null;
    }

    @Override
    PDFFont getUnderlyingFont() {
        return this;
    }

    @Override
    boolean isCIDKeyed() {
        return false;
    }

    @Override
    boolean isVertical() {
        return false;
    }

    @Override
    boolean isEmbeddedProgram() {
        return false;
    }
    
    /**
     * For the standard fonts this returns an appropriate value.
     */
    @Override
    public float getDefaultLeading() {
        return 1.2f;
    }
    
    @Override
    public float getStrikeoutThickness() {
        return 0.05f;
    }
    
    @Override
    public float getStrikeoutPosition() {
        return 0.26f;
    }
    
    @Override
    public float getSubscriptSize() {
        return 0.7f;
    }
    
    @Override
    public float getSuperscriptPosition() {
        return 0.7f;
    }
    
    @Override
    public float getSubscriptPosition() {
        return -0.22f;
    }
    
    @Override
    public float getUnderlineThickness() {
        return 0.05f;
    }
    
    @Override
    public float getUnderlinePosition() {
        return -0.1f;
    }
    
    @Override
    public float getAscender() {
        return ascents[type]/1000f;
    }
    
    @Override
    public float getDescender() {
        return descents[type]/1000f;
    }
    
    public float getXHeight() {
        return xHeights[type]/1000f;
    }
    
    /**
     * {@inheritDoc}
     * This will always return false for StandardFont
     */
    boolean isEmbedded() {
        return false;
    }
    
    /** {@inheritDoc} */
    public boolean isItalic() {
        return type<12 && (type&2)==2;
    }
    
    /** {@inheritDoc} */
    public boolean isBold() {
        return type<12 && (type&1)==1;
    }
    
    /** {@inheritDoc} */
    public boolean isSerif() {
        // This counts Courier, Symbol and ZapfDingbats as serif, unlike the descriptor's Serif
        // flag, which sets it only for Times and Symbol.
        return type < 4 || type > 7;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isMonospace() {
        return type==COURIER || type==COURIERBOLD || type==COURIEROBLIQUE || type==COURIERBOLDOBLIQUE;
    }
    
    @Override
    public PDFFont versionItalic() {
        // Symbol and ZapfDingbats have no style variants, so they come back unchanged. When the
        // type already has the style, this same instance is returned.
        int trialtype = (type<12) ? type|0x02 : type;
        return (trialtype == type) ? this : new StandardFont(trialtype);
    }
    
    @Override
    public PDFFont versionBold() {
        int trialtype = (type<12) ? type|0x01 : type;
        return (trialtype == type) ? this : new StandardFont(trialtype);
    }
    
    @Override
    public PDFFont versionNonItalic() {
        int trialtype = (type<12) ? type&~0x02 : type;
        return (trialtype == type) ? this : new StandardFont(trialtype);
    }
    
    @Override
    public PDFFont versionNonBold() {
        int trialtype = (type<12) ? type&~0x01 : type;
        return (trialtype == type) ? this : new StandardFont(trialtype);
    }
    
    @Override
    public PDFFont versionRegular() {
        // Keeps only the family bits. For example, Helvetica-BoldOblique (7) gives Helvetica (4).
        int trialtype = (type<12) ? (type & 0x0C) : type;
        return (trialtype == type) ? this : new StandardFont(trialtype);
    }
    
    PDFFont copy() {
        // A copy is always built without the WinAnsi flag. Latin fonts are then given the STANDARD
        // encoding.
        StandardFont f = new StandardFont(type);
        if (type != SYMBOL && type != ZAPFDINGBATS)
            f.setEncoding(SimpleFontEncoding.STANDARD);
        return f;
    }
    
    boolean isStandard() {
        return true;
    }
    
    /**
     * Check to see if a font name matches any of the standard fonts. Besides the
     * standard names and their abbreviations, the Arial, Times New Roman and Courier New
     * families are recognised, optionally followed by a ",Bold", ",Italic", ",Oblique",
     * ",BoldItalic" or ",BoldOblique" suffix (or the same with "-").
     *
     * @param name the fontname to check, of the form like "Helvetica" or "Times-BoldItalic"
     * @return a member of StandardFont matching the font being requested by "name", or null
     * if there is no match.
     */
    static StandardFont fromName(final String name) {
        if (name == null) {
            return null;
        }
        // Exact names and abbreviations are tried first, so "Times-Bold" never reaches the suffix
        // parsing.
        for (int i=0;i<FONT_NAMES.length;i++) {
            if (FONT_NAMES[i].equals(name))
                return new StandardFont(i);
            if (FONT_ABBREVIATIONS[i].equals(name))
                return new StandardFont(i);
        }
        
        // Handle "Arial,Bold" style names
        int style = 0;
        String fam;
        // The style value is added to the family base: 1 bold, 2 italic or oblique, 3 both. Each
        // substring length equals its suffix length. For example, "Arial,BoldItalic" gives the
        // family "Arial", style 3 and HELVETICA+3 = Helvetica-BoldOblique.
        if (name.endsWith(",Bold") || name.endsWith("-Bold")) {
            style = 1;
            fam = name.substring(0, name.length()-5);
        } else if (name.endsWith(",Italic") || name.endsWith("-Italic")) {
            style = 2;
            fam = name.substring(0, name.length()-7);
        } else if (name.endsWith(",Oblique") || name.endsWith("-Oblique")) {
            style = 2;
            fam = name.substring(0, name.length()-8);
        } else if (name.endsWith(",BoldItalic") || name.endsWith("-BoldItalic")) {
            style = 3;
            fam = name.substring(0, name.length()-11);
        } else if (name.endsWith(",BoldOblique") || name.endsWith("-BoldOblique")) {
            style = 3;
            fam = name.substring(0, name.length()-12);
        } else {
            fam = name;
        }
        
        // Now match families
        if (fam.equals("Arial") || fam.equals("Helvetica") || fam.equals("ArialMT")) {
            return new StandardFont(HELVETICA+style);
        } else if (fam.equals("Times-Roman") || fam.equals("TimesNewRoman") || fam.equals("TimesNewRomanPS") || fam.equals("TimesNewRomanPSMT")) {
            return new StandardFont(TIMES+style);
        } else if (fam.equals("Courier") || fam.equals("CourierNew") || fam.equals("CourierNewPSMT")) {
            return new StandardFont(COURIER+style);
        }
        
        return null;
    }
    
    private static int[][] glyphCodes;
    private static Map<String,Integer>[] nameToCodeMaps;
    private static CMap[] cmaps;
    private static SparseArray<Integer>[] unicodeToCodeMaps;
    private static final BitSet encodedGlyphs;
    /**
     * Builds the caches for a type once. A later call returns immediately, whatever arrays it
     * passes. The method is synchronized so concurrent constructors don't build the same type
     * twice.
     */
    private static synchronized void buildEncoding(int type, String[] codeNames, String[] glyphNames, Map<String,String> codeUnicodes) {
        if (glyphCodes[type] != null)
            return;
        glyphCodes[type] = new int[256];
        nameToCodeMaps[type] = new HashMap<String,Integer>();
        cmaps[type] = new CMap();
        unicodeToCodeMaps[type] = new SparseArray<Integer>();
        // The index in glyphNames is the glyph code. Unicode strings longer than one char go only
        // into the CMap, not the reverse map.
        for (int i=0;i<glyphNames.length;i++) {
            String glyphName = glyphNames[i];
            if (glyphName != null) {
                nameToCodeMaps[type].put(glyphName, i);
                String unicode = codeUnicodes.get(glyphName);
                if (unicode != null) {
                    cmaps[type].setUnicode(i, unicode);
                    if (unicode.length() == 1) {
                        char c = unicode.charAt(0);
                        // The lowest code claiming a character keeps it. U+00A0 is aliased to
                        // whichever code takes the space.
                        if (unicodeToCodeMaps[type].get(c)==null) {  // first use always wins
                            unicodeToCodeMaps[type].put(c, i);
                            if (c==' ') { // Treat 160 as an alias for space
                                unicodeToCodeMaps[type].put(160L, i);
                            }
                        }
                    }
                }
                // codeNames must hold at least 256 entries. Codes with no matching glyph stay 0.
                for (int j=0;j<256;j++)
                    if (glyphName.equals(codeNames[j]))
                        glyphCodes[type][j] = i;
            }
        }
        // These aliases copy entries the loop above has already filled, so they must come after
        // it.
        if (type==SYMBOL) {
            // Fix missing Unicodes
            unicodeToCodeMaps[SYMBOL].put(0x394L, unicodeToCodeMaps[SYMBOL].get(0x2206L));  // "Delta" = "Increment"
            unicodeToCodeMaps[SYMBOL].put(0x3A9L, unicodeToCodeMaps[SYMBOL].get(0x2126L));  // "Omega" = "Ohm sign"
            unicodeToCodeMaps[SYMBOL].put(0x3BCL, unicodeToCodeMaps[SYMBOL].get(0xB5L));    // "mu" = "micro sign"
            // Ceilings and floors map to the square bracket corner pieces
            unicodeToCodeMaps[SYMBOL].put(0x2308L, unicodeToCodeMaps[SYMBOL].get(0x23A1L)); // "left ceiling" = "left square bracket upper corner"
            unicodeToCodeMaps[SYMBOL].put(0x2309L, unicodeToCodeMaps[SYMBOL].get(0x23A4L)); // "right ceiling" = "right square bracket upper corner"
            unicodeToCodeMaps[SYMBOL].put(0x230AL, unicodeToCodeMaps[SYMBOL].get(0x23A3L)); // "left floor" = "left square bracket lower corner"
            unicodeToCodeMaps[SYMBOL].put(0x230BL, unicodeToCodeMaps[SYMBOL].get(0x23A6L)); // "right floor" = "right square bracket lower corner"
        }
    }
}
