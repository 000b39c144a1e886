package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.BitSet;
import java.util.Locale;

import org.galteza.util.SimpleLock;

/**
 * Abstract superclass of all PDF fonts.
 */
public abstract class PDFFont extends PDFDictionary {
    
    private LigatureProcessor ligatures;
    private FontEncoding encoding;
    /**
     * Snapshot of the encoding's used CIDs at the last attachDocument. When the encoding's set
     * differs from it, the font file and widths are rebuilt.
     */
    private BitSet usedGlyphs;
    /**
     * Created lazily in attachDocument and never shared with a clone.
     */
    private SimpleLock lock;
    private boolean prerenderRequired;
    
    PDFFont(PDFDictionary def) {
        super(def,"Font");
    }
    
    protected Object clone() {
        PDFFont ret = (PDFFont)super.clone();
        // The clone gets its own copy of the used-glyph snapshot, so attaching one font later
        // cannot make the other skip a rebuild.
        ret.usedGlyphs = usedGlyphs==null ? null : (BitSet)usedGlyphs.clone();
        // Cleared so the clone creates its own lock rather than sharing the original's.
        ret.lock = null;
        return ret;
    }
    
    /**
     * Fonts built through this constructor are always marked as requiring prerendering. Fonts read
     * from an existing dictionary are not flagged here.
     */
    PDFFont() {
        super("Font");
        initialize();
        setPrerenderRequired();
    }
    
    /**
     * Return the left most pixel of the supplied String when rendered at size 1.000.
     * This implementation always returns 0.
     *
     * @param s the string to render
     * @return the left of the string, always 0
     */
    public final float getLeft(String s) {
        return 0f;
    }
    
    /**
     * Return the top most pixel of the supplied String when rendered at size 1.000.
     * For most strings this will be slightly less than {@link #getAscender} (by a variable
     * amount) however if any high characters, like <tt>D</tt>, <tt>T</tt> or accents
     * like <tt>Ħ</tt> are in the String then it might return a larger value.
     *
     * @param s a string of characters to render
     * @return the height of the highest pixel
     */
    public final float getTop(String s) {
        // Starts at 0, so the result is never negative, and a string of only ignorable characters
        // gives 0.
        int top = 0, l = s.length();
        for (int i=0; i<l; i++) {
            int ch = s.charAt(i);
            // A high surrogate is combined with the next char. A high surrogate as the last char
            // throws StringIndexOutOfBoundsException.
            if (ch>=0xD800 && ch<=0xDBFF) { /* utf-16 surrogate */
                ch = combineSurrogates(ch, s.charAt(++i));
            }
            if (!isIgnorable(ch)) {
                int t = getCodeTop(ch);
                if (t>top)
                top = t;
            }
        }
        return top/1000f;
    }

    /**
     * Return the bottom most pixel of the supplied String when rendered at size 1.000.
     * For most strings this will be zero (unless characters like <tt>,</tt> and <tt>g</tt>
     * are involved)
     *
     * @param s a string of characters to render
     * @return the depth of the lowest pixel
     */
    public final float getBottom(String s) {
        int bottom = 0, l = s.length();
        // An empty string gives 10000, so getBottom("") returns 10, not 0. Non-empty strings start
        // at 0, so their result is never positive.
        if (l==0)
            bottom = 10000;
        for (int i=0; i<l; i++) {
            int ch = s.charAt(i);
            if (ch>=0xD800 && ch<=0xDBFF) { /* utf-16 surrogate */
                ch = combineSurrogates(ch, s.charAt(++i));
            }
            if (!isIgnorable(ch)) {
                int t = getCodeBottom(ch);
                if (t<bottom)
                    bottom = t;
            }
        }
        return bottom/1000f;
    }

    /**
     * Return the right most pixel of the supplied String when rendered at size 1.000,
     * which is the kerned width of the text.
     *
     * @param s a string of characters
     * @return the rightmost pixel
     */
    public final float getRight(String s) {
        char[] text = s.toCharArray();
        return measureWidth(text, 0, text.length);
    }

    /**
     * Sums advance widths plus pair kerning over chars[offset..offset+length), in 1/1000 units.
     * Example: widths 500 and 600 with kerning -50 give 1050/1000 = 1.05.
     */
    float measureWidth(char[] chars, int offset, int length) {
        int prev = 0, width = 0, end = offset + length;
        while (offset<end) {
            // The first character is kerned against 0, meaning no previous character.
            int codepoint = chars[offset++];
            if (codepoint>=0xD800 && codepoint<=0xDBFF)
                codepoint = combineSurrogates(codepoint, chars[offset++]);

            // Ignorable codepoints add no width and leave the kerning pair intact, so kerning
            // spans them.
            if (!isIgnorable(codepoint)) {
                width += getCharWidth(codepoint)+getKerning(prev, codepoint);
                prev = codepoint;
            } else if (codepoint==0x200C) {
                // U+200C (zero width non-joiner) is in the ignorable range. This branch only
                // breaks the kerning pair across it.
                prev = 0;
            }
        }
        return width/1000f;
    }

