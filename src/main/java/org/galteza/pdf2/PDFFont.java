package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Locale;

/**
 * A PDF Font. <code>PDFFont</code> provides an abstract representation
 * of a font, and is used to write text in a particular font.
 * <code>PDFFont</code> is implemented by classes
 * such as <code>Type1Font</code> and <code>OpenTypeFont</code>.
 */
public abstract class PDFFont extends PDFDictionary {

    private Ligaturizer ligaturizer;
    private FontEncoding encoding;
    /**
     * CIDs recorded at the last onAttach that had an encoding. onAttach compares against this set
     * to decide whether the font file and widths must be rebuilt. It stays null until that first
     * attach.
     */
    private BitSet usedChars;
    /**
     * Only setPrerenderRequired sets this flag, and nothing here clears it.
     */
    private boolean prerenderRequired;
    
    /**
     * Wraps an existing font dictionary. Unlike the no-argument constructor, this does not mark
     * prerendering as required.
     */
    PDFFont(PDFDictionary dict) {
	super(dict,"Font");
    }
    
    /**
     * Every font created from scratch starts with prerendering required.
     */
    PDFFont() {
	super("Font");
	makeReferenceable();
	setPrerenderRequired();
    }

    protected Object clone() {
	PDFFont font = (PDFFont)super.clone();
	// Copied so that the clone's change detection in onAttach runs independently of this font's.
	font.usedChars = usedChars==null ? null : (BitSet)usedChars.clone();
        return font;
    }

    /**
     * Always returns 0.
     */
    public final float getLeft(String text) {
	return 0;
    }

    /**
     * Returns the top of the bounding box of this text.
     * @see #getAscender
     */
    public final float getTop(String text) {
	// Starting at 0 means the result is never below the baseline. Text made only of ignorable
	// characters returns 0.
	int top = 0;
        for (int i=0,len=text.length();i<len;i++) {
            int ch = text.charAt(i);
            if (ch>=0xd800 && ch<=0xdbff) {
                // A high surrogate takes the next char as its low half without checking it. The
                // text must not end with a high surrogate.
                ch = combineSurrogates(ch, text.charAt(++i));
            }
            if (!isIgnorable(ch)) {
		int t = getCharTop(ch);
                if (t>top) {
		    top = t;
		}
            }
        }
	// Metrics are in 1/1000 em. For example, a highest top of 718 returns 0.718, which the caller
	// scales by font size.
	return top/1000f;
    }

    /**
     * Returns the bottom of the bounding box of this text, usually a negative number.
     */
    public final float getBottom(String text) {
	// Non-empty text whose characters are all ignorable leaves this at 0.
	int bot = 0;
	if (text.length()==0) {
	    bot = 10000; // make top<bottom if no elements
	}
        for (int i=0,len=text.length();i<len;i++) {
            int ch = text.charAt(i);
            if (ch>=0xd800 && ch<=0xdbff) {
                ch = combineSurrogates(ch, text.charAt(++i));
            }
            if (!isIgnorable(ch)) {
		int b = getCharBottom(ch);
                if (b<bot) {
		    bot = b;
		}
            }
        }
	return bot/1000f;
    }

    /**
     * Returns the width of this text, which will take kerning into account
     * if there is any. 
     */
    public final float getRight(String text) {
        char[] chars = text.toCharArray();
	return measureWidth(chars, 0, chars.length);
    }

    /**
     * Return the width of the string in this font, including kerning,
     * if any.
     */
    float measureWidth(char[] chars, int off, int len) {
        // Sums widths and pair kerning in 1/1000 em. The first character is kerned against 0.
        int width = 0;
        int last = 0;
        int max = len+off;
        while (off<max) {
            int ch = chars[off++];
            if (ch>=0xd800 && ch<=0xdbff) {
                ch = combineSurrogates(ch, chars[off++]);
            }
            // Ignorable characters other than ZWNJ leave last unchanged, so a pair is still kerned
            // across, for example, a soft hyphen.
            if (!isIgnorable(ch)) {
                width += getCharWidth(ch) + getKerning(last, ch);
                last = ch;
            } else if (ch==0x200c) {
                last = 0; // ZWNJ means don't kern across
            }
        }
        // Two glyphs of width 500 with a kerning of -50 give 950/1000 = 0.95 em.
        return width/1000f;
    }

    int getCharTop(int ch) {
	return getCIDTop(getEncoding().remap(ch));
    }

    int getCharBottom(int ch) {
	return getCIDBottom(getEncoding().remap(ch));
    }

    /**
     * ch here is already an encoded code, so it goes through mapCode rather than remap.
     */
    int getEncodedWidth(int ch) {
        return getCIDWidth(encoding.mapCode(ch));
    }

    abstract int getCIDWidth(int cid);

