/*
 * Reads a font dictionary already present in a PDF and lazily works out its encoding, glyph widths
 * and embedded font program. The first getEncoding call, when the superclass has no encoding yet,
 * runs loadType0 or loadSimpleFont according to Subtype. Each loader fills the width fields (and
 * for Type0 possibly cidToGid) and ends with setEncoding, so width lookups depend on that load
 * having happened. The font program getters parse the FontFile streams of the font descriptor once
 * and cache the result in f, cf or t1. The metric getters read the descriptor where it has a value
 * and otherwise return fixed numbers.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.galteza.util.SparseArray;

/**
 * A font loaded from an existing font dictionary in a PDF document.
 */
final class LoadedFont extends PDFFont {

    /**
     * Keyed by CID for Type0 fonts and by glyph for simple fonts. It stays null until getEncoding
     * has run a loader.
     */
    private SparseArray glyphWidths; // Glyph to width
    /**
     * Set only by loadSimpleFont. Null for Type0 fonts, which makes getEncodedWidth take the glyph
     * path instead.
     */
    private int[] codeWidths; // Widths indexed by code
    private int[] cidToGid; // CID to GID map, if applicable
    private int defaultWidth; // Width for glyphs not in glyphWidths
    /**
     * When set, getDisplayName returns it ahead of the Name and BaseFont entries.
     */
    private String nameOverride;

    // One of these might be set ..
    private OpenTypeFont f; // If OpenType or TrueType
    private CFFFont cf; // If CFF
    private Type1FontFile t1; // If Type1 PostScript

    /**
     * A LoadedFont or null is returned unchanged. Any other font first gets onAttach with its
     * document's xref (null when it has no document). Every entry is then copied, references kept
     * as references via getObjectOrRef, into a new LoadedFont, so the two share entry values.
     */
    static LoadedFont fromFont(PDFFont f) {
        if (f instanceof LoadedFont || f==null) return (LoadedFont)f;
        f.onAttach(f.getDocument()==null ? null : f.getDocument().getXref());
        LoadedFont e2 = new LoadedFont();
        PDFDictionary.EntryCursor i=f.cursor();
        while (i.next()) {
            e2.put(i.getKey(), i.getObjectOrRef());
        }
        return e2;
    }
    
    /**
     * Used by fromFont, which fills the entries itself.
     */
    private LoadedFont() {}

    LoadedFont(PDFDictionary dict) {
        super(dict);
    }

    boolean supportsSubsetting() { return true; }
    
    /**
     * The loader runs only while the superclass encoding is null. It stores its result through
     * setEncoding, so the second super.getEncoding returns it, and later calls skip loading.
     */
    FontEncoding getEncoding() {
        FontEncoding fe=super.getEncoding();
        if (fe==null) {
            if (getName("Subtype").equals("Type0")) {
                loadType0();
            }
            else {
                loadSimpleFont();
            }
            fe=super.getEncoding();
        }
        return fe;
    }