    int getCodeTop(int codepoint) {
        return getCIDTop(getEncoding().charToCID(codepoint));
    }
    
    int getCodeBottom(int codepoint) {
        return getCIDBottom(getEncoding().charToCID(codepoint));
    }

    /**
     * Takes a code in the font's encoding (codeToCID), not a Unicode value. It reads the field
     * directly rather than through getEncoding().
     */
    int getCodeWidth(int codepoint) {
        return getCIDWidth(encoding.codeToCID(codepoint));
    }
    
    abstract int getCIDWidth(int cid);
    abstract int getCIDTop(int cid);
    abstract int getCIDBottom(int cid);
    abstract int getCIDKerning(int cid1, int cid2);

    abstract boolean isStandardFont();

    abstract boolean isEmbedded();

    abstract boolean isSymbolic();

    /**
     * Test if the supplied character can be represented in the encoding
     * associated with the Font
     *
     * @param ch the unicode character code
     * @return true if this code can be represented by this Font
     */
    public final boolean isDefined(char ch) {
        return isDefined((int)ch);
    }

    /**
     * Test if the supplied Unicode codepoint can be represented in the encoding
     * associated with the Font
     *
     * @param codepoint the unicode character code
     * @return true if this code can be represented by this Font
     */
    public final boolean isDefined(int codepoint) {
        return getEncoding().isDefined(codepoint);
    }
    
    /**
     * Return the width of the supplied Unicode Basic Multilingual Plane code,
     * in 1/1000 text units.
     *
     * @param ch the unicode character code
     * @return the width of the character, in 1/1000 text space units
     */
    public final int getCharWidth(char ch) {
        return getCharWidth((int)ch);
    }

    /**
     * Return the width of the supplied Unicode code, in 1/1000 text units.
     *
     * @param code the Unicode character code
     * @return the width of the character, in 1/1000 text space units
     */
    public int getCharWidth(int code) {
        return getCIDWidth(getEncoding().charToCID(code));
    }
    
    /**
     * Return the name of the font.
     *
     * @return font name
     */
    public String getBaseName() {
        // Without a BaseFont entry, a font found in the document's font cache is named from its
        // object and generation numbers, e.g. "UnknownFont-12-0". Otherwise the result is null.
        if (has("BaseFont")) {
            return getName("BaseFont").getValue();
        } else if (getObjectTable()!=null) {
            ObjectTable.FontMatch match = getObjectTable().getFontCache().find(this);
            if (match!=null)
                return "UnknownFont-"+match.getObjectNumber()+"-"+match.getGeneration();
        }
        return null;
    }
    
    /**
     * Given two Unicode BMP codes return the kerning between the two, in 1/1000 text units.
     * If either character does not exist in this Font the result is undefined.
     *
     * @param c1 the first character
     * @param c2 the second character
     * @return the kerning between the two characters, in 1/1000 text space units
     */
    public final int getKerning(char c1, char c2) {
        return getKerning((int)c1, (int)c2);
    }

    /**
     * Given two Unicode codes return the kerning between the two, in 1/1000 text units.
     * If either character does not exist in this Font the result is undefined.
     *
     * @param c1 the first character
     * @param c2 the second character
     * @return the kerning between the two characters, in 1/1000 text space units
     */
    public int getKerning(int c1, int c2) {
        // Reads the encoding field directly, bypassing any getEncoding() override.
        return getCIDKerning(encoding.charToCID(c1), encoding.charToCID(c2));
    }

    /**
     * Get whether font is stored horizontally or vertically. Always returns true.
     */
    public final boolean isHorizontal() {
        return true;
    }

    /**
     * Return a flag indicating whether this font is monospaced (true) or proportional (false).
     *
     * @return true if font is monospaced.
     */
    public abstract boolean isMonospace();
    
    /**
     * Return the ascender of the font in 1/1000 text units.
     * 
     * @return the ascender for this font, in 1/1000 text space units
     */
    public abstract float getAscender();

    /**
     * Return the descender of the font, in 1/1000 text space units.
     * 
     * @return the descender for this font, in 1/1000 text space units.
     */
    public abstract float getDescender();

    /**
     * Get the spacing that will be used to set the leading in a {code}TL{/code} operation.
     * The value is in 1/1000 of a text space unit.
     *
     * @return the default Leading for this font, in 1/1000 of a text space unit
     */
    public abstract float getDefaultLeading();

    /**
     * Get the thickness of an underline drawn using this Font, in 1/1000 of a text space unit
     *
     * @return the thickness of any underline
     */
    public abstract float getUnderlineThickness();

    /**
     * Get the vertical position above the baseline of an underline drawn using this Font,
     * in 1/1000 of a text space unit. This is almost always a negative value.
     *
     * @return the position of any underline
     */
    public abstract float getUnderlinePosition();