    /**
     * Return the CID top, in 1/1000 of an em
     */
    abstract int getCIDTop(int cid);

    /**
     * Return the CID bottom, in 1/1000 of an em
     */
    abstract int getCIDBottom(int cid);

    /**
     * Returns the kerning between two CIDs, in units of 1/1000 of an em.
     */
    abstract int getCIDKerning(int left, int right);

    abstract boolean isCIDKeyed();
    
    abstract boolean isVertical();
    
    abstract boolean isEmbeddedProgram();

    /**
     * Return if the given character can be mapped to a glyph in this font.
     * @param ch the character to use
     */
    public final boolean isDefined(char ch) {
	return isDefined((int)ch);
    }

    /**
     * Return if the given Unicode code point can be mapped to a glyph in this font,
     * as determined by the font's encoding.
     * @param cp the char to check.
     */
    public boolean isDefined(int cp) {
	return getEncoding().isDefined(cp);
    }

    /**
     * Return the width for the character.
     * @param ch the character to use
     */
    public final int getCharWidth(char ch) {
	return getCharWidth((int)ch);
    }

    /**
     * Return the width for the character.
     * @param cp the unicode code point of the single character 
     */
    public int getCharWidth(int cp) {
	return getCIDWidth(getEncoding().remap(cp));
    }

    /**
     * Returns the base name of this font.
     */
    public String getBaseName() {
        return getName("BaseFont").getName();
    }

    /**
     * Returns the kerning adjustment between two characters, in
     * units of 1/1000 of an em.
     */
    public final int getKerning(char ch1, char ch2) {
	return getKerning((int)ch1, (int)ch2);
    }

    /**
     * Returns the kerning adjustment between two characters, in
     * units of 1/1000 of an em.
     * @param cp1 the unicode code point of the left character 
     * @param cp2 the unicode code point of the right character 
     */
    public int getKerning(int cp1, int cp2) {
	return getCIDKerning(encoding.remap(cp1), encoding.remap(cp2));
    }

    /**
     * Always returns true.
     */
    public final boolean isHorizontal() {
	return true;
    }

    /**
     * Returns <code>true</code> if this is a monospace font.
     */
    public abstract boolean isMonospace();

    /**
     * Returns the height of the font's ascender.
     * The ascender is the maximum height above the baseline in the font.
     */
    public abstract float getAscender();

    /**
     * Returns the height of the font's descender.
     * The descender is the minimum depth below the baseline in the font.
     */
    public abstract float getDescender();

    /**
     * Returns the default leading for this font. The leading is usually
     * the recommended spacing to use between different lines of text.
     * @see #getAscender
     * @see #getDescender
     */
    public abstract float getDefaultLeading();
    
    /**
     * Returns the thickness of the underline.
     */
    public abstract float getUnderlineThickness();
    
    /**
     * Returns the underline position relative to the baseline.
     */
    public abstract float getUnderlinePosition();
    
    /**
     * Returns the thickness of the strikeout.
     */
    public abstract float getStrikeoutThickness();
    
    /**
     * Returns the strikeout position relative to the baseline.
     */
    public abstract float getStrikeoutPosition();
    
    /**
     * Returns the subscripted text size
     */
    public abstract float getSubscriptSize();
    
    /**
     * Returns the superscripted text offset
     */
    public abstract float getSuperscriptPosition();
    
    /**
     * Returns the subscripted text offset
     */
    public abstract float getSubscriptPosition();
    
    /**
     * Writes the encoding, then rebuilds the font file and widths only when the set of used CIDs
     * changed since the previous attach. Fonts that are LoadedFont skip this step.
     */
    synchronized void onAttach(XRefTable xref) {
        super.onAttach(xref);
        if (encoding!=null && !(this instanceof LoadedFont)) {
            // This must run before usedCids is read, so the comparison below sees the CIDs just
            // written.
            encoding.writeEncoding(this);
            BitSet newBitSet = encoding.usedCids();
            if (newBitSet!=null && !newBitSet.equals(usedChars)) {
                // A partially embeddable font is regenerated only if it is already subset-named or
                // has no font file yet.
                if (allowsPartialEmbedding() && (isSubsetFont() || getFontFileStream()==null)) {
                    createFontFile(xref);
                }
                if (supportsWidthMetrics()) {
                    // A complete encoding gets FirstChar/LastChar/Widths on this dictionary. Any
                    // other encoding gets a W array on the first descendant font.
                    if (encoding.isComplete()) {
                        PDFDictionary dict = createWidthsDictionary(encoding);
                        put("FirstChar", dict.get("FirstChar"));
                        put("LastChar", dict.get("LastChar"));
                        put("Widths", dict.get("Widths"));
                    } else {
                        PDFDictionary cid = getArray("DescendantFonts").getDictionary(0);
                        cid.put("W",createWidthsArray(encoding.usedCids(), 0));
                    }
                }
            }
            if (newBitSet!=null) {
                // Stored as a copy, so later additions to the encoding's set still register as a
                // change on the next attach.
                usedChars = (BitSet)newBitSet.clone();
            }
        }
        // Requires getFontFileStream() to be non-null at this point. Metadata already on the
        // stream is kept, not replaced.
        if (allowsPartialEmbedding() && getDocument().getBasicOutputProfile().isDenied(OutputProfile.Feature.FontWithoutMetadata)) {
            PDFStream fontfile = getFontFileStream();
            if (!fontfile.getDict().containsKey("Metadata")) {
                fontfile.getDict().setMetaData(createMetadataXml());
            }
        }
    }