    private void loadType0() {
        // Only descendant font 0 is read. A name for Encoding loads the predefined CMap of that
        // name; otherwise Encoding must be a stream holding an embedded CMap, and a parse failure
        // is rethrown wrapped.
        PDFDictionary df = getArray("DescendantFonts").getDictionary(0);
        PDFDictionary fd = df.getDictionary("FontDescriptor");
        CMap encodingCMap;
        if (get("Encoding") instanceof PDFName) {
            encodingCMap = CMap.loadCMap(getName("Encoding").getName());
        }
        else {
            encodingCMap = new CMap();
            try {
                encodingCMap.parse(getStream("Encoding").getDecodedStream());
            }
            catch (IOException e) { throw PDFObject.wrapExceptionWithMessage("Can't parse embedded CMap",e); }
        }
        // The map is read only when it is a stream; a name value leaves cidToGid null. Each CID
        // takes two big-endian bytes, so bytes 0x01 0x02 at positions 2i and 2i+1 give GID 258 for
        // CID i. An odd trailing byte is dropped by the length/2.
        if (df.containsKey("CIDToGIDMap") && df.get("CIDToGIDMap") instanceof PDFStream) {
            try {
                InputStream in = df.getStream("CIDToGIDMap").getDecodedStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try {
                    PDFObject.copyStream(in,bo);
                }
                finally { in.close(); }
                byte[] arr = bo.toByteArray();
                cidToGid = new int[arr.length/2];
                for (int i=0;i<cidToGid.length;i++) {
                    int c = ((arr[i*2]&255)<<8)+(arr[i*2+1]&255);
                    cidToGid[i]=c;
                }
            }
            catch (IOException e) { throw PDFObject.wrapException(e); }
        }
        CMap toUnicode=null, cidUnicode=null;
        // An unreadable ToUnicode is dropped without a report, which sends the code below to the
        // CIDSystemInfo fallback.
        if (containsKey("ToUnicode")) {
            toUnicode = new CMap();
            try {
                toUnicode.parse(getStream("ToUnicode").getDecodedStream());
            }
            catch (IOException e) { toUnicode=null; }
        }
        // Registry "Adobe" with Ordering "Japan1" loads "Adobe-Japan1-UCS2". An Identity ordering
        // loads nothing, so cidUnicode stays null.
        if (toUnicode==null) {
            PDFDictionary sd = df.getDictionary("CIDSystemInfo");
            String registry = sd.getString("Registry").decode(TextEncoding.PDF_2);
            String ordering = sd.getString("Ordering").decode(TextEncoding.PDF_2);
            int supplement = sd.containsKey("Supplement") ? sd.getNumber("Supplement").intValue() : 0;
            if(!ordering.equals("Identity")) {
                cidUnicode = CMap.loadCMap(registry+"-"+ordering+"-UCS2"); 
            }
        }
        // A missing W gives an empty table, so every CID falls back to DW, or 1000 when DW is
        // absent.
        glyphWidths=parseWidthArray(df.getArray("W"));
        defaultWidth = df.containsKey("DW") ? df.getNumber("DW").intValue() : 1000;
        // ToUnicode is keyed by code, the shipped "-UCS2" map by CID
        setEncoding(new CMapFontEncoding(encodingCMap,cidUnicode,toUnicode));
    }

    /**
     * Handles both W forms. "c [w1 w2 ...]" gives consecutive codes from c, and "first last w"
     * gives w to the whole inclusive range. For example [1 [500 600] 10 12 300] stores 1→500,
     * 2→600 and 10, 11, 12→300. A null array yields an empty table.
     */
    static SparseArray parseWidthArray(PDFArray w) {
        SparseArray sw=new SparseArray(256); int j=0; Integer v;
        while (w!=null && j<w.size()) {
            int i=w.getNumber(j++).intValue();
            if (w.get(j) instanceof PDFArray) {
                PDFArray  x = w.getArray(j++);
                for (int k=0;k<x.size();k++) {
                    sw.put(i+k, new Integer(x.getNumber(k).intValue()));
                }
            }
            else {
                int l=w.getNumber(j++).intValue();
                v=new Integer(w.getNumber(j++).intValue());
                while (i<=l) {
                    sw.put(i++, v);
                }
            }
        }
        return sw;
    }
    
    void setNameOverride(String nameOverride) {
        this.nameOverride = nameOverride;
    }

