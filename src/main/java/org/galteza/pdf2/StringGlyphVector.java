/*
 * Turns a String into font glyphs, measures them, splits them into lines and writes them as a PDF
 * TJ text operator. The constructor maps each code point through the font encoding to a CID and
 * builds up a running width scaled by font size and stretch. It records in glyphWidths the width
 * reached before each glyph. split reads those prefix widths to choose a break, and the tail
 * shares the same glyph and width arrays through its own offset. split and trimTrailingSpaces
 * clear the cached text, which getText rebuilds on demand.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.CharConversionException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * A PDFGlyphVector of glyphs created from a String, using a Font, Style and Locale.
 */
final class StringGlyphVector extends PDFGlyphVector {

    /**
     * Cached text for getText; it is set to null whenever split or trimTrailingSpaces changes the
     * visible glyph range.
     */
    private String text;
    /**
     * Entry i holds the accumulated width of all glyphs before glyph i. It is indexed with off and
     * shared by every vector split from the same original.
     */
    private float[] glyphWidths;

    /**
     * Create a StringGlyphVector for the given text, using the given font,
     * Style and Locale.
     */
    StringGlyphVector(PDFStyle astyle, PDFFont afont, Locale alocale, String text) throws CharConversionException {
        super(astyle, afont, alocale);
        this.text = text;

        // First convert the input String to the list of codepoints
        char[] chars = text.toCharArray();
        int length;
        // With the "opentype" feature the characters are kept as they are; otherwise locale
        // substitutions may shorten the array, and only the returned prefix is used.
        if (astyle.getFontFeature("opentype")) {
            length = chars.length;
        } else {
            // Make some initial substitutions based on the Locale, which may
            // shorten the text. The new length is returned.
            length = afont.getProgram().substitute(chars, 0, chars.length, alocale, astyle.getFontFeature("latinligatures"));
        }
        // Sized to the char count, but len can end up smaller because each surrogate pair becomes
        // one code point.
        int[] codes = new int[length];
        len = 0;
        for (int j=0;j<length;) {
            int c = chars[j++];
            // A high surrogate also consumes the following char, so the two are combined into a
            // single code point.
            if (c >= 0xD800 && c <= 0xDBFF) c = PDFFont.combineSurrogates(c,chars[j++]);
            // j has already been advanced, so the position in the message is one past the
            // offending char.
            if (c == 0) {
                throw new CharConversionException("Illegal Unicode character U+0 at "+j+" in "+text);
            }
            codes[len++] = c;
        }

        this.glyphs = new Glyph[len];
        float fs = astyle.getFontSize();
        float hs = astyle.getTextStretch();
        float tc = astyle.getTrackKerning();
        Glyph prev = null;
        this.glyphWidths = new float[len];

        FontEncoding enc = afont.getEncoding();
        for (int ix=0;ix<len;ix++) {
            int c = codes[ix];
            int cid = enc.cidFor(c);
            this.glyphs[ix] = new Glyph(c, cid);
            // The width is recorded before this glyph's own advance is added. An invisible glyph
            // therefore gets the same value as the next visible one.
            glyphWidths[ix] = this.basewidth;
            if (!this.glyphs[ix].invisible) {
                if (cid == 0)
                    throw new CharConversionException("No encoding for U+"+Integer.toHexString(c)+" in "+afont.getBaseName());
                // Glyph widths are in thousandths of the font size: a width of 500 at size 12 with
                // stretch 1 adds 6.
                basewidth += afont.getCIDWidth(cid) * fs * hs / 1000;
                // prev is only updated for visible glyphs, so kerning pairs skip invisible ones.
                float kern = (prev==null || !kerned) ? 0 : afont.getCIDKerning(prev.cid, cid);
                kern += tc;
                if (kern!=0)
                    basewidth += (kern * fs * hs / 1000);
                // trimwidth stops growing at the last non-space glyph, so it excludes trailing
                // spaces.
                if (isSpaceChar(c)) {
                    numspaces++;
                } else {
                    trimwidth = basewidth;
                }
                prev = glyphs[ix];
            }
        }
    }

    /**
     * Builds a tail vector over the shared glyph and width arrays; tc and tw carry over from the
     * original.
     */
    private StringGlyphVector(StringGlyphVector base, Glyph[] glyphs, int off, int len, int numspaces, float basewidth, float trimwidth, float[] glyphWidths) {
        super(base.style, base.getLayoutFont(), base.locale);
        this.tc = base.tc;
        this.tw = base.tw;
        this.glyphs = glyphs;
        this.off = off;
        this.len = len;
        this.numspaces = numspaces;
        this.basewidth = basewidth;
        this.trimwidth = trimwidth;
        this.glyphWidths = glyphWidths;
    }

