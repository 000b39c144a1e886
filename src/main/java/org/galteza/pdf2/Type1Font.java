/*
 * Builds a PDF Type 1 font from an AFM metrics stream and an optional PFB or PFA font program. The
 * constructor parses the AFM into per-glyph width, top and bottom arrays, a kerning table and a
 * FontDescriptor dictionary, then sets the font's encoding from those glyph names and a glyph map.
 * When a program stream is given, it is copied into a FontFile stream whose Length1, Length2 and
 * Length3 entries mark its clear-text, binary and trailer sections. The metric getters then answer
 * from these arrays in AFM units of 1000 per em, or as fractions of the em.
 */
package org.galteza.pdf2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.galteza.util.IdentityMap;
import org.galteza.util.SparseArray;

public final class Type1Font extends PDFFont {

    /**
     * Indexed by CID, which here is the 1-based position of a glyph's line in the CharMetrics
     * section; slot 0 and any slot for an unnamed or .notdef glyph stay zero.
     */
    private short[] widths, tops, bottoms;
    private String[] glyphNames;
    /**
     * Keys pack two CIDs as (cid1 << 16) + cid2, for example CIDs 3 and 5 give 196613; values are
     * Integer kerning amounts in AFM units.
     */
    private SparseArray kerningPairs = new SparseArray();
    /**
     * glyphCount is the StartCharMetrics count plus one, the length of each per-CID array.
     */
    private int ascent, descent, capHeight, xHeight, glyphCount;
    /**
     * Used for both underline and strikeout thickness; an AFM UnderlineThickness of 50 replaces it
     * with 0.05.
     */
    private float lineThickness = .05f;
    private float underlinePosition = -.1f;
    private boolean fixedPitch, bold;
    private String notice = "";
    /**
     * parseAfm rewrites the map it is given, so the one-argument-pair constructor changes this
     * shared map itself.
     */
    public static Map AGL = FontEncoding.GLYPH_UNICODE;
    
    public Type1Font(InputStream afm, InputStream pfb) throws IOException {
        this(afm, pfb, AGL);
    }
    
    /**
     * parseAfm must run first, because BaseFont is copied from the FontName it stores in the
     * descriptor; the FontFile entry is added only when pfb is non-null.
     */
    public Type1Font(InputStream afm, InputStream pfb, Map glyphMap) throws IOException {
        PDFDictionary dict = new PDFDictionary("FontDescriptor");
        dict.makeReferenceable();
        this.notice = ""; // So it won't be null
        parseAfm(afm, dict, glyphMap);
        put("Subtype", new PDFName("Type1"));
        put("BaseFont", dict.getName("FontName"));
        put("FontDescriptor", dict);
        if (pfb != null) {
            dict.put("FontFile", readFontFile(pfb));
        }
    }

    /**
     * No range check here, so a CID outside 0..glyphCount-1 throws ArrayIndexOutOfBoundsException
     * from the array access.
     */
    protected int getCIDTop(int cid) {
        return (int)tops[cid];
    }

    protected int getCIDBottom(int cid) {
        return (int)bottoms[cid];
    }

    protected int getCIDWidth(int cid) {
        return (int)widths[cid];
    }

    /**
     * Both CIDs must lie in 0..glyphCount-1; a pair with no KPX entry gives 0.
     */
    protected int getCIDKerning(int cid1, int cid2) {
        if (cid1 < 0 || cid1 >= glyphCount || cid2 < 0 || cid2 >= glyphCount)
            throw new ArrayIndexOutOfBoundsException("CID "+cid1+" or "+cid2+" outside range 0-"+(glyphCount-1));
        Integer pair = (Integer)kerningPairs.get((cid1 << 16)+cid2);
        return (pair == null ? 0 : pair.intValue());
    }
    
    /**
     * Leading, subscript, superscript and strikeout position are fixed fractions of the em, not
     * read from the AFM.
     */
    public float getDefaultLeading() {
        return 1.2f;
    }