    /**
     * Get the thickness of an strikeout drawn using this Font, in 1/1000 of a text space unit
     *
     * @return the thickness of any strikeout
     */
    public abstract float getStrikeoutThickness();

    /**
     * Get the vertical position above the baseline of an strikeout drawn using this Font,
     * in 1/1000 of a text space unit.
     *
     * @return the position of any strikeout
     */
    public abstract float getStrikeoutPosition();

    /**
     * Get recommended size of subscript or superscript drawn relative to a normal font,
     * in 1/1000 of a text space unit.
     *
     * @return the size of any subscript or superscript
     */
    public abstract float getSubscriptSize();
    
    /**
     * Get recommended of superscript above the baseline, from the default baseline
     * a normal font would be drawn,
     * in 1/1000 of a text space unit.
     *
     * @return the vertical offset of superscript in 1/1000 of a text space unit
     */
    public abstract float getSuperscriptPosition();

    /**
     * Get recommended of subscript below the baseline, from the default baseline
     * a normal font would be drawn,
     * in 1/1000 of a text space unit.
     *
     * @return the vertical offset of subscript in 1/1000 of a text space unit
     */
    public abstract float getSubscriptPosition();
    
    /**
     * Synchronized so concurrent attaches do not interleave the snapshot compare and the rebuild.
     * CIDFont instances and fonts without an encoding only reach the superclass. Locks taken here
     * are not released in this method; releaseLock() unlocks.
     */
    synchronized void attachDocument(ObjectTable ot) {
        super.attachDocument(ot);
        if (encoding!=null && !(this instanceof CIDFont)) {
            if (lock==null)
                lock = new SimpleLock();
            
            lock.getSharedLock();
            encoding.prepare(this);
            BitSet u = encoding.getUsedCIDs();
            // Rebuild only when the used set changed since the last attach. An unchanged set skips
            // both the font file and the widths.
            if (u!=null && !u.equals(usedGlyphs)) {
                lock.getExclusiveLock();
                // A font file is created only for embeddable fonts. It is recreated on every
                // change for a subset font, and otherwise only once, when none exists yet.
                if (canEmbed() && (isSubsetFont() || getFontFile()==null))
                    createFontFile(ot);
                if (needsWidths()) {
                    updateWidths(u);
                }
            }
            // Store a copy, so later additions to the encoding's set still compare as different.
            if (u!=null)
                usedGlyphs = (BitSet)u.clone();
        }
    }
    
    /**
     * Simple encodings get FirstChar, LastChar and Widths on this dictionary. Others get a W array
     * on the first descendant font, with default width 0.
     */
    void updateWidths(BitSet u) {
        if (encoding.isSimple()) {
            PDFDictionary x = buildWidthTable(encoding);
            put("FirstChar", x.get("FirstChar"));
            put("LastChar", x.get("LastChar"));
            put("Widths", x.get("Widths"));
        } else {
            getArray("DescendantFonts").getDictionary(0).put("W", buildWidthArray(u, 0));
        }
    }
    
    void releaseLock() {
        if (lock!=null) {
            lock.unlock();
        }
    }
    
    /**
     * Covers single-byte codes 0-255, trimming leading and trailing codes that map to CID 0. If
     * every code maps to 0, both ends stop at 255 and a single width is written.
     */
    private PDFDictionary buildWidthTable(FontEncoding enc) {
        int low=0,high=0;
        for (low=0; low<255 && enc.codeToCID(low)==0; low++) ;
        for (high=255; high>low && enc.codeToCID(high)==0; high--) ;
        
        PDFDictionary dict = new PDFDictionary();
        dict.put("FirstChar", PDFNumber.valueOf(low));
        dict.put("LastChar", PDFNumber.valueOf(high));
        PDFArray array = new PDFArray(high-low+1);
        dict.put("Widths", array);
        for (int i=low; i<=high; i++) {
            array.add(PDFNumber.valueOf(getCIDWidth(enc.codeToCID(i))));
        }
        return dict;
    }
    