    /**
     * Split this StringGlyphVector so the first part fits into the width specified,
     * breaking at the last line-break opportunity that fits. Trailing whitespace is
     * dropped from the first part. If no break opportunity fits and "force" is true,
     * it splits after the last glyph that fits instead. Returns the remainder, or
     * null if no split is possible.
     */
    @Override
    PDFGlyphVector split(float width, boolean force) {
        // The plain variables mark the break point for the tail; the "1" variables describe the
        // head once trailing spaces are removed.
        int newlen = len;
        int newlen1 = len;
        float newwidth = basewidth;
        float newwidth1 = basewidth;
        int newspaces = numspaces;
        int newspaces1 = numspaces;
        do {
            // Scans backward from the end. If no break opportunity fits, it either gives up or,
            // when forced, restarts to find the last glyph whose prefix width fits.
            if ((--newlen) < 1) {
                if (!force) {
                    return null;
                }
                newlen = len;
                newspaces = numspaces;
                do {
                    if ((--newlen) < 1) {
                        return null;
                    }
                    if (isSpaceChar(glyphs[off + newlen].uni)) {
                        newspaces--;
                    }
                    newspaces1 = newspaces;
                    newlen1 = newlen;
                    newwidth = newwidth1 = glyphWidths[newlen + off];
                } while (newwidth1 > width);
            } else {
                if (isSpaceChar(glyphs[off + newlen].uni)) {
                    newspaces--;
                    newspaces1 = newspaces;
                }
                // A break here would make glyphs [0, newlen) the head, with width
                // glyphWidths[newlen].
                if (UnicodeUtils.canBreakBetween((char)glyphs[off + newlen - 1].uni, (char)glyphs[off + newlen].uni)) {
                    newlen1 = newlen;
                    newwidth = newwidth1 = glyphWidths[newlen + off];
                    // Spaces before the break are dropped from the head's width, so a line can fit
                    // even when its trailing spaces would not.
                    while (newlen1 > 0 && isSpaceChar(glyphs[newlen1+off-1].uni)) {
                        newwidth1 = glyphWidths[newlen1+off-1];
                        newlen1--;
                        newspaces1--;
                    }
                }
            }
        } while (newwidth1 > width);
        // This happens when the whole vector already fits and the first position tried was not a
        // break. Retrying one unit narrower forces the scan further back.
        if (len == newlen1) {
            return split(width - 1, force);
        }
        int nslen = numspaces - newspaces;
        // The tail's width is the total minus the head up to the break, minus the kerning and
        // tracking between the two glyphs at the join.
        float nwidth = basewidth - newwidth;
        float sp = spacingBetween(glyphs[off + newlen-1], glyphs[off + newlen]);
        nwidth -= sp;

        // The tail ends where this vector ends, so it inherits the same trailing-space margin.
        float trimDiff = basewidth - trimwidth;
        float ntrim = nwidth - trimDiff;

        // Rebases the tail's prefix widths in the shared array; entries before newlen, which the
        // head still uses, are left unchanged.
        for (int i = newlen; i < len; i++) {
            glyphWidths[i+off] -= newwidth;
            glyphWidths[i+off] -= sp;
        }
        StringGlyphVector split = new StringGlyphVector(this, glyphs, off+newlen, len - newlen, nslen, nwidth, ntrim,glyphWidths);
        // The head keeps only glyphs up to the last non-space, so its trimmed and full widths are
        // equal.
        len = newlen1;
        text = null;
        numspaces = newspaces1;
        basewidth = newwidth1;
        trimwidth = newwidth1;
        return split;
    }

    /**
     * Get the spacing between two glyphs when rendered; this just
     * takes care of kerning and character spacing.
     */
    float spacingBetween(Glyph first, Glyph second) {
        // Uses the same per-pair formula as the constructor, so widths subtracted in split match
        // the widths that were added.
        int kern = kerned ? getLayoutFont().getCIDKerning(first.cid,second.cid) : 0;
        kern += style.getTrackKerning();
        return (kern * style.getFontSize() * style.getTextStretch() / 1000);
    }