   private void loadSimpleFont() {
        
        String subt=null;
        if (containsKey("Subtype")) {
            subt = getName("Subtype").getName();
        }
        String bf=null;
        if (containsKey("BaseFont")) {
            bf = getName("BaseFont").getName();
        }
        String[] baseEncoding=null; String baseName=null;
        PDFDictionary fd = getDictionary("FontDescriptor");
        PDFArray differences=null;
        // A name gives the base encoding directly. A dictionary may give a BaseEncoding plus a
        // Differences array; either can be absent.
        if (get("Encoding") instanceof PDFName) {
            baseName = getName("Encoding").getName();
        }
        else if (get("Encoding") instanceof PDFDictionary) {
            PDFDictionary encoding = getDictionary("Encoding");
            if (encoding.containsKey("BaseEncoding")) {
                baseName = encoding.getName("BaseEncoding").getName();
            }
            differences = encoding.getArray("Differences");
        }
        CMap toUnicode=null;
        if (containsKey("ToUnicode")) {
            toUnicode = new CMap();
            try {
                toUnicode.parse(getStream("ToUnicode").getDecodedStream());
            }
            catch (IOException e) {
                // A bad ToUnicode is reported through PDF.handleError and then ignored, so codes
                // fall back to glyph-name mapping.
                PDF.handleError("","Possibly corrupt ToUnicode for \""+bf+"\": ",e);
                toUnicode=null;
            }
        }
        FontEncoding fe; Map gl;
        // With an embedded TrueType or OpenType program, the glyph names come from the program's
        // own data. The descriptor must then hold Flags, whose tests at positions 6 and 3 are
        // passed along.
        if (getOpenTypeFont()!=null) {
            boolean nonsymbolic = PDFObject.testBit(fd.getNumber("Flags").intValue(), 6);
            boolean symbolic = PDFObject.testBit(fd.getNumber("Flags").intValue(), 3);
            fe = SimpleFontEncoding.fromGlyphNames(f.getFontData().getEncodingGlyphNames(baseName, nonsymbolic, symbolic, differences), toUnicode, f.getFontData().getGlyphList());
        }
        else {
            // The starting table comes from the first match in this chain: embedded Type1 program,
            // embedded CFF program, ZapfDingbats, Symbol, TrueType subtype, Type3 (all names
            // null), otherwise Standard. A named base encoding below then overrides it, and
            // Differences are applied last.
            String[] glyphSubset=null;
            gl = FontEncoding.GLYPH_UNICODE;
            if (getType1Font()!=null) {
                baseEncoding = t1.getEncoding();
                glyphSubset = t1.getGlyphNames();
            }
            else if (getCFFFont()!=null) {
                baseEncoding = cf.getEncodingGlyphs();
                glyphSubset = cf.getGlyphNames();
            }
            else if ("ZapfDingbats".equals(bf)) {
                baseEncoding = FontEncoding.ZAPF_NAMES;
                gl = FontEncoding.ZAPF_GLYPH_UNICODE;
            }
            else if ("Symbol".equals(bf)) {
                baseEncoding = FontEncoding.SYMBOL_NAMES;
            }
            else if ("TrueType".equals(subt)) {
                baseEncoding = FontEncoding.WIN_ANSI_NAMES;
            }
            else if ("Type3".equals(subt)) {
                baseEncoding = new String[256];
            }
            else {
                baseEncoding = FontEncoding.STANDARD_NAMES;
            }
            if ("WinAnsiEncoding".equals(baseName)) {
                baseEncoding = FontEncoding.WIN_ANSI_NAMES;
            }
            else if ("MacRomanEncoding".equals(baseName)) {
                baseEncoding = FontEncoding.MAC_ROMAN_NAMES;
            }
            else if ("MacExpertEncoding".equals(baseName)) {
                baseEncoding = FontEncoding.MAC_EXPERT_NAMES;
            }
            baseEncoding = SimpleFontEncoding.applyDifferences(baseEncoding,differences);
            // With 40 named codes of which 3 are known to gl, 3/40 = 0.075 is below 0.1, so gl is
            // rebuilt. The new map keeps only the known names plus names such as "C65", read as
            // decimal and turned into the character 'A'. With no named codes, 0/0 is NaN and the
            // comparison is false, so gl stays as it is.
            if (toUnicode==null) {
                // If we're not using a toUnicode CMap, see if the glyph names look like
                // this needs a custom mapping
                int good=0,total=0;
                for (int i=0;i<256;i++) {
                    if (baseEncoding[i]!=null) {
                        total++;
                        if (gl.get(baseEncoding[i])!=null) {
                            good++;
                        }
                    }
                }
                if (((float)good)/total<0.1) {
                    Map old=gl;
                    gl = new HashMap();
                    for  (int i=0;i<256;i++) {
                        String o = baseEncoding[i];
                        if (o==null) continue;
                        String n = (String)old.get(o);
                        if (n==null && o.length()>1 && o.charAt(0)=='C' && Character.isDigit(o.charAt(1))) {
                            try {
                                char c = (char)Integer.parseInt(o.substring(1));
                                n=c+"";
                            } catch (NumberFormatException e) {}
                        }
                        if (n!=null) {
                            gl.put(o, n);
                        }
                    }
                }
            }
            // glyphSubset is set only for an embedded Type1 or CFF program, and then the encoding
            // is built against the glyph names that program contains.
            if (glyphSubset==null)
                fe = SimpleFontEncoding.fromGlyphNames(baseEncoding,toUnicode,gl);
            else
                fe = SimpleFontEncoding.fromSubset(baseEncoding,toUnicode,glyphSubset,gl);
        }
        // glyphWidths is derived from the code table by mapping each code to its glyph. Zero
        // widths and glyph 0 are skipped, and when two codes share a glyph the later code's width
        // wins.
        codeWidths = computeWidths(fe);
        glyphWidths=new SparseArray();
        for  (int i=0;i<codeWidths.length;i++) {
            if (codeWidths[i]==0) continue;
            int glyph = fe.mapCode(i);
            if (glyph==0) continue;
            glyphWidths.put(glyph, new Integer(codeWidths[i]));
        }
        setEncoding(fe);
    }