    /**
     * Builds a W array from the used CIDs. Example with defaultWidth 0: CIDs 3, 4 and 5 at width
     * 500 and CID 7 at 600 give [3 5 500 6 7 600]. An empty set gives an empty array.
     */
    private PDFArray buildWidthArray(BitSet u, int defaultWidth) {
        PDFArray ret = new PDFArray(20);
        
        // First go from BitSet to int[]
        int len = 0;
        for (int i=0; i<u.length(); i++) {
            if (u.get(i))
                len++;
        }
        if (len==0)
            return ret;
        int[] chars = new int[len];
        int c = 0;
        for (int i=0; i<u.length(); i++) {
            if (u.get(i))
                chars[c++] = i;
        }
        
        // Now build width array
        int[] w = new int[chars[chars.length-1]+1];
        int[] ww = new int[w.length];
        for (c=0; c<chars.length; c++) {
            int wwidth = getCIDWidth(chars[c]);
            if (wwidth==0)
                wwidth = defaultWidth;
            // Indexes between the previous used CID and this one take this CID's width, so a gap
            // joins this CID's run instead of splitting it. Indexes below the first used CID stay
            // 0.
            int mark = c==0 ? chars[c] : (chars[c-1]+1);
            for (int i=mark,j=chars[c]; i<=j; i++) {
                w[i] = wwidth;
                // For a run starting at s, ww[s] ends as the count of following equal entries, and
                // ww[i-len2] always addresses that start. Interior entries also get counts, but
                // the output loop steps over them.
                if (i>0 && w[i]==w[i-1]) {
                    int len2 = (ww[i]=ww[i-1]+1);
                    ww[i-len2]++;
                }
            }
        }
        // Runs of equal widths are written as "first last width", others as "first [widths]",
        // leaving out anything equal to the default width
        for (int i=0; i<w.length;) {
            // A run start is written as "first last width", or dropped entirely when its width
            // equals the default.
            if (ww[i]>0) {
                if (w[i]!=defaultWidth) {
                    ret.add(PDFNumber.valueOf(i));
                    ret.add(PDFNumber.valueOf(i+ww[i]));
                    ret.add(PDFNumber.valueOf(w[i]));
                }
                // Skips the run's interior entries, whose ww values are not run counts.
                i+=ww[i]+1;
            } else {
                // Collects entries up to the next run start as "first [widths]", trimming trailing
                // default widths. If nothing is left, nothing is written.
                PDFArray array = new PDFArray(5);
                int f = i;
                while (i<ww.length && ww[i]==0)
                    array.add(PDFNumber.valueOf(w[i++]));
                while (array.size()>0 && array.getNumber(array.size()-1).intValue()==defaultWidth)
                    array.remove(array.size()-1);
                if (array.size()>0) {
                    ret.add(PDFNumber.valueOf(f));
                    ret.add(array);
                }
            }
        }
        return ret;
    }

    /**
     * Writes the text as a TJ array. IdentityEncoding uses literal strings and ignores
     * spaceOffset; other encodings use hex strings. count marks the first char not yet written,
     * and pending chars are flushed whenever a number or a dropped character interrupts them.
     */
    void writeTextArray(char[] ch, int offset, int len, int horizontalOffset, int spaceOffset, OutputStream out, Locale locale, boolean visible) throws IOException, PDFException {
        boolean literal = encoding instanceof IdentityEncoding;
        if (encoding instanceof IdentityEncoding)
            spaceOffset = 0;
        FilterOutputStream pso = literal ? PDFString.getLiteralStream(out) : PDFString.getHexStream(out);
        int last = 0, count = 0, code = 0;
        out.write('[');
        for (int i=0; i<len; i++) {
            boolean skip = false, send = false;
            code = ch[offset+i];
            // horizontalOffset is applied before every written glyph and once more after the last
            // one.
            int kern = horizontalOffset;
            int start = i;
            if (code>=0xD800 && code<=0xDBFF) {
                i++;
                code = combineSurrogates(code, ch[offset+i]);
            }
            // Ignorable characters are dropped silently, and characters the font cannot represent
            // are dropped with a warning. In both cases the pending run is flushed first.
            if ((skip=isIgnorable(code)) || (send=!isDefined(code))) {
                if (count<start) {
                    out.write(literal ? '(' : '<');
                    encoding.write(ch, offset+count, start-count, pso);
                    out.write(literal ? ')' : '>');
                }
                count = i;
                if (send) {
                    PDF.LOGGER.warning("FN1","Skipping unknown character '"+(char)code+"' (U+"+Integer.toHexString(code)+")");
                    count++;
                    // The next glyph is then kerned against 0xFFFF rather than the dropped
                    // character. Ignorable characters leave last unchanged, so kerning spans them.
                    last = 0xFFFF;
                } else if (skip) {
                    count++;
                }
                continue;
            }
            kern += getKerning(last, code);
            if (code==32)
                kern += spaceOffset;
            if (kern!=0) {
                if (count<start) {
                    out.write(literal ? '(' : '<');
                    encoding.write(ch, offset+count, start-count, pso);
                    out.write(literal ? ')' : '>');
                }
                count = start;
                // Negated because a TJ number is subtracted from the horizontal position, so a
                // positive kern moves the next glyph right.
                PDFNumber.write(-kern, out);
            }
            last = code;
        }
        if (count<len) {
            out.write(literal ? '(' : '<');
            encoding.write(ch, offset+count, len-count, pso);
            out.write(literal ? ')' : '>');
        }
        if (horizontalOffset!=0) {
            PDFNumber.write(-horizontalOffset, out);
        }
        PDFObject.write("]TJ", out);
    }