    /**
     * If codes 32..126 map to nonzero CIDs and all others map to 0, this gives FirstChar 32,
     * LastChar 126 and 95 widths. Unmapped codes between first and last still get the width of CID
     * 0.
     */
    private PDFDictionary createWidthsDictionary(FontEncoding encoding) {
        int first = 0;
        int last = 0;
        // If no code below 255 maps to a CID, first stops at 255 and the range is the single code
        // 255.
        for (first=0;first<255&&encoding.mapCode(first)==0;first++) {}
        for (last=255;last>first&&encoding.mapCode(last)==0;last--) {}
        PDFDictionary dict = new PDFDictionary();
        dict.put("FirstChar", new PDFNumber(first));
        dict.put("LastChar", new PDFNumber(last));
        PDFArray widths = new PDFArray(last-first+1);
        dict.put("Widths",widths);
        for (int i=first;i<=last;i++) {
            widths.add(new PDFNumber(getCIDWidth(encoding.mapCode(i))));
        }
        return dict;
    }

    /**
     * The bitset must have at least one bit set, or indexing the last used CID fails. Widths of 0
     * are written as defwidth.
     */
    private PDFArray createWidthsArray(BitSet bitset, int defwidth) {
        PDFArray widths = new PDFArray(20);

        // Collect the used CIDs, then record the width of every CID up to the highest
        // one, counting runs of identical widths. Runs are written as "first last width",
        // other stretches as "first [w1 w2 ...]" with trailing default widths omitted.
        
        int count = 0;
        for (int i=0;i<bitset.length();i++) {
            if (bitset.get(i)) {
                count++;
            }
        }
        int[] used = new int[count];
        int pos = 0;
        for (int i=0;i<bitset.length();i++) {
            if (bitset.get(i)) {
                used[pos++] = i;
            }
        }
        // Index runs up to the highest used CID. Each gap between used CIDs takes the width of the
        // used CID that ends it. Slots below the first used CID stay 0.
        int[] cids = new int[used[used.length-1] + 1];
        int[] short_runs = new int[cids.length];
        for (int i=0;i<used.length;i++) {
            int w = getCIDWidth(used[i]);
            if (w == 0) w = defwidth;
            int start = i==0 ? used[i] : used[i-1]+1;
            int end = used[i];
            for (int j=start;j<=end;j++) {
                cids[j] = w;
                // For a run of equal widths, each later slot holds its distance from the run
                // start, and the start slot holds the count of slots after it. For example, three
                // equal widths at 3..5 give short_runs[3]=2.
                if (j>0&&cids[j]==cids[j-1]) { //ie run starting at j-1
                    short_runs[j] = short_runs[j-1] + 1;
                    short_runs[j-short_runs[j]]++;
                }
            }
        }

        // Example: with used CIDs 3,4,5 at width 500, CID 7 at 600 and defwidth 0, cids is
        // [0,0,0,500,500,500,600,600]. The result is [3 5 500 6 7 600], and the leading zeros
        // produce nothing.
        for (int i=0;i<short_runs.length;) {
            if (short_runs[i]>0) {
                if (cids[i] != defwidth) {
                    widths.add(new PDFNumber(i));
                    int div = i+short_runs[i];
                    widths.add(new PDFNumber(div));
                    widths.add(new PDFNumber(cids[i]));
                }
                // Skips the start slot and the short_runs[i] slots that follow it.
                i+=short_runs[i]+1;
            } else {
                PDFArray array = new PDFArray(5);
                int off = i;
                for (;i<short_runs.length&&short_runs[i]==0;) {
                    array.add(new PDFNumber(cids[i++]));
                }
                // Trailing default widths are dropped, so a stretch made only of defaults writes
                // nothing.
                while (array.size()>0 && array.getNumber(array.size()-1).getInt()==defwidth) {
                    array.remove(array.size()-1);
                }
                if (array.size()>0) {
                    widths.add(new PDFNumber(off));
                    widths.add(array);
                }
            }
        }
        return widths;
    }