    public float getSubscriptPosition() {
        return -.2f;
    }

    public float getSuperscriptPosition() {
        return .6f;
    }
    
    public float getSubscriptSize() {
        return .6f;
    }

    public float getStrikeoutThickness() {
        return lineThickness;
    }

    public float getStrikeoutPosition() {
        return .25f;
    }

    public float getUnderlineThickness() {
        return lineThickness;
    }

    public float getUnderlinePosition() {
        return underlinePosition;
    }

    public float getAscender() {
        // An AFM Ascender of 800 gives 0.8.
        return ascent / 1000f;
    }
    
    public float getDescender() {
        return descent / 1000f;
    }

    public boolean isMonospace() {
        return fixedPitch;
    }

    boolean isCIDKeyed() {
        return false;
    }

    boolean isVertical() {
        return false;
    }
    
    /**
     * Depends on the FontFile entry, which the constructor stores only when a pfb stream was
     * passed.
     */
    boolean isEmbeddedProgram() {
        return getFontFileStream()!=null;
    }
    
    boolean allowsPartialEmbedding() {
        return (getDictionary("FontDescriptor").containsKey("FontFile"));
    }
    
    /**
     * The XRefTable argument is not used; the stream built at construction is returned as is.
     */
    PDFStream createFontFile(XRefTable ref) {
        return getDictionary("FontDescriptor").getStream("FontFile");
    }
    
    /**
     * Accepts PFB, whose first byte is 128, or PFA text, and closes the input stream in both
     * cases.
     */
    private PDFStream readFontFile(InputStream input) throws IOException, IllegalArgumentException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        int c = input.read(); // 128 marks the start of a PFB segment
        if (c == 128) {
            // Each PFB segment is a 128 marker, a type byte and a four-byte length, least
            // significant byte first, followed by that many data bytes.
            int blocktype = input.read(); // PFB block type is either 1 or 2, 3 is the end-of-file block
            while (blocktype != 3) {
                // A stream that ends early reads -1 for the marker or type, which fails this check
                // with IllegalArgumentException.
                if (c != 128 || (blocktype != 1 && blocktype != 2))
                    throw new IllegalArgumentException("PFB Block marker is not 0x80 (" + c + ") or blocktype is not 1 or 2 (" + blocktype + ")");
                // Bytes 00 01 00 00 give a size of 256.
                int size = input.read() + (input.read() << 8) + (input.read() << 16) + (input.read() << 24);
                if (blocktype == 1 || blocktype == 2)
                    for (int j = 0; j < size; j++)
                        bout.write(input.read());
                c = input.read();
                blocktype = input.read();
            }
        }
        else {
            // The first byte was already consumed by the format check, so it is written back
            // before the rest is read as text lines.
            bout.write(c);
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            String line;
            boolean decrypting = false;
            while ((line = in.readLine()) != null) {
                // An empty line does not count as all zeroes, so it never ends the binary section.
                boolean isAllZeroes = line.length() > 0;
                for (int j = 0; j < line.length(); j++)
                    if (line.charAt(j) != '0')
                        isAllZeroes = false;
                if (isAllZeroes)
                    decrypting = false;
                // Between the eexec line and the first all-zero line, each pair of hex digits
                // becomes one binary byte, so the output holds the same layout a PFB would.
                if (decrypting) {
                    for (int j = 0; j < line.length(); j+=2)
                        bout.write((byte)Integer.parseInt(line.substring(j,j+2),16));
                }
                else {
                    bout.write(toBytes(line));
                    bout.write('\n');
                }
                // Checked after the line is written, so the eexec line itself stays text and only
                // following lines are decoded.
                if (line.length() > 5 && line.substring(line.length()-5).equals("eexec"))
                    decrypting = true;
            }
        }
        bout.close();
        input.close();

        // The full program is stored first; the three section lengths are then found by scanning
        // the same bytes.
        byte[] data = bout.toByteArray();
        PDFStream fontfile = new PDFStream();
        PDFStreamWriter fontstream = new PDFStreamWriter(fontfile);
        fontstream.writeBytes(data);
        fontstream.finish();