    /**
     * Widths entry i belongs to code FirstChar+i. FontMatrix[0]*1000 scales them: 0.001 gives
     * scale 1, and 0.01 gives 10, so a width of 50 becomes 500. Zero widths and codes outside
     * 0..255 leave 0. Without Widths, a BaseFont naming a standard font supplies widths by glyph
     * name; names it lacks keep 0.
     */
    private int[] computeWidths(final FontEncoding fe) {
        int[] widths = new int[256];
        PDFArray a = getArray("Widths");
        if (a != null) { // Easy answer!
            int j = containsKey("FirstChar") ? getNumber("FirstChar").intValue() : 0;
            int k = containsKey("LastChar") ? getNumber("LastChar").intValue() : 255;
            float scale = 1;
            if (containsKey("FontMatrix")) {
                
                scale = getArray("FontMatrix").getNumber(0).floatValue()*1000;
            }
            for (int i = 0; i < a.size(); i++) {
                int w = a.getNumber(i).intValue();
                int code = j + i;
                if (w!=0 && code >= 0 && code < widths.length) widths[code] = (int)(w*scale);
            }
        }
        else { // For standard fonts, get widths from the standard font's metrics
            StandardFont sf = StandardFont.fromName(getName("BaseFont").getName());
            if (sf != null) {
                for (int i = 0; i < 256; i++) {
                    String glyph = fe.glyphName(fe.mapCode(i));
                    int w = sf.getEncoding().cidForName(glyph);
                    if (w != 0) widths[i] = sf.getCIDWidth(w);
                }
            }
        }
        return widths;
    }

    /**
     * For a Type0 font the descriptor is on descendant font 0, not on the top dictionary.
     */
    private PDFDictionary getFontDescriptor() {
        if (containsKey("DescendantFonts")) { 
            return getArray("DescendantFonts").getDictionary(0).getDictionary("FontDescriptor");
        }
        else {
            return getDictionary("FontDescriptor");
        }
    }
    