    /**
     * Write a section of text in this font using the TJ operator.
     * @param chars the characters to write
     * @param off the offset within <code>chars</code>
     * @param len the number of characters to write
     * @param tracking the signed tracking to add to each character, including the last
     * @param wordspacing the signed wordspacing to add to each space
     * @param out the OutputStream to write to
     * @param language the language of this text
     * @param writelittleendian unused
     */
    void writeText(char[] chars, int off, int len, 
                    int tracking, int wordspacing,
		    OutputStream out, Locale language, boolean writelittleendian) 
            throws IOException, FontException {

	// Simple encodings are written as escaped literal strings in parentheses. All others are
	// written as hex strings in angle brackets.
	boolean simple = encoding instanceof SimpleFontEncoding;

        int prevchar = 0;
        int lastcut = 0; // text sent so far

        // Word spacing is not applied for simple encodings
        if (encoding instanceof SimpleFontEncoding) {
            wordspacing = 0;
        }
        FilterOutputStream escapestream = simple ? PDFString.createEscapingStream(out) : PDFString.createHexStream(out);

        // Builds one TJ array. In TJ a number is subtracted from the horizontal position in 1/1000
        // text space, so extra space is written as a negative number.
        out.write('[');
        for (int i=0;i<len;i++) {
            int ch = chars[off+i];
            int start = i;
            if (ch>=0xd800 && ch<=0xdbff) { // surrogates
                i++;
                ch = combineSurrogates(ch, chars[off+i]);
            }
            boolean ignorable = false;
            boolean rawchar = true;
	    int kerning = 0;
	    
            if (ignorable = isIgnorable(ch)) {
                // ignorable characters are skipped
            } else if (!isDefined(ch)) {
                rawchar = false;
            } else {
                // Tracking is added before every defined character, including the first. Word
                // spacing is added only before U+0020.
                kerning = getKerning(prevchar,ch) +tracking;
                if (ch==0x20) {
                    kerning += wordspacing;
                }
            }
            // lastcut marks the first character not yet written. Pending text is flushed before
            // any adjustment, skipped character or ignorable character.
            if (!rawchar || ignorable || kerning!=0) {
                if (lastcut<start) {
                    out.write(simple ? '(' : '<');
                    encoding.encodeText(chars,off+lastcut,start-lastcut,escapestream);
                    out.write(simple ? ')' : '>');
                }
                lastcut = start;
                if (kerning != 0) {
                    PDFNumber.writeInt(-kerning,out);
                }
            }
            if (!rawchar) {
                PDF.reportWarning("FN1","Skipping unknown character '"+((char)ch)+"' (U+"+Integer.toHexString(ch)+")");
                lastcut = i+1;
                // After an unknown character, the next character is kerned against 0xffff rather
                // than the character before the gap.
                prevchar = 0xffff;
            } else if (ignorable) {
                // Ignorable characters are dropped from the output but leave prevchar unchanged.
                lastcut = i+1;
            } else {
                prevchar = ch;
            }
        }
        // Writes whatever follows the last cut.
        if (lastcut<len) {
            out.write(simple ? '(' : '<');
            encoding.encodeText(chars,off+lastcut,len-lastcut,escapestream);
            out.write(simple ? ')' : '>');
        }
        // This trailing number applies the tracking after the last character as well.
        if (tracking!=0) {
	    PDFNumber.writeInt(-tracking,out);
	}
        PDFObject.writeString("]TJ", out);
    }

    /**
     * Soft hyphen U+00AD, U+FEFF and U+200B..U+200F.
     */
    static final boolean isIgnorable(int ch) {
        return ch==173 || ch==65279 || (ch>=8203&&ch<=8207);
    }

    /**
     * Subclasses that return true here are also reached through createFontFile, getFontFileStream,
     * getCopyright and getUsageTerms from onAttach.
     */
    boolean allowsPartialEmbedding() { return false; }

    PDFStream createFontFile(XRefTable xref) {
        throw new UnsupportedOperationException();
    }

    boolean supportsWidthMetrics() {
        return true;
    }
    
    String getEmbeddingRestrictions() {
        return null;
    }

    String getDisplayName() { return getBaseName(); }
    
    abstract PDFFont getUnderlyingFont();
    
    abstract PDFStream getFontFileStream();

    /**
     * Whether the font is italic, from the Italic flag of its descriptor
     */
    boolean isItalic() {
        return hasFlag(64);
    }

    /**
     * Whether the font is bold, from the ForceBold flag of its descriptor
     */
    boolean isBold() {
        return hasFlag(1<<18);
    }

    /**
     * Whether the font has serifs, from the Serif flag of its descriptor
     */
    boolean isSerif() {
        return hasFlag(2);
    }

    private boolean hasFlag(int flag) {
        PDFDictionary fd = getDictionary("FontDescriptor");
        PDFNumber flags = (fd==null) ? null : fd.getNumber("Flags");
        return flags!=null && (flags.intValue() & flag) != 0;
    }