    @Override
    public float getWidth() {
        // tc adds a fixed amount per glyph and tw per space: tc 0.5 over 10 glyphs adds 5.
        float w = 0f;
        float tc = this.tc;
        if (tc != 0f)
            w += tc * len;
        float tw = this.tw;
        if (tw != 0f)
            w += tw * numspaces;
        return basewidth + w;
    }

    /**
     * Trim any excess space characters from the end of this array, updating basewidth appropriately
     */
    @Override
    void trimTrailingSpaces() {
        while (len > 0 && isSpaceChar(glyphs[off+len-1].uni)) {
            numspaces--;
            len--;
        }
        // The trimmed width kept by the constructor and split already excludes the trailing spaces
        // just removed.
        basewidth = trimwidth;
        text = null;
    }

    /**
     * Get this vector as a Java <code>String</code>.
     */
    @Override
    String getText() {
        if (text==null)
            text = super.getText();
        return text;
    }

    @Override
    void writeContent(OutputStream outputStream, boolean isJustified, PDFFont afont) throws IOException {
        Glyph[] glyphs = this.glyphs;
        int off = this.off;
        int len = this.len;

        FontEncoding enc = afont.getEncoding();
        // Shaping runs on a copy, so the stored glyphs and the widths measured from them stay
        // intact.
        if (needsShaping()) {
            glyphs = new Glyph[len];
            off = 0;
            System.arraycopy(this.glyphs, this.off, glyphs, 0, len);
            GlyphSubstitution gsub = new GlyphSubstitution(glyphs, 0, len);
            gsub.apply(locale, afont);
            // For types 2 and 3 the substitution is reset. For type 4 the substituted glyphs are
            // copied out, and their count may differ from len.
            if (gsub.getType() == 3 || gsub.getType() == 2) {
                gsub.reset();
            } else if (gsub.getType() == 4) {
                if ((len = gsub.getLength()) > glyphs.length) {
                    glyphs = new Glyph[len];
                }
                for (int i=0;i<len;i++) {
                    glyphs[i] = gsub.getGlyph(i);
                }
            }
        }

        // This encoding is written as an escaped literal string; all others are written as hex
        // strings.
        boolean literal = (enc instanceof CIDFontEncoding2);
        OutputStream out = outputStream;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(200);
        // Glyph codes are written through the string encoder; operators and numbers go straight to the buffer
        FilterOutputStream codeStream = literal ? PDFString.createEscapingStream(buffer) : PDFString.createHexStream(buffer);
        float fs = style.getFontSize();
        int tc = style.getTrackKerning();
        // Converts tc and tw from text units to thousandths of the font size, as TJ expects: tc
        // 0.6 at size 12 gives 50.
        int etc = (int)((this.tc * 1000) / fs);
        int etw = (int)((this.tw * 1000) / fs);

        boolean singlebyte = enc.isMultiByte() == false;
        int prevcid = -1;

        // A TJ array; each nonzero adjustment closes the current string, writes the negated number
        // and opens a new string.
        buffer.write('[');
        buffer.write((literal)?'(':'<');
        for (int i=0;i<len;i++) {
            Glyph gi = glyphs[i + off];
            if (gi==null || gi.invisible) {
                continue;
            }

            int cid = gi.cid;
            int adj = (prevcid==-1 || !kerned) ? 0 : afont.getCIDKerning(prevcid, cid);
            adj += tc;
            if (isJustified)
                adj += etc;

            // Word spacing is added to spaces only when justifying or when the encoding is
            // single-byte.
            if (isSpaceChar(gi.uni) && (isJustified || singlebyte))
                adj += etw;

            if (adj!=0) {
                buffer.write((literal)?')':'>');
                PDFNumber.writeInt(-adj, buffer);
                buffer.write((literal)?'(':'<');
            }
            enc.writeCode(cid, codeStream);
            prevcid = cid;
        }
        buffer.writeTo(out);
        // Closes the last string, then appends one more -tc adjustment after the final glyph when
        // track kerning is set.
        out.write((literal)?')':'>');
        if (tc != 0) {
            PDFNumber.writeInt(-tc, out);
        }
        PDFObject.writeString("]TJ\n",out);
    }

    @Override
    public String toString() {
        return "\""+getText()+"\" ("+basewidth+","+numspaces+")";
    }

    // Return true if a character is considered a "space character":
    // a normal space or an unbreakable space
    private static boolean isSpaceChar(int c) {
        // Only U+0020 and U+00A0 count.
        return c == 32 || c == 160;
    }
}