    /**
     * Soft hyphen U+00AD, U+FEFF and U+200B-U+200F are never drawn or measured. That range holds
     * the zero width space, non-joiner and joiner, and the left-to-right and right-to-left marks.
     */
    static final boolean isIgnorable(int code) {
        return (code==0xAD || code==0xFEFF || (code>=0x200B && code<=0x200F));
    }
    
    boolean canEmbed() {
        return false;
    }
    
    PDFStream createFontFile(ObjectTable ot) {
        throw new UnsupportedOperationException();
    }
    
    boolean needsWidths() {
        return true;
    }
    
    String getEmbeddingRestrictions() {
        return null;
    }
    
    String getPostScriptName() {
        return getBaseName();
    }
    
    abstract PDFFont getUnderlyingFont();
    
    abstract PDFStream getFontFile();
    
    FontEncoding getEncoding() {
        return encoding;
    }
    
    void setEncoding(FontEncoding enc) {
        encoding = enc;
    }
    
    boolean supportsFeature(String feature) {
        return false;
    }

    /**
     * The return value is used as the new length of the text in ch. Fonts supporting "opentype"
     * are left unchanged and return len.
     */
    public int ligaturize(char[] ch, int offset, int len, Locale locale) {
        if (!supportsFeature("opentype")) {
            if (ligatures==null)
                ligatures = new LigatureProcessor(this);
            return ligatures.ligaturize(ch, offset, len, locale);
        } else {
            return len;
        }
    }

    /**
     * Replaces straight quotes in ch[offset..offset+len) in place and returns true if any char
     * changed. Characters outside the slice are treated as spaces. Languages not listed keep
     * straight quotes (34 and 39).
     */
    public boolean requote(char[] ch, int offset, int len, Locale locale) {
        int quoteCodeLeft  = 34;
        int quoteCodeRight = 34;
        int altCodeLeft    = 39;
        int altCodeRight   = 39;
        boolean dirty = false;
        String language = locale.getLanguage();
        // U+201C and U+201D for double quotes, U+2018 and U+2019 for single.
        if (language.equals("en") || language.equals("nl") || language.equals("it") || language.equals("es") || language.equals("pt") || language.equals("ca")|| language.equals("tr")) {
            quoteCodeLeft  = 8220;
            quoteCodeRight = 8221;
            altCodeLeft    = 8216;
            altCodeRight   = 8217;
        } else if (language.equals("cs") || language.equals("de") || language.equals("sk")) {
            // Low-9 opening quotes U+201E and U+201A, closed with U+201C and U+2018.
            quoteCodeLeft  = 8222;
            quoteCodeRight = 8220;
            altCodeLeft    = 8218;
            altCodeRight   = 8216;
        } else if (language.equals("da") || language.equals("sv") || language.equals("no") || language.equals("fi")) {
            // U+201D on both sides for double quotes, with U+201A and U+2019 for single.
            quoteCodeLeft  = 8221;
            quoteCodeRight = 8221;
            altCodeLeft    = 8218;
            altCodeRight   = 8217;
        } else if (language.equals("pl") || language.equals("hu")) {
            // U+201E opening and U+201D closing, with U+201A and U+2019 for single.
            quoteCodeLeft  = 8222;
            quoteCodeRight = 8221;
            altCodeLeft    = 8218;
            altCodeRight   = 8217;
        }
        // If the font lacks either mark of a pair, that pair falls back to straight quotes.
        if (!isDefined((char)quoteCodeLeft) || !isDefined((char)quoteCodeRight)) {
            quoteCodeLeft  = quoteCodeRight = 34;
        }
        if (!isDefined((char)altCodeLeft) || !isDefined((char)altCodeRight)) {
            altCodeLeft = altCodeRight = 39;
        }
        for (int i=0; i<len; i++) {
            char ch2;
            if (ch[offset+i]=='"') {
                char lc = i==0 ? ' ' : ch[offset+i-1];
                // Opening when at the start, or after whitespace or opening punctuation.
                if (Character.isWhitespace(lc) || Character.getType(lc)==Character.START_PUNCTUATION) {
                    ch2 = (char)quoteCodeLeft;
                } else {
                    // Closing when at the end or before whitespace, or before closing or other
                    // punctuation that is not itself a quote mark. Any other quote is left as is.
                    char nc = i==len-1 ? ' ' : ch[offset+i+1];
                    if (Character.isWhitespace(nc)) {
                        ch2 = (char)quoteCodeRight;
                    } else {
                        int type = Character.getType(nc);
                        if ((type==Character.END_PUNCTUATION || type==Character.OTHER_PUNCTUATION) && nc!=quoteCodeRight && nc!=quoteCodeLeft && nc!='"') {
                            ch2 = (char)quoteCodeRight;
                        } else {
                            continue;
                        }
                    }
                }
            } else if (ch[offset+i]=='\'') {
                // An apostrophe between two letters, as in "don't", always becomes U+2019,
                // whatever the language or font.
                if (i>0 && i<len-1 && Character.isLetter(ch[offset+i-1]) && Character.isLetter(ch[offset+i+1])) {
                    ch2 = '\u2019';
                } else {
                    char lc = i==0 ? ' ' : ch[offset+i-1];
                    if (Character.isWhitespace(lc) || Character.getType(lc)==Character.START_PUNCTUATION) {
                        ch2 = (char)altCodeLeft;
                    } else {
                        char nc = i==len-1 ? ' ' : ch[offset+i+1];
                        if (Character.isWhitespace(nc)) {
                            ch2 = (char)altCodeRight;
                        } else {
                            int type = Character.getType(nc);
                            if ((type==Character.END_PUNCTUATION || type==Character.OTHER_PUNCTUATION) && nc!=altCodeLeft && nc!=altCodeRight && nc!='\'') {
                                ch2 = (char)altCodeRight;
                            } else {
                                continue;
                            }
                        }
                    }
                }
            } else {
                continue;
            }
            ch[offset+i] = ch2;
            dirty = true;
        }
        return dirty;
    }
    