    /**
     * When several font files are present, FontFile is chosen over FontFile2 and FontFile2 over
     * FontFile3. isEmbeddedProgram only tests whether any of them is found.
     */
    PDFStream getFontFileStream() {
        PDFDictionary fd=getFontDescriptor();
        if (fd==null) return null;
        if (fd.containsKey("FontFile")) {
            return fd.getStream("FontFile");
        }
        else if (fd.containsKey("FontFile2")) {
            return fd.getStream("FontFile2");
        }
        else if (fd.containsKey("FontFile3")) {
            return fd.getStream("FontFile3");
        }
        return null;
    }
    PDFFont getUnderlyingFont() {
    	return this;
    }
    /**
     * A simple font indexes its 256-entry code table, so value must lie in 0..255. A Type0 font
     * maps the code to a CID through the encoding, which also triggers loading, and then uses W or
     * the default width.
     */
    int getEncodedWidth(int value) {
        if (codeWidths!=null) return codeWidths[value];
        int gid = getEncoding().mapCode(value);
        Integer w = (Integer)glyphWidths.get(gid);
        return w==null ? defaultWidth : w.intValue();
    }

    /**
     * glyphWidths is filled only by the loaders, so getEncoding must have run before this is
     * called.
     */
    int getCIDWidth(int value) {
        Integer w = (Integer)glyphWidths.get(value);
        return w==null ? defaultWidth : w.intValue();
    }

    protected int getCIDKerning(int a, int b) {
        return 0;
    }

    protected int getCIDTop(int value) {
        return 850;
    }

    protected int getCIDBottom(int value) {
        return -150;
    }

    boolean isCIDKeyed() {
        return getName("Subtype").equals("Type0");
    }

    boolean isEmbeddedProgram() {
        return getFontFileStream()!=null;
    }

    boolean supportsWidthMetrics() { return false; }
    
    boolean isVertical() { 
        // Vertical writing comes from the Type 0 encoding CMap: WMode 1, as in Identity-V
        if (!(getEncoding() instanceof CMapFontEncoding)) return false;
        CMap cmap = ((CMapFontEncoding)getEncoding()).getCMap();
        return cmap.getWMode()==1 || (cmap.getName()!=null && cmap.getName().endsWith("-V"));
    }

    /**
     * A missing descriptor or Flags entry reports false; otherwise the result is the test at
     * position 1 of Flags.
     */
    public boolean isMonospace() {
        PDFDictionary fd=getFontDescriptor();
        return fd==null || !fd.containsKey("Flags") ? false
            : PDFObject.testBit(fd.getNumber("Flags").intValue(), 1);
    }
    
    /**
     * Ascent 718 gives 0.718; intValue drops any fraction first. Any failure, such as a missing
     * descriptor or entry, gives 0.8.
     */
    public float getAscender() {
        try {
            return getFontDescriptor().getNumber("Ascent").intValue()/1000f;
        }
        catch (Exception e) {
            return 0.8f;
        }
    }
    
    public float getDescender() {
        try {
            return getFontDescriptor().getNumber("Descent").intValue()/1000f;
        }
        catch (Exception e) {
            return -0.2f;
        }
    }

    /**
     * The lookup order is override, then Name, then BaseFont.
     */
    String getDisplayName() {
        if (nameOverride!=null) return nameOverride;
        return getName(containsKey("Name") ? "Name" : "BaseFont").getName();
    }
    
    /**
     * These metrics are fixed values that do not depend on the font's dictionaries.
     */
    public float getDefaultLeading() { return 1.2f; }
    
    public float getStrikeoutThickness() { return 0.05f; }

    public float getStrikeoutPosition() { return 0.26f; }

    public float getSubscriptSize() { return 0.7f; }

    public float getSuperscriptPosition() { return 0.7f; }

    public float getSubscriptPosition() { return -0.22f; }

    public float getUnderlineThickness() { return 0.05f; }

    public float getUnderlinePosition() { return -0.1f; }
    
    public int getKerning(int a, int b) { return 0; }
    
    /**
     * Looking up the program can parse it for the first time, and a read error there surfaces as a
     * wrapped exception rather than an empty string.
     */
    String getCopyright() {
        if (getOpenTypeFont()!=null) {
            return f.getFontData().getCopyrightText();
        }
        else if (getCFFFont()!=null) {
            return cf.getCopyright(); 
        }
        else {
            return "";
        }
    }
    