    /**
     * The name form fields use for the font: the base font name
     */
    String getShortName() {
        return getBaseName();
    }

    /**
     * The TextEncoding of the font's built-in encoding, or null if it has none of its own
     */
    TextEncoding getTextEncoding() {
        return null;
    }

    FontEncoding getEncoding() {
        return encoding;
    }

    void setEncoding(FontEncoding encoding) {
        this.encoding = encoding;
    }

    /**
     * Return true if this font supports the named feature. Default is false.
     */
    boolean supportsFeature(String feature) {
        return false;
    }

    /**
     * Process a character array, substituting ligatures where appropriate.
     * If the font supports the "opentype" feature the array is left unchanged.
     * @param chars the array to process
     * @param off the offset to read chars from
     * @param len the number of characters to process
     * @param language the language to use.
     * @return the length of output
     */
    public int ligaturize(char[] chars, int off, int len, Locale language) {
        // The Ligaturizer is created on first use and reused afterwards. Fonts supporting
        // "opentype" return len unchanged.
        if (!supportsFeature("opentype")) {
            if (ligaturizer==null) {
                ligaturizer = new Ligaturizer(this);
            }
            return ligaturizer.ligaturize(chars, off, len, language);
        }
        return len;
    }

    /**
     * Process a character array, replacing straight quotes with
     * the typographic quotes for the language, if the font defines them.
     */
    public boolean requote(char[] chars, int off, int len, Locale language) {
        int ltdq = '"', rtdq = '"', ltsq = '\'', rtsq = '\'';
        boolean changed = false;
        // language must be non-null. Languages not listed keep straight quotes.
        String s = language.getLanguage();
        if (s.equals("en") || s.equals("nl") || s.equals("it") || s.equals("es") || s.equals("pt") || s.equals("ca") || s.equals("tr")) {
            ltdq = 0x201c; rtdq = 0x201d; ltsq = 0x2018; rtsq = 0x2019;
        } else if (s.equals("cs") || s.equals("de") || s.equals("sk")) {
            ltdq = 0x201e; rtdq = 0x201c; ltsq = 0x201a; rtsq = 0x2018;
        } else if (s.equals("da") || s.equals("sv") || s.equals("no") || s.equals("fi")) {
            ltdq = 0x201d; rtdq = 0x201d; ltsq = 0x201a; rtsq = 0x2019;
        } else if (s.equals("pl") || s.equals("hu")) {
            ltdq = 0x201e; rtdq = 0x201d; ltsq = 0x201a; rtsq = 0x2019;
        }

        // Both quotes of a pair must be defined, otherwise both stay straight.
        if (!isDefined((char)ltdq) || !isDefined((char)rtdq)) {
            ltdq = rtdq = '"';
        }
        if (!isDefined((char)ltsq) || !isDefined((char)rtsq)) {
            ltsq = rtsq = '\'';
        }

        for (int i=0;i<len;i++) {
            if (chars[off+i]=='\"') {
                // The ends of the range count as whitespace, so a quote at the start opens and one
                // at the end closes.
                char prev = i==0 ? ' ' : chars[off+i-1];
                char next = i==len-1 ? ' ' : chars[off+i+1];
                if (Character.isWhitespace(prev) || Character.getType(prev)==Character.START_PUNCTUATION) {
                    // Left double quote
                    chars[off+i] = (char)ltdq;
                    changed = true;
                } else if (Character.isWhitespace(next)) { 
                    // Right double quote - based on space afterwards
                    chars[off+i] = (char)rtdq;
                    changed = true;
                } else {
                    int type = Character.getType(next);
                    // Otherwise the quote is left straight, for example between two letters.
                    if ((type==Character.END_PUNCTUATION || type==Character.OTHER_PUNCTUATION) && next!=rtdq && next!=ltdq && next!='\"') {
                        chars[off+i] = (char)rtdq;
                        changed = true;
                    }
                }
            } else if (chars[off+i]=='\'') {
                // A single quote between two letters becomes U+2019 in every language, before the
                // quote pair is considered.
                if (i>0 && i<len-1 && Character.isLetter(chars[off+i-1]) && Character.isLetter(chars[off+i+1])) {
                    chars[off+i] = '\u2019'; // apostrophe
                    changed = true;
                } else {
                    char prev = i==0 ? ' ' : chars[off+i-1];
                    char next = i==len-1 ? ' ' : chars[off+i+1];
                    if (Character.isWhitespace(prev) || Character.getType(prev)==Character.START_PUNCTUATION) {
                        // Left single quote
                        chars[off+i] = (char)ltsq;
                        changed = true;
                    } else if (Character.isWhitespace(next)) { 
                        // Right single quote - based on space afterwards
                        chars[off+i] = (char)rtsq;
                        changed = true;
                    } else {
                        int type = Character.getType(next);
                        if ((type==Character.END_PUNCTUATION || type==Character.OTHER_PUNCTUATION) && next!=rtsq && next!=ltsq && next!='\'') {
                            chars[off+i] = (char)rtsq;
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Process a String, replacing straight quotes with
     * the typographic quotes for the language.
     */
    public String requote(String text, Locale language) {
        char[] chars = text.toCharArray();
        // The original String instance is returned when nothing changed.
        if (requote(chars, 0, chars.length, language)) {
            text = new String(chars, 0, chars.length);
        }
        return text;
    }

    /**
     * Process a String, substituting ligatures where appropriate.
     */
    public String ligaturize(String text, Locale language) {
        char[] chars = text.toCharArray();
        // Ligatures can shorten the text, so only the returned length is kept.
        return new String(chars, 0, ligaturize(chars, 0, chars.length, language));
    }

    /**
     * Return the italic version of this font. This implementation returns the font itself.
     * @see PDFFont#versionRegular
     */
    public PDFFont versionItalic() {
        return this;
    }

    /**
     * Return the bold version of this font. This implementation returns the font itself.
     * @see PDFFont#versionRegular
     */
    public PDFFont versionBold() {
        return this;
    }

    /**
     * Return the non-bold version of this font. This implementation returns the font itself.
     */
    public PDFFont versionNonBold() {
        return this;
    }

    /**
     * Return the non-italic version of this font. This implementation returns the font itself.
     */
    public PDFFont versionNonItalic() {
        return this;
    }

    /**
     * Return the same font but without italic or bold set.
     * This implementation returns the font itself.
     * @see PDFFont#versionBold
     * @see PDFFont#versionItalic
     */
    public PDFFont versionRegular() {
        return this;
    }

    /**
     * The UTF-16 form of a code point: the code point itself below U+10000, otherwise the two
     * surrogates as high&lt;&lt;16|low (the reverse of toCodePoint)
     */
    static final int toUTF16(int cp) {
        if (cp < 0x10000) {
            return cp;
        }
        cp -= 0x10000;
        return ((0xd800 + (cp >> 10)) << 16) | (0xdc00 + (cp & 0x3ff));
    }

    static final int toCodePoint(int i) {
        if (i>=0 && i<0x10000) {
            // Values in 0..0xFFFF are returned unchanged.
            return i;
        }
        return ((i<<6) & 0x3ff0000 | i&0x3ff) - 675226624;
    }

    static final int combineSurrogates(int hi, int lo) {
        // 0xd7c0 is 0xd800 - 0x40, which folds in the +0x10000 offset. For example, 0xD83D and
        // 0xDE00 give (0x7D<<10)|0x200 = 0x1F600.
        return ((hi-0xd7c0)<<10) | (lo&0x3ff);
    }

    /**
     * True if text in this font should be pre-rendered.
     */
    protected final boolean isPrerenderRequired() {
        return prerenderRequired;
    }

    final void setPrerenderRequired() {
        prerenderRequired = true;
    }

    String getUsageTerms() {
        throw new UnsupportedOperationException();
    }

    String getCopyright() {
        throw new UnsupportedOperationException();
    }

    void checkProfile(OutputProfile profile) {
        // Marks on the profile the features this font's dictionaries use, for conformance
        // checking.
        PDFName st = getName("Subtype");
        PDFDictionary fd = getDictionary("FontDescriptor");

        PDFStream fontFile = null;
        boolean embedded = false;
        boolean is_symbolic = false;
        if (fd!=null) {
            // The bit with value 4 sets embedded, and the bit with value 32 sets is_symbolic.
            embedded = (fd.getNumber("Flags").getInt()&4) != 0;
            is_symbolic = (fd.getNumber("Flags").getInt()&32) != 0;
        }

        if (st.equals("Type1")) {
            if (fd==null) {
                // A Type1 font without a descriptor is counted as one of the standard 14.
                profile.set(OutputProfile.Feature.FontStandard14);
            } else {
                if (!containsKey("ToUnicode")) {
                    profile.set(OutputProfile.Feature.Type1FontWithoutToUnicode);
                }
                // Partially embeddable fonts count as embedded even before their font file is
                // written. Type1Font counts as Type1, any other as compact.
                if (fd.containsKey("FontFile") || (allowsPartialEmbedding()&&this instanceof Type1Font)) {
                    profile.set(OutputProfile.Feature.FontType1Embedded);
                    fontFile = fd.getStream("FontFile");
                } else if (fd.containsKey("FontFile3") || allowsPartialEmbedding()) {
                    profile.set(OutputProfile.Feature.FontCompactEmbedded);
                    fontFile = fd.getStream("FontFile3");
                } else {
                    profile.set(OutputProfile.Feature.FontType1Unembedded);
                }
                if (isSubsetFont()&&!fd.containsKey("CharSet")) {
                    // We have a Type1 Font Subset, make sure the CharSet entry exists
                    profile.set(OutputProfile.Feature.FontType1SubsetWithoutCharset);
                }
            }
        } else if (st.equals("TrueType")) {
            if (fd==null || (!fd.containsKey("FontFile2")&&!allowsPartialEmbedding())) {
                profile.set(OutputProfile.Feature.FontTrueTypeUnembedded);
            } else {
                profile.set(OutputProfile.Feature.FontTrueTypeEmbedded);
                fontFile = fd.getStream("FontFile2");
                if (is_symbolic) {
                    if (fd.containsKey("Encoding")) {
                        PDFName encoding = null;
                        if (fd.get("Encoding") instanceof PDFName) {
                            encoding = fd.getName("Encoding");
                        } else {
                            if (fd.get("Encoding") instanceof PDFDictionary) {
                                if (fd.getDictionary("Encoding").containsKey("BaseEncoding")) {
                                    encoding = fd.getDictionary("Encoding").getName("BaseEncoding");
                                }
                            }
                        }
                        if (!(fd.get("Encoding") instanceof PDFDictionary) || !fd.getDictionary("Encoding").containsKey("Differences") ||
                           encoding==null || (!encoding.equals("WinAnsiEncoding") && !encoding.equals("MacRomanEncoding"))) {
                            profile.set(OutputProfile.Feature.NonSymbolicTrueTypeWithoutMacRomanOrWinAnsiEncoding);
                        }
                    }
                } else if (fd.containsKey("Encoding")) {
                    profile.set(OutputProfile.Feature.SymbolicTrueTypeWithEncodingEntry);
                }
            }
        } else if (st.equals("MMType1")) {
            profile.set(OutputProfile.Feature.FontMultipleMaster);
        } else if (st.equals("Type3")) {
            profile.set(OutputProfile.Feature.FontType3);
        } else if (st.equals("Type0")) {
            profile.set(OutputProfile.Feature.FontType0);
            PDFDictionary descendant = getArray("DescendantFonts").getDictionary(0);
            st = descendant.getName("Subtype");
            fd = descendant.getDictionary("FontDescriptor");
            if (fd!=null) {
                // For Type0, both flags are re-read from the descendant's descriptor, replacing
                // the top-level values.
                embedded = (fd.getNumber("Flags").getInt()&4) != 0;
                is_symbolic = (fd.getNumber("Flags").getInt()&32) != 0;
            }

            if (st.equals("CIDFontType0")) {
                if (fd.containsKey("FontFile")) {
                    profile.set(OutputProfile.Feature.CIDFontType1Embedded);
                    fontFile = fd.getStream("FontFile");
                }  else if (fd.containsKey("FontFile3") || allowsPartialEmbedding()) {
                    profile.set(OutputProfile.Feature.CIDFontCompactEmbedded);
                    fontFile = fd.getStream("FontFile3");
                } else {
                    profile.set(OutputProfile.Feature.CIDFontType1Unembedded);
                }
            } else if (st.equals("CIDFontType2")) {
                if (fd.containsKey("FontFile2") || allowsPartialEmbedding()) {
                    profile.set(OutputProfile.Feature.CIDFontTrueTypeEmbedded);
                    fontFile = fd.getStream("FontFile2");
                    if (is_symbolic) {
                        if (fd.containsKey("Encoding")) {
                            PDFName encoding = null;
                            if (fd.get("Encoding") instanceof PDFName) {
                                encoding = fd.getName("Encoding");
                            } else {
                                if (fd.get("Encoding") instanceof PDFDictionary) {
                                    if (fd.getDictionary("Encoding").containsKey("BaseEncoding")) {
                                        encoding = fd.getDictionary("Encoding").getName("BaseEncoding");
                                    }
                                }
                            }
                            if (!(fd.get("Encoding") instanceof PDFDictionary) || !fd.getDictionary("Encoding").containsKey("Differences") ||
                               encoding==null || (!encoding.equals("WinAnsiEncoding") && !encoding.equals("MacRomanEncoding"))) {
                                profile.set(OutputProfile.Feature.NonSymbolicTrueTypeWithoutMacRomanOrWinAnsiEncoding);
                            }
                        }
                    } else if (fd.containsKey("Encoding")) {
                        profile.set(OutputProfile.Feature.SymbolicTrueTypeWithEncodingEntry);
                    }
                } else {
                    profile.set(OutputProfile.Feature.CIDFontTrueTypeUnembedded);
                }
                if (!descendant.containsKey("CIDToGIDMap")) {
                    profile.set(OutputProfile.Feature.CIDFontTrueTypeWithoutCIDToGIDMap);
                }
            }

            if (isSubsetFont()&&!fd.containsKey("CIDSet")) {
                profile.set(OutputProfile.Feature.CIDFontSubsetWithoutCIDSet);
            }

            if (get("Encoding") instanceof PDFStream) {
                PDFDictionary cmapdict = getStream("Encoding").getDict();
                // Check the WMode of the embedded CMap matches its dictionary
                try {
                    // The Encoding stream is locked while it is decoded. An unreadable CMap raises
                    // no WMode flag.
                    synchronized(get("Encoding")) {
                        CMap cmap = new CMap();
                        cmap.parse(getStream("Encoding").getDecodedStream());
                        if (cmapdict.getNumber("WMode").getInt() != cmap.getWMode()) {
                            profile.set(OutputProfile.Feature.CMapEmbeddedWithInvalidWMode);
                            
                        }
                    }
                } catch (IOException e) {
                    // Ignore
                }
                PDFDictionary encodesi = cmapdict.getDictionary("CIDSystemInfo");
                PDFDictionary fontsi = descendant.getDictionary("CIDSystemInfo");

                PDFString registry1 = encodesi.getString("Registry");
                PDFString registry2 = fontsi.getString("Registry");
                PDFString order1= encodesi.getString("Ordering");
                PDFString order2 = fontsi.getString("Ordering");
                PDFNumber supplement1 = fontsi.getNumber("Supplement");
                PDFNumber supplement2 = encodesi.getNumber("Supplement");
                // Flagged when the CMap lacks Registry, Ordering or Supplement, or when any of
                // them differs from the descendant's CIDSystemInfo.
                if (registry1==null || order1==null || supplement2==null || 
                   !registry1.equals(registry2) || !order1.equals(order2) || !supplement2.equals(supplement1)) {
                    profile.set(OutputProfile.Feature.CIDSystemInfoAndCMapNotCompatible);
                }
            }
        }

        if (getEmbeddingRestrictions()!=null) {
            profile.set(OutputProfile.Feature.FontEmbeddingRestrictions);
        }

        if (getEncoding().isUtf16()) {
            profile.set(OutputProfile.Feature.UTF16Encoding);
        }

	// With no font file stream, the metadata and cmap encoding checks are skipped.
	if (fontFile!=null) {
	    if (!fontFile.getDict().containsKey("Metadata")) {
		profile.set(OutputProfile.Feature.FontWithoutMetadata);
	    }

            if (embedded) {
                OpenTypeFontData cmap = null;
                if (this instanceof OpenTypeFont) {
                    cmap = ((OpenTypeFont)this).getFontData();
                } else
                if (this instanceof LoadedFont && ((LoadedFont)this).getOpenTypeFont()!=null) {
                    cmap = ((LoadedFont)this).getOpenTypeFont().getFontData();
                }
                // Flagged when the font's cmap encoding ID is anything other than 1.
                if (cmap!=null && cmap.getEncodingId()!=1) {
                    profile.set(OutputProfile.Feature.SymbolicTrueTypeWithoutOneEncoding);
                }
            }
	}
    }

    /**
     * Builds XMP metadata for the font file. This relies on subclass overrides of getCopyright and
     * getUsageTerms. It returns null if writing fails.
     */
    private String createMetadataXml() {
        String fontname = getBaseName();
        String copyright = getCopyright();
        String usageterms = getUsageTerms();
        XMPMetadata metadata = new XMPMetadata();
        metadata.setPrefixedProperty("xmpRights:Owner", null);
        metadata.setPrefixedProperty("xmpRights:Marked", "true");
        metadata.setPrefixedProperty("xmp:Title", fontname);
	if (copyright!=null && copyright.length()>0) {
	    metadata.setPrefixedProperty("xmpRights:Copyright", copyright);
	}
	if (usageterms!=null && usageterms.length()>0) {
	    metadata.setPrefixedProperty("xmpRights:UsageTerms", usageterms);
        }
        metadata.setPrefixedProperty("xmp:MetadataDate", PDFString.formatDate(Calendar.getInstance()));
        try {
            StringWriter w = new StringWriter();
            metadata.write(w);
            w.flush();
            return w.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Checks the FontName in the font descriptor for a six-character prefix
     * followed by a "+".
     */
    boolean isSubsetFont() {
        PDFDictionary fd = getDictionary("FontDescriptor");
        boolean subset = false;
        if (fd!=null) {
            String fontname = fd.containsKey("FontName") ? fd.getName("FontName").getName() : "";
            // Requiring a length over 7 means at least one character must follow the '+'.
            subset = fontname.length()>7 && fontname.charAt(6)=='+';
            for (int i=0;subset && i<6;i++) {
                subset = Character.isUpperCase(fontname.charAt(i));
            }
        }
        return subset;
    }
}