    /**
     * Given a Strings of characters, convert any straight quotes to "smart quotes", based on
     * the language used. Languages without specific conventions, or fonts that do not define
     * the required quote characters, keep straight quotes.
     *
     * The resultant String might be the same objects as <code>s</code>.
     *
     * @param s the String of (Java String index) characters to parse.
     * @param locale the language used
     * @return a String with appropriately smart quotes
     * @see #requote
     */
    public String requote(String s, Locale locale) {
        char[] ch = s.toCharArray();
        // Returns s itself when nothing was changed.
        if (requote(ch, 0, ch.length, locale))
            s = new String(ch, 0, ch.length);
        return s;
    }

    /**
     * Inspect a String of characters and convert ligatures, like FFI, IJ and æ into
     * the individual ligature characters.
     *
     * The resultant String might be the same object as <code>s</code>
     *
     * @param s the String to check
     * @param locale the language used
     * @return a String with appropriate ligatures
     */
    public String ligaturize(String s, Locale locale) {
        char[] ch = s.toCharArray();
        // The returned length bounds the new String.
        return new String(ch, 0, ligaturize(ch, 0, ch.length, locale));
    }

    /**
     * Return a version of this Font with "Italic" in the style. This implementation
     * returns this Font.
     *
     * @return a variation of this Font with "Italic" in the style
     */
    public PDFFont versionItalic() {
        return this;
    }
    
    /**
     * Return a version of this Font with "Bold" in the style. This implementation
     * returns this Font.
     *
     * @return a variation of this Font with "Bold" in the style
     */
    public PDFFont versionBold() {
        return this;
    }
    
    /**
     * Return a version of this Font without "Italic" in the style. This implementation
     * returns this Font.
     *
     * @return a variation of this Font without "Italic" in the style
     */
    public PDFFont versionNonItalic() {
        return this;
    }
    
    /**
     * Return a version of this Font without "Bold" in the style. This implementation
     * returns this Font.
     *
     * @return a variation of this Font without "Bold" in the style
     */
    public PDFFont versionNonBold() {
        return this;
    }
    
    /**
     * Return the regular version of this Font. This implementation returns this Font.
     *
     * @return the regular variation of this Font
     */
    public PDFFont versionRegular() {
        return this;
    }
    
    // Codepoints outside the BMP become their UTF-16 surrogate pair, high surrogate in the upper 16 bits
    static final int toSupplementaryCode(int codepoint) {
        // Example: 0x1F600 gives 0xD83DDE00, which is negative as an int. Values from 0 to 0xFFFF
        // are returned unchanged.
        return (codepoint<0 || codepoint>=0x10000) ? ((codepoint<<6) & 0x3FF0000 | (codepoint & 0x3FF)) - 0x283F2400 : codepoint;
    }
    static final int combineSurrogates(int high, int low) {
        // Subtracting 0xD7C0 rather than 0xD800 folds in the 0x10000 offset. Example: 0xD83D and
        // 0xDE00 give 0x1F600. low is not validated as a low surrogate.
        return ((high-0xD7C0)<<10)|(low&0x3FF);
    }

    /**
     * Return true if this font must be prerendered.
     */
    protected final boolean isPrerenderRequired() {
        return prerenderRequired;
    }

    final void setPrerenderRequired() {
        this.prerenderRequired = true;
    }
    
