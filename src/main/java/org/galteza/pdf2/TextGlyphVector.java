/*
 * Lays out one run of text as glyphs with running widths, splits it where a line must break, and
 * writes it as a PDF TJ operator. The constructor turns the text into codepoints, looks up each
 * CID and adds up widths with pair and track kerning. Justify cuts off a head that fits and
 * returns the tail as a new vector sharing the same arrays. Prepare trims trailing spaces, and
 * write emits codes with spacing adjustments.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.CharConversionException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

final class TextGlyphVector extends PDFGlyphVector {
    private String text;
    /**
     * widths[i] is the advance of all glyphs before glyph i. Split vectors share this array
     * through off.
     */
    private float[] widths;
    
    /* Create a new GlyphVector from the given text */
    TextGlyphVector(PDFStyle style, PDFFont font, Locale locale, String text) throws CharConversionException {
        super(style, font, locale);
        this.text = text;
        char[] ca = text.toCharArray();
        // With the opentype feature the chars are used as given. Otherwise the font's transformer
        // may rewrite them in place, and only the count it returns is read.
        int count = style.getFontFeature("opentype") ? ca.length : font.getTextTransformer().transform(ca, 0, ca.length, locale, style.getFontFeature("latinligatures"));
		int[] codepoints = new int[count];
		len = 0;
		for (int s = 0; s < count;) {
			int u = ca[s++];
			if (u >= 0xd800 && u <= 0xdbff) {
				// A high surrogate also consumes the next char, so len counts codepoints rather
				// than UTF-16 units.
				u = PDFFont.toCodepoint(u, ca[s++]);
			}
			if (u==0) {
				throw new CharConversionException("Illegal Unicode character U+0 at " + s + " in " + text);
			}
			codepoints[len++] = u;
		}
		glyphs = new Glyph[len];
		float fontsize = style.getFontSize();
		float horizscaling = style.getTextStretch();
		int horizspacing = style.getTrackKerning();
		Glyph prev = null;
        widths = new float[len];
        FontEncoding encoding = font.getEncoding(); 
		for (int i=0;i<len;i++) {
			int cid = encoding.getCID(codepoints[i]);
            glyphs[i] = new Glyph(codepoints[i], cid);
                        // This is stored before the glyph is added, so an invisible glyph still
                        // gets a prefix width but adds nothing.
                        widths[i] = basewidth;
			if (glyphs[i].invisible)
				continue;
                        if (cid==0)
                                throw new CharConversionException("No encoding for U+" + Integer.toHexString(codepoints[i]) + " in " + font.getBaseName());
            // Font widths are in thousandths of the font size, so a width of 500 at size 12 and
            // stretch 1 gives 6.
            float width = font.getCIDWidth(cid) * fontsize * horizscaling / 1000;
			basewidth += width;
			int kerning = 0;
			if (prev != null && kerned)
				kerning = font.getCIDKerning(prev.cid, cid);
			// Pair kerning needs a visible previous glyph. Track kerning is added for every
			// visible glyph, the first one included.
			kerning += horizspacing;
			if (kerning != 0)
				basewidth += (kerning * fontsize / 1000);
			if (codepoints[i]==32)
				numspaces++;
			else
				trimwidth = basewidth;
			prev = glyphs[i];
		}
    }

	private TextGlyphVector(TextGlyphVector gv, Glyph[] glyphs, int off, int len, int numspaces, float basewidth, float trimwidth, float[] widths) {
        super(gv.style, gv.getFont(), gv.locale);
        tc = gv.tc; tw = gv.tw;
        this.glyphs = glyphs;
        this.off = off;
        this.len = len;
        this.numspaces = numspaces;
        this.basewidth = basewidth;
        this.trimwidth = trimwidth;
        this.widths = widths;
    }
    
    /* Justify this GlyphVector - ie calculate where to stop it in order to fit */
    @Override
    PDFGlyphVector justify(float width, boolean split) {
        int pos = len, oldpos = pos;
		float poswidth = basewidth, oldwidth = poswidth;
		int poscount = numspaces, oldcount = poscount;

		// Walks back from the end to find where TextBreaks allows a break, then backs over the
		// spaces before that point. For widths 6, 3 (a space) and 6, the prefix widths are 0, 6
		// and 9. A break before the third glyph gives poswidth 9. Backing over the space then
		// gives oldpos 1, oldwidth 6 and one space fewer.
		while (--pos>0) {
			if (glyphs[off+pos].uni==32) {
				poscount--;
				oldcount = poscount;
			}
			if (TextBreaks.canBreakBetween((char)glyphs[off+pos-1].uni, (char)glyphs[off+pos].uni)) {
				oldpos = pos;
				oldwidth = poswidth = widths[pos + off];
				while (oldpos > 0 && glyphs[off+oldpos-1].uni == 32) {
					oldwidth = widths[off + oldpos-- - 1];
					oldcount--;
				}
			}
			if (oldwidth<=width)
				break;
		}
		if (pos<1) {
			// No break point fits; optionally split between any two glyphs
			if (!split)
				return null;
			// A forced split takes the last position whose prefix width fits, with no trimming of
			// spaces.
			pos = len;
			poscount = numspaces;
			do {
				if (--pos<1)
					return null;
				if (glyphs[off+pos].uni==32)
					poscount--;
				oldcount = poscount;
				oldpos = pos;
				oldwidth = poswidth = widths[pos + off];
			} while (oldwidth>width);
		}
        // If the fit would keep the whole vector, it retries with a width smaller by 1.
        if (len==oldpos) {
            return justify(width-1, split);
        }
        // The tail gets the spaces from pos onward and the width after pos. The kerning gap that
        // joined the two glyphs at the cut is taken off. Its trim width drops the same
        // trailing-space amount as this vector's does.
        int nc2 = numspaces-poscount;
        float nw2 = basewidth-poswidth;
		float gap = getGlyphGap(glyphs[off + pos - 1], glyphs[off + pos]);
		nw2 -= gap;
        float tw2 = nw2 - (basewidth - trimwidth);
		// The widths array is shared with the new vector, so make the widths
		// of the moved glyphs relative to its start.
		for (int i = pos; i < len; i++) {
			widths[i + off] = widths[i + off] - poswidth - gap;
		}
        TextGlyphVector gv2 = new TextGlyphVector(this, glyphs, off+pos, len-pos, nc2, nw2, tw2, widths);
        // text is cleared so that getText rebuilds it for the shortened head.
        len = oldpos;
        text = null;
        numspaces = oldcount;
        basewidth = trimwidth = oldwidth;

        return gv2;
    }
    
    float getGlyphGap(Glyph glyph1, Glyph glyph2) {
		int kerning = 0;
		if (kerned)
			kerning = getFont().getCIDKerning(glyph1.cid, glyph2.cid);
		kerning += style.getTrackKerning();
		// A pair value of -50 at size 12 gives -0.6.
		return kerning * style.getFontSize() / 1000f;
    }
    
    @Override
    public float getWidth() { 
        float wd = 0;
		if (tc != 0)
			wd += tc * len;
		if (tw !=0)
			wd += tw * numspaces;
        return basewidth + wd;
    }

	// Remove trailing whitespace
	@Override
	void prepare() {
		int space = len;
		// Dropping trailing spaces lets basewidth take trimwidth, which already leaves them out.
		while (space>0 && glyphs[off + space-1].uni==32) {
			numspaces--;
			space--;
		}
		len = space;
		basewidth = trimwidth;
		text = null;
    }

    @Override
    String getText() {
        if (text==null)
            text = super.getText();
        return text;
    }

    @Override
    void write(OutputStream out, boolean kern, PDFFont font) throws IOException {
		Glyph[] glyphs = this.glyphs;
		int off = this.off, len = this.len;
		FontEncoding enc = font.getEncoding();
        // The analyzer works on a private copy, so the shared glyphs array stays unchanged. For
        // type 4 its glyph list replaces the copy, and the copy is reused if it is big enough.
        if (isSimple()) {
			glyphs = new Glyph[len];
			off = 0;
			System.arraycopy(this.glyphs, this.off, glyphs, 0, len);
			GlyphAnalyzer analyzer = new GlyphAnalyzer(glyphs, off, len);
			analyzer.analyze(locale, font);
			if (analyzer.getType()==3 || analyzer.getType()==2) {
				analyzer.apply();
            } else if (analyzer.getType()==4) {
				len = analyzer.getGlyphCount();
				if (len > this.len)
					glyphs = new Glyph[len];
				for (int i = 0; i < len; i++)
					glyphs[i] = analyzer.getGlyph(i);
			}
        }
        // The TJ array is built in a buffer and then copied to the real stream
        boolean cid = enc instanceof CIDFontEncoding;
        OutputStream out2 = out;
        out = new ByteArrayOutputStream(200);
        FilterOutputStream filter = cid ? PDFString.createEscapingStream(out) : PDFString.createHexStream(out);
        float size = style.getFontSize();
        int horizspacing = style.getTrackKerning();
        // Spacing is turned into the thousandths of font size that TJ uses, so tc 0.6 at size 12
        // gives 50.
        int adjust = (int)(tc * 1000 / size);
        int wordspacing = (int)(tw * 1000 / size);
        // The TJ array folds in word spacing only for single-byte encodings unless kern is set,
        // since Tw acts only on single-byte code 32.
        boolean allowword = !enc.isMultiByte();
        int oldcid = -1;

        out.write('[');
        out.write(cid?'(' : '<');
        for (int i=0;i<len;i++) {
            Glyph glyph = glyphs[i+off];
            if (glyph==null || glyph.invisible) {
                // ignore
            } else {
                int v = glyph.cid;
                int adj = oldcid==-1 || !kerned ? 0 : font.getCIDKerning(oldcid,v);
                adj += horizspacing;
                if (kern)
                    adj += adjust;
                if (glyph.uni==32 && (kern || allowword))
                    adj += wordspacing;
                // A nonzero adjustment closes the string and writes its negation, because TJ
                // subtracts numbers from the position. Then it reopens the string.
                if (adj!=0) {
                    out.write(cid?')' : '>');
                    PDFNumber.writeInt(-adj, out);
                    out.write(cid?'(' : '<');
                }
                enc.writeCID(v,filter);
                oldcid = v;
            }
        }
        ((ByteArrayOutputStream)out).writeTo(out2);
        out = out2;
        out.write(cid?')' : '>');
		if (horizspacing != 0)
			PDFNumber.writeInt(-horizspacing, out);
        PDFObject.writeString("]TJ\n",out);
	}

    @Override
    public String toString() {
        return "\""+getText()+"\" ("+basewidth+","+numspaces+")";
    }
}