        int len1 = 0;
        // Finds the "eexec" keyword whose preceding byte is below 33, that is whitespace or a
        // control byte, so eexec inside a longer word is not taken.
        while (len1 < data.length - 5 && (!fromBytesRange(data, len1, 5).equals("eexec") || data[len1-1] >= 33))
            len1++;
        // Skips the five keyword bytes and the one separator after them; with eexec at offset
        // 1000, Length1 is 1006.
        len1 += 6;

        // Find the run of 512 zeroes that starts the trailer, and
        // put the three section lengths into the stream's dictionary
        for (int j = len1; j < data.length - 512; j++) {
            int w = j;
            while (w < data.length && (data[w] == '0' || Character.isWhitespace((char)data[w])) && w - j < 512)
                w++;
            if (w - j >= 512) {
                fontfile.getDict().put("Length1", new PDFNumber(len1));
                fontfile.getDict().put("Length2", new PDFNumber(j - len1));
                fontfile.getDict().put("Length3", new PDFNumber(data.length - j));
                return fontfile;
            }
        }
        
        // Reached when no such run exists after the clear-text part, including data too short to
        // hold one.
        throw new IOException("Not a valid PFB/PFA file");
    }

    /**
     * Lines are matched by prefix in any order, except that KPX pairs are resolved only against
     * glyph names already seen in CharMetrics, so a kerning section before the metrics adds no
     * pairs.
     */
    private void parseAfm(InputStream model, PDFDictionary dict, Map glyphMap) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(model));

        /*
         * Defaults for the FontDescriptor, in case the AFM file doesn't specify them.
         */
        dict.put("Flags", new PDFNumber(32));
        // StemV and ItalicAngle are replaced when StdVW or ItalicAngle lines appear; Flags is
        // always recomputed after the loop.
        dict.put("StemV", new PDFNumber(80));
        dict.put("ItalicAngle", new PDFNumber(0));

        /*
         * nameToCID maps glyph names to CIDs, used to resolve "KPX" kerning pairs.
         * ttfs maps character codes in this font to their glyph names.
         */
        String[] ttfs = new String[256];
        Map nameToCID = new HashMap();
        Integer thisCID;
        String thisln;
        // Filled after the loop with character code to glyph name, then used only to zero the
        // widths of the characters listed in combiningchars.
        SparseArray charToGlyph = new SparseArray();

        while ((thisln = in.readLine()) != null) {
            if (thisln.startsWith("FontName ")) {
                dict.put("FontName", new PDFName(thisln.substring("FontName ".length())));
            }
            else if (thisln.startsWith("ItalicAngle ")) {
                dict.put("ItalicAngle", new PDFNumber(Float.parseFloat(thisln.substring("ItalicAngle ".length()))));
            }
            else if (thisln.startsWith("Notice ")) {
                // 7 is the length of "Notice "; notice stays an empty string when the line is
                // missing.
                notice = thisln.substring(7);
            }
            else if (thisln.startsWith("Weight ")) {
                // Any Weight containing "Bold", such as SemiBold, sets the ForceBold flag later.
                bold = (thisln.indexOf("Bold") >= 0);
            }
            else if (thisln.startsWith("CapHeight ")) {
                // Values are cut to int, so "CapHeight 718.5" stores 718.
                capHeight = (int)Float.parseFloat(thisln.substring("CapHeight ".length()));
                dict.put("CapHeight", new PDFNumber(capHeight));
            }
            else if (thisln.startsWith("XHeight ")) {
                xHeight = (int)Float.parseFloat(thisln.substring("XHeight ".length()));
                dict.put("XHeight", new PDFNumber(xHeight));
            }
            else if (thisln.startsWith("Ascender ")) {
                ascent = (int)Float.parseFloat(thisln.substring("Ascender ".length()));
                dict.put("Ascent", new PDFNumber(ascent));
            }
            else if (thisln.startsWith("Descender ")) {
                descent = (int)Float.parseFloat(thisln.substring("Descender ".length()));
                dict.put("Descent", new PDFNumber(descent));
            }
            else if (thisln.startsWith("StdVW ")) {
                dict.put("StemV", new PDFNumber(Float.parseFloat(thisln.substring("StdVW ".length()))));
            }
            else if (thisln.startsWith("UnderlineThickness ")) {
                lineThickness = Float.parseFloat(thisln.substring("UnderlineThickness ".length()))/1000f;
            }
            else if (thisln.startsWith("UnderlinePosition ")) {
                underlinePosition = Float.parseFloat(thisln.substring("UnderlinePosition ".length()))/1000f;
            }
            else if (thisln.startsWith("FontBBox ")) {
                // The first token is the FontBBox keyword itself; the next four are llx, lly, urx
                // and ury.
                StringTokenizer t = new StringTokenizer(thisln, " ");
                t.nextToken();
                float llx = Float.parseFloat(t.nextToken());
                float lly = Float.parseFloat(t.nextToken());
                float urx = Float.parseFloat(t.nextToken());
                float ury = Float.parseFloat(t.nextToken());
                dict.put("FontBBox", new PDFArray(llx, lly, urx, ury));
            }
            else if (thisln.startsWith("StartCharMetrics")) {
                // 17 is the length of "StartCharMetrics ".
                int charMetricsCount = Integer.parseInt(thisln.substring(17));
                // CIDs are packed into 16 bits for the kerning pair keys
                if (charMetricsCount < 0 || charMetricsCount > 0xFFFF)
                    throw new IOException("Invalid StartCharMetrics count " + charMetricsCount);
                // One extra slot because CIDs start at 1, so index 0 is never a glyph.
                glyphCount = charMetricsCount + 1;
                glyphNames = new String[glyphCount];
                widths = new short[glyphCount];
                tops = new short[glyphCount];
                bottoms = new short[glyphCount];
                // Exactly count lines are read after the header, and the j-th line becomes CID j
                // whatever its C code says.
                for (int j = 1; j < glyphCount; j++) {
                    thisln = in.readLine();
                    int cid = -1;
                    short width = 0, top = 0, bottom = 0;
                    String name = null;
                    StringTokenizer t = new StringTokenizer(thisln, ";");
                    while (t.hasMoreTokens()) {
                        StringTokenizer w = new StringTokenizer(t.nextToken(), " ");
                        if (w.hasMoreTokens()) {
                            String k = w.nextToken();
                            // The C code, decimal or hex via CH, is used only to fill ttfs for
                            // codes 0 to 255.
                            if ("C".equals(k))
                                cid = Integer.parseInt(w.nextToken());
                            else if ("CH".equals(k))
                                cid = Integer.parseInt(w.nextToken(), 16);
                            else if ("WX".equals(k) || "W0X".equals(k) || "W".equals(k) || "W0".equals(k))
                                width = (short)Float.parseFloat(w.nextToken());
                            else if ("N".equals(k))
                                name = w.nextToken();
                            else if ("B".equals(k)) {
                                // In a "B llx lly urx ury" field only lly and ury are kept, as
                                // bottom and top; for "C 65 ; WX 667 ; N A ; B 14 0 654 718 ;"
                                // width is 667, bottom 0, top 718 and ttfs[65] is "A".
                                w.nextToken();
                                bottom = (short)Float.parseFloat(w.nextToken());
                                w.nextToken();
                                top = (short)Float.parseFloat(w.nextToken());
                            }
                        }
                    }
                    // Unnamed and .notdef glyphs keep zero metrics and are not in nameToCID; a
                    // repeated name points to its last CID.
                    if (name != null && !name.equals(".notdef")) {
                        String ttf = name;
                        widths[j] = width;
                        tops[j] = top;
                        bottoms[j] = bottom;
                        glyphNames[j] = name;
                        nameToCID.put(name, new Integer(j));
                        if (cid >= 0 && cid < ttfs.length)
                            ttfs[cid] = ttf;
                    }
                }
            }
            else if (thisln.startsWith("StartKernPairs")) {
                // Each of the kernCount lines is read, but only KPX lines add a pair, and only
                // when both glyph names are known.
                int kernCount = Integer.parseInt(thisln.substring(thisln.indexOf(" ") + 1));
                for (int j = 0; j < kernCount; j++) {
                    thisln = in.readLine();
                    StringTokenizer t = new StringTokenizer(thisln, " ");
                    if (t.hasMoreTokens() && "KPX".equals(t.nextToken())) {
                        String name1 = t.nextToken();
                        String name2 = t.nextToken();
                        int kern = (int)Float.parseFloat(t.nextToken());
                        Integer cid1 = (Integer)nameToCID.get(name1);
                        Integer cid2 = (Integer)nameToCID.get(name2);
                        if (cid1 != null && cid2 != null) {
                            int cidpair = (cid1.intValue() << 16) + cid2.intValue();
                            kerningPairs.put(cidpair, new Integer(kern));
                        }
                    }
                }
            }
        }
        // Italic (64) from the ItalicAngle, ForceBold (1<<18) from the Weight
        dict.put("Flags", new PDFNumber(32 + (dict.getNumber("ItalicAngle").getFloat() != 0f ? 64 : 0) + (bold ? 1<<18 : 0)));

        CMap cmap = new CMap();
        SparseArray rcmap = new SparseArray();
        
        // Entries keyed by a nonzero Character or Number code are removed and turned round into
        // glyph name to code, keeping the smallest code for a name seen twice; entries with other
        // keys or code 0 are left alone.
        Map altGlyphMap = new HashMap();
        Iterator i = glyphMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry)i.next();
            int ich = 0;
            if (e.getKey() instanceof Character)
                ich = ((Character)e.getKey()).charValue();
            else if (e.getKey() instanceof Number)
                ich = ((Number)e.getKey()).intValue();
            if (ich == 0)
                continue;
            String eich = (String)e.getValue();
            if (!altGlyphMap.containsKey(eich) || ((Integer)altGlyphMap.get(eich)).intValue() > ich) {
                altGlyphMap.put(eich, new Integer(ich));
            }
            i.remove();
        }
        if (altGlyphMap.size() > 0)
            glyphMap.putAll(altGlyphMap);
        // For each glyph name this font defines, a mapping to a number or a one-character string
        // becomes charToGlyph[code] = name, so "A" mapped to 65 gives charToGlyph[65] = "A".
        i = glyphMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry)i.next();
            Object v = e.getValue();
            if (nameToCID.containsKey(e.getKey()) && (v instanceof Number || (v instanceof String && ((String)v).length() == 1)))
                charToGlyph.put(v instanceof Number ? ((Number)v).intValue() : ((String)v).charAt(0), e.getKey());
        }

        // Built from the AFM code-to-name table, the per-CID names and the rewritten glyph map.
        SimpleFontEncoding encoding = SimpleFontEncoding.fromGlyphList(ttfs, glyphNames, glyphMap);
        setEncoding(encoding);
        
        // Without a CapHeight line the top of glyph "A" is used, so a B field ending in 718 gives
        // 718; if there is no "A" the entry stays absent.
        if (!dict.containsKey("CapHeight")) {
            Integer ich = (Integer)nameToCID.get("A");
            if (ich != null) {
                dict.put("CapHeight", new PDFNumber(getCIDTop(ich.intValue())));
            }
        }

        if (!dict.containsKey("Ascent")) {
            // Fall back to a default Ascent
            dict.put("Ascent", new PDFNumber(800));
            PDF.reportWarning("T12", "No Ascent specified, using "+dict.getNumber("Ascent").getInt());
        }
        
        String missing = "";
        if (!dict.containsKey("Ascent")) {
            missing += "Ascent ";
        }
        if (!dict.containsKey("CapHeight")) {
            missing += "CapHeight ";
        }
        if (!dict.containsKey("Flags")) {
            missing += "Flags ";
        }
        if (!dict.containsKey("FontBBox")) {
            missing += "FontBBox ";
        }
        if (!dict.containsKey("FontName")) {
            missing += "FontName ";
        }
        if (!dict.containsKey("ItalicAngle")) {
            missing += "ItalicAngle ";
        }
        if (!dict.containsKey("StemV")) {
            missing += "StemV ";
        }
        if (missing.length() > 0) {
        }
        
        String combiningchars = "\u0300\u0301\u0302\u0303\u0304\u0305\u0306\u0307\u0308\u0309\u030A\u030B\u030C\u030D\u030E\u030F"
            + "\u0310\u0311\u0312\u0313\u0314\u0315\u0316\u0317\u0318\u0319\u031A\u031B\u031C\u031D\u031E\u031F"
            + "\u0320\u0321\u0322\u0323\u0324\u0325\u0326\u0327\u0328\u0329\u032A\u032B\u032C\u032D\u032E\u032F"
            + "\u0330\u0331\u0332\u0333\u0334\u0335\u0336\u0337\u0338\u0339\u033A\u033B\u033C\u033D\u033E\u033F"
            + "\u0340\u0341\u0342\u0343\u0344\u0345\u0346\u0347\u0348\u0349\u034A\u034B\u034C\u034D\u034e\u0360"
            + "\u0361\u0362\u0483\u0484\u0485\u0486\u0591\u0592\u0593\u0594\u0595\u0596\u0597\u0598\u0599\u059a"
            + "\u059b\u059c\u059d\u059e\u059f\u05a0\u05a1\u05a3\u05a4\u05a5\u05a6\u05a7\u05a8\u05a9\u05aa\u05ab"
            + "\u05ac\u05ad\u05ae\u05af\u05b0\u05b1\u05b2\u05b3\u05b4\u05b5\u05b6\u05b7\u05b8\u05b9\u05bb\u05bc"
            + "\u05bd\u05bf\u05c1\u05c2\u05c4\u064b\u064c\u064d\u064e\u064f\u0650\u0651\u0652\u0653\u0654\u0655"
            + "\u0670\u06d6\u06d7\u06d8\u06d9\u06da\u06db\u06dc\u06df\u06e0\u06e1\u06e2\u06e3\u06e4\u06e7\u06e8"
            + "\u06ea\u06eb\u06ec\u06ed\u0711\u0730\u0731\u0732\u0733\u0734\u0735\u0736\u0737\u0738\u0739\u073a"
            + "\u073b\u073c\u073d\u073e\u073f\u0740\u0741\u0742\u0743\u0744\u0745\u0746\u0747\u0748\u0749\u074a"
            + "\u07a6\u07a7\u07a8\u07a9\u07aa\u07ab\u07ac\u07ad\u07ae\u07af\u07b0\u0901\u0902\u093c\u0941\u0942"
            + "\u0943\u0944\u0945\u0946\u0947\u0948\u094d\u0951\u0952\u0953\u0954\u0962\u0963\u0981\u09bc\u09c1"
            + "\u09c2\u09c3\u09c4\u09cd\u09e2\u09e3\u0a02\u0a3c\u0a41\u0a42\u0a47\u0a48\u0a4b\u0a4c\u0a4d\u0a70"
            + "\u0a71\u0a81\u0a82\u0abc\u0ac1\u0ac2\u0ac3\u0ac4\u0ac5\u0ac7\u0ac8\u0acd\u0b01\u0b3c\u0b3f\u0b41"
            + "\u0b42\u0b43\u0b4d\u0b56\u0b82\u0bc0\u0bcd\u0c3e\u0c3f\u0c40\u0c46\u0c47\u0c48\u0c4a\u0c4b\u0c4c"
            + "\u0c4d\u0c55\u0c56\u0cbf\u0cc6\u0ccc\u0ccd\u0d41\u0d42\u0d43\u0d4d\u0dca\u0dd2\u0dd3\u0dd4\u0dd6"
            + "\u0e31\u0e34\u0e35\u0e36\u0e37\u0e38\u0e39\u0e3a\u0e47\u0e48\u0e49\u0e4a\u0e4b\u0e4c\u0e4d\u0e4e"
            + "\u0eb1\u0eb4\u0eb5\u0eb6\u0eb7\u0eb8\u0eb9\u0ebb\u0ebc\u0ec8\u0ec9\u0eca\u0ecb\u0ecc\u0ecd\u0f18"
            + "\u0f19\u0f35\u0f37\u0f39\u0f71\u0f72\u0f73\u0f74\u0f75\u0f76\u0f77\u0f78\u0f79\u0f7a\u0f7b\u0f7c"
            + "\u0f7d\u0f7e\u0f80\u0f81\u0f82\u0f83\u0f84\u0f86\u0f87\u0f90\u0f91\u0f92\u0f93\u0f94\u0f95\u0f96"
            + "\u0f97\u0f99\u0f9a\u0f9b\u0f9c\u0f9d\u0f9e\u0f9f\u0fa0\u0fa1\u0fa2\u0fa3\u0fa4\u0fa5\u0fa6\u0fa7"
            + "\u0fa8\u0fa9\u0faa\u0fab\u0fac\u0fad\u0fae\u0faf\u0fb0\u0fb1\u0fb2\u0fb3\u0fb4\u0fb5\u0fb6\u0fb7"
            + "\u0fb8\u0fb9\u0fba\u0fbb\u0fbc\u0fc6\u102d\u102e\u102f\u1030\u1032\u1036\u1037\u1039\u1058\u1059"
            + "\u17b7\u17b8\u17b9\u17ba\u17bb\u17bc\u17bd\u17c6\u17c9\u17ca\u17cb\u17cc\u17cd\u17ce\u17cf\u17d0"
            + "\u17d1\u17d2\u17d3\u18a9\u200b\u200c\u200d\u20d0\u20d1\u20d2\u20d3\u20d4\u20d5\u20d6\u20d7\u20d8"
            + "\u20d9\u20da\u20db\u20dc\u20e1\u302a\u302b\u302c\u302d\u302e\u302f\u3099\u309a\ufb1e\ufe20\ufe21"
            + "\ufe22\ufe23";
        // Each listed character that maps to a glyph in this font gets width 0; a character with
        // no mapping looks up null in nameToCID and is skipped.
        for (int j = 0; j < combiningchars.length(); j++) {
            String c = (String)charToGlyph.get(combiningchars.charAt(j));
            if (nameToCID.get(c) != null) {
                thisCID = (Integer)nameToCID.get(c);
                widths[thisCID.intValue()] = 0;
            }
        }
    }

    /**
     * Return any copyright information found in the font. This will not always be present.
     */ 
    String getCopyright() {
        // Always null here; the AFM Notice line is returned by getUsageTerms instead.
        return null;
    }
    
    /**
     * Return the "Notice" line from the AFM file, if any.
     */
    String getUsageTerms() {
        // Never null, since notice starts as an empty string and is only set from a Notice line.
        return notice;
    }

    /**
     * Return the embedded font file as a PDFStream
     */ 
    PDFStream getFontFileStream() {
        return getDictionary("FontDescriptor").getStream("FontFile");
    }

    PDFFont getUnderlyingFont() {
        // The copy is given this font's encoding after that encoding's state is replaced by a new
        // one from createState.
        Type1Font newfont = (Type1Font)deepCopy(new IdentityMap());
        SimpleFontEncoding glyphEncoding = (SimpleFontEncoding)getEncoding();
        glyphEncoding.setState(glyphEncoding.createState());
        newfont.setEncoding(glyphEncoding);
        return newfont;
    }
}