    /**
     * Records on profile each font feature found. An encoding failure is flagged InvalidFont and
     * rethrown.
     */
    void validateFont(OutputProfile profile) {
        try {
            getEncoding();
        } catch (RuntimeException e) {
            profile.set(OutputProfile.Feature.InvalidFont);
            throw e;
        }
        PDFName subtype = getName("Subtype");
        PDFDictionary descriptor = getDictionary("FontDescriptor");
        PDFStream stream = null;
        boolean symbolic=false, nonsymbolic=false, cid=false;
        if (descriptor!=null) {
            // In a font descriptor, bit 3 (0x04) is Symbolic and bit 6 (0x20) is Nonsymbolic.
            int nLF = descriptor.getNumber("Flags").intValue();
            symbolic = ((nLF & 0x0004) != 0);
            nonsymbolic = ((nLF & 0x0020) != 0);
        }
        if (subtype.is("Type1")) {
            // A Type1 font with no FontDescriptor is treated as one of the standard 14 fonts.
            if (descriptor==null) {
                profile.set(OutputProfile.Feature.FontStandard14);
            } else {
                if (!has("ToUnicode"))
                    profile.set(OutputProfile.Feature.Type1FontWithoutToUnicode);
                if (descriptor.has("FontFile") || (canEmbed() && this instanceof Type1Font)) {
                    profile.set(OutputProfile.Feature.FontType1Embedded);
                    stream = descriptor.getStream("FontFile");
                } else if (descriptor.has("FontFile3") || canEmbed()) {
                    // cff
                    profile.set(OutputProfile.Feature.FontCompactEmbedded);
                    stream = descriptor.getStream("FontFile3");
                } else {
                    profile.set(OutputProfile.Feature.FontType1Unembedded);
                }
                if (isSubsetFont() && !descriptor.has("CharSet")) {
                    profile.set(OutputProfile.Feature.FontType1SubsetWithoutCharset);
                }
            }
        } else if (subtype.is("TrueType")) {
            if (descriptor!=null && (descriptor.has("FontFile2") || canEmbed())) {
                profile.set(OutputProfile.Feature.FontTrueTypeEmbedded);
                stream = descriptor.getStream("FontFile2");
                // The encoding checks are skipped for fonts flagged as prerender-required.
                if (!isPrerenderRequired()) {
                    if (nonsymbolic) {
                        PDFName enc = null;
                        PDFArray diffs = null;
                        if (get("Encoding") instanceof PDFName) {
                            enc = getName("Encoding");
                        } else if (get("Encoding") instanceof PDFDictionary) {
                            PDFDictionary pdict = getDictionary("Encoding");
                            enc = pdict.getName("BaseEncoding");
                            diffs = pdict.getArray("Differences");
                        }
                        // A nonsymbolic TrueType font passes only with a WinAnsiEncoding or
                        // MacRomanEncoding base and no Differences.
                        if (diffs!=null || enc==null || (!enc.is("WinAnsiEncoding") && !enc.is("MacRomanEncoding")))
                            profile.set(OutputProfile.Feature.NonSymbolicTrueTypeWithoutMacRomanOrWinAnsiEncoding);
                    } else if (has("Encoding")) {
                        profile.set(OutputProfile.Feature.SymbolicTrueTypeWithEncodingEntry);
                    }
                }
                if (stream!=null && stream.getDictionary().has("Metadata")) {
                    try {
                        Reader metaData = stream.getDictionary().getMetaData();
                        new XMPValidator(metaData).validate(profile);
                    } catch (Throwable e) {
                        PDF.LOGGER.warning("FN2", "Font XMP MetaData invalid", e);
                        profile.set(OutputProfile.Feature.BadXMPMetaData);
                    }
                }
            } else {
                profile.set(OutputProfile.Feature.FontTrueTypeUnembedded);
            }
        } else if (subtype.is("MMType1")) {
            profile.set(OutputProfile.Feature.FontMultipleMaster);
        } else if (subtype.is("Type3")) {
            profile.set(OutputProfile.Feature.FontType3);
        } else if (subtype.is("Type0")) {
            cid = true;
            profile.set(OutputProfile.Feature.FontType0);
            PDFDictionary df = getArray("DescendantFonts").getDictionary(0);
            PDFName dsubtype = df.getName("Subtype");
            // For Type0, the descriptor and symbolic flags come from the first descendant font,
            // replacing any read above.
            descriptor = df.getDictionary("FontDescriptor");
            if (descriptor!=null) {
                int nLF = descriptor.getNumber("Flags").intValue();
                symbolic = ((nLF & 0x0004) != 0);
                nonsymbolic = ((nLF & 0x0020) != 0);
            }
            if (dsubtype.is("CIDFontType0")) {
                if (descriptor.has("FontFile")) {
                    profile.set(OutputProfile.Feature.CIDFontType1Embedded);
                    stream = descriptor.getStream("FontFile");
                } else if (descriptor.has("FontFile3") || canEmbed()) {
                    profile.set(OutputProfile.Feature.CIDFontCompactEmbedded);
                    stream = descriptor.getStream("FontFile3");
                } else {
                    profile.set(OutputProfile.Feature.CIDFontType1Unembedded);
                }
            } else if (dsubtype.is("CIDFontType2")) {
                if (descriptor.has("FontFile2") || canEmbed()) {
                    profile.set(OutputProfile.Feature.CIDFontTrueTypeEmbedded);
                    stream = descriptor.getStream("FontFile2");
                } else {
                    profile.set(OutputProfile.Feature.CIDFontTrueTypeUnembedded);
                }
                if (!df.has("CIDToGIDMap")) {
                    profile.set(OutputProfile.Feature.CIDFontTrueTypeWithoutCIDToGIDMap);
                }
            }
            if (stream!=null) {
                if (isSubsetFont() && !descriptor.has("CIDSet")) {
                    profile.set(OutputProfile.Feature.CIDFontSubsetWithoutCIDSet);
                }
            }
            
            if (get("Encoding") instanceof PDFStream) {
                PDFDictionary cmapdict = getStream("Encoding").getDictionary();
                // Parsing holds the Encoding stream object's monitor, so other code synchronized
                // on it waits.
                synchronized (get("Encoding")) {
                    try {
                        CMap cmap = new CMap();
                        cmap.parse(getStream("Encoding").getInputStream());
                        int cmapwmode = cmapdict.has("WMode") ? cmapdict.getNumber("WMode").intValue() : 0;
                        if (cmapwmode!=cmap.getWMode()) {
                            profile.set(OutputProfile.Feature.CMapEmbeddedWithInvalidWMode);
                        }
                    } catch (IOException e) {
                        // an unreadable CMap is not reported here
                    }
                }
                PDFDictionary cmapInfo = cmapdict.getDictionary("CIDSystemInfo");
                PDFDictionary fontInfo = df.getDictionary("CIDSystemInfo");
                PDFString cmapRegistry = cmapInfo.getString("Registry");
                PDFString fontRegistry = fontInfo.getString("Registry");
                PDFString cmapOrdering = cmapInfo.getString("Ordering");
                PDFString fontOrdering = fontInfo.getString("Ordering");
                PDFNumber fontSupplement = fontInfo.getNumber("Supplement");
                PDFNumber cmapSupplement = cmapInfo.getNumber("Supplement");
                // The CMap's Registry, Ordering and Supplement must all be present and equal to
                // the descendant font's CIDSystemInfo.
                if (cmapRegistry==null || cmapOrdering==null || cmapSupplement==null || !cmapRegistry.equals(fontRegistry) || !cmapOrdering.equals(fontOrdering) || !cmapSupplement.equals(fontSupplement)) {
                    profile.set(OutputProfile.Feature.CIDSystemInfoAndCMapNotCompatible);
                }
            } else if (get("Encoding") instanceof PDFName) {
                PDFName encoding2 = getName("Encoding");
                // Only Identity-H and Identity-V pass; any other named CMap is flagged.
                if (!encoding2.is("Identity-H") && !encoding2.is("Identity-V")) {
                    profile.set(OutputProfile.Feature.UnembeddedCMap);
                }
            }
        }
        if (getEmbeddingRestrictions()!=null) {
            profile.set(OutputProfile.Feature.FontEmbeddingRestrictions);
        }
        if (getEncoding().isUTF16()) {
            profile.set(OutputProfile.Feature.UTF16Encoding);
        }

        if (stream!=null) {
            if (!stream.getDictionary().has("Metadata")) {
                profile.set(OutputProfile.Feature.FontWithoutMetadata);
            }
            // Only non-CID symbolic TrueType fonts are required to have exactly one cmap subtable.
            if (!cid && symbolic) {
                OpenTypeTables fontInfo = null;
                if (this instanceof OpenTypeFont) {
                    fontInfo = ((OpenTypeFont)this).getOpenTypeTables();
                } else if (this instanceof CIDFont) {
                    fontInfo = ((CIDFont)this).getOpenTypeTables();
                }
                if (fontInfo!=null && fontInfo.isTrueType()) {
                    if (fontInfo.getCmapCount()!=1)
                        profile.set(OutputProfile.Feature.SymbolicTrueTypeWithoutOneEncoding);
                }
            }
        }
    }

    @Override
    void setMetaData(String ms) {
        // Metadata goes on the embedded font file when there is one, otherwise on this font
        // dictionary. getMetaData reads from the same place.
        PDFStream stream = getFontFile();
        if (stream==null) {
            super.setMetaData(ms);
        } else {
            stream.getDictionary().setMetaData(ms);
        }
    }
    
    Reader getMetaData() throws IOException {
        PDFStream stream = getFontFile();
        return stream==null ? super.getMetaData() : stream.getDictionary().getMetaData();
    }
    
    boolean isSubsetFont() {
        // A subset name is six uppercase letters, then '+', then at least one more char, e.g.
        // "ABCDEF+Name". A font without BaseFont is never a subset.
        String base = has("BaseFont") ? getName("BaseFont").getValue() : "";
        boolean subset = base.length()>7 && base.charAt(6)=='+';
        for (int i=0; subset && i<6; i++)
            subset &= Character.isUpperCase(base.charAt(i));
        return subset;
    }
}