    String getUsageTerms() {
        if (getOpenTypeFont()!=null) {
            return f.getFontData().getUsageTermsText();
        }
        else if (getCFFFont()!=null) {
            return cf.getUsageTerms(); 
        }
        else if (getType1Font()!=null) {
            return t1.getUsageTerms(); 
        }
        else {
            return "";
        }
    }

    /**
     * FontFile3 is used only when its Subtype is OpenType; otherwise FontFile2 is tried. The
     * stream is closed in every case. When no program is found, f stays null and the search
     * repeats on the next call.
     */
    OpenTypeFont getOpenTypeFont() {
        if (f==null) {
            PDFDictionary fd=getFontDescriptor();
            PDFStream fs = null; InputStream in = null;
            if (fd!=null) {
                if ((fs=fd.getStream("FontFile3"))!=null) {
                    PDFName subt = fs.getDict().getName("Subtype");
                    if (subt!=null && subt.equals("OpenType")) {
                        in = fs.getDecodedStream();
                    }
                }
                if (in==null && (fs=fd.getStream("FontFile2"))!=null) {
                    in = fs.getDecodedStream();
                }
            }
            if (in!=null) {
                try {
                    f = new OpenTypeFont(in, 2);
                }
                catch (IOException e) {
                    throw PDFObject.wrapExceptionWithMessage("Unable to read OpenType Font",e);
                }
                finally {
                    try { in.close(); } catch (IOException e) {}
                }
            }
        }
        return f;
    }
    
    /**
     * Only a FontFile3 whose Subtype is Type1C or CIDFontType0C is parsed as CFF.
     */
    CFFFont getCFFFont() {
        if (cf == null) {
            PDFDictionary fd=getFontDescriptor();
            PDFStream fs = null; InputStream in = null;
            if (fd!=null && (fs=fd.getStream("FontFile3")) != null) {
                PDFName subt = fs.getDict().getName("Subtype");
                if (subt != null && (subt.equals("Type1C") || subt.equals("CIDFontType0C"))) {
                    in = fs.getDecodedStream();
                }
            }
            if (in !=null) {
                try {
                    cf = new CFFFont(in);
                }
                catch (IOException e) {
                    throw PDFObject.wrapExceptionWithMessage("Unable to read CFF Font",e);
                }
                finally {
                    try { in.close(); } catch (IOException e) {}
                }
            }
        }
        return cf;
    }
    
    /**
     * This reads the FontDescriptor of this dictionary itself, not the one on a descendant font.
     */
    Type1FontFile getType1Font() {
        if (t1 == null) {
            PDFDictionary fd=getDictionary("FontDescriptor");
            if (fd==null || !fd.containsKey("FontFile")) {
                return null;
            }
            InputStream in = fd.getStream("FontFile").getDecodedStream();
            try {
                t1 = new Type1FontFile(in);
            }
            catch (IOException e) {
                throw PDFObject.wrapExceptionWithMessage("Unable to read Type1 Font",e);
            }
            finally {
                try { in.close(); } catch (IOException e) {}
            }
        }
        return t1;
    }
    
    int[] getCidToGid() {
        // getEncoding is called first so that a Type0 load has a chance to fill cidToGid from
        // CIDToGIDMap.
        getEncoding();
        if (cidToGid == null && !containsKey("DescendantFonts") && getOpenTypeFont() != null) {
            // A simple TrueType font, whose CIDs are its codes: the glyph of each code is found
            // through the program's cmap, by the code's Unicode value or else by the code itself
            OpenTypeFontData data = getOpenTypeFont().getFontData();
            int[] map = new int[256];
            for (int c=0;c<256;c++) {
                String u = getEncoding().toUnicode(c, false);
                // For code 0x41 whose Unicode is "A", U+0041 is looked up in the program's cmap.
                // If that gives glyph 0, code 0x41 itself is looked up instead.
                map[c] = u != null && u.length() > 0 ? data.getGlyphIndex(u.codePointAt(0)) : 0;
                if (map[c] == 0)
                    map[c] = data.getGlyphIndex(c);
            }
            cidToGid = map;
        }
        return cidToGid;
    }

}
