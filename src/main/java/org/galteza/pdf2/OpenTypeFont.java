/*
 * Wraps a parsed OpenType font as a PDF font dictionary and answers metric, kerning and shaping
 * queries from the parsed OpenTypeFontData. The dictionary is either a single-byte simple font
 * (Type1 or TrueType subtype) or a two-byte Type0 font with one CID descendant. The constructor
 * picks the encoding, builds the dictionary tree and FontDescriptor, then sets BaseFont; setSubset
 * and setEmbed redo that naming when their effective value changes. At write time
 * getFontFileStream and createFontFile attach the font program to the descriptor, cut down to the
 * CIDs the encoding has used when subsetting. writeText and measureWidth share one shaping
 * pipeline: map characters to glyphs with per-glyph feature sets, prune positional features, apply
 * each font feature in turn, then either emit a TJ array or sum widths.
 */
package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.galteza.pdf2.OpenTypeFontData.GlyphInfo;
import org.galteza.util.BackedInputStream;
import org.galteza.util.IdentityMap;
import org.galteza.util.IndicString;
import org.galteza.util.SparseArray;

/**
 * A font loaded from an OpenType font stream, which may contain TrueType or CFF outlines.
 *
 * <p>See {@link #setSubset(boolean)} and {@link #setEmbed(boolean)} for how the font
 * is written to the document.
 *
 */

public final class OpenTypeFont extends PDFFont
{

  // 1 for a single-byte simple font, 2 for a two-byte Type0 font
  private int fontType;
  /**
   * When false, writeText, measureWidth and supportsFeature fall back to plain PDFFont behaviour
   * and report no OpenType features.
   */
  private boolean openTypeEnabled;
  /**
   * Requested subsetting only; it takes effect through isSubsetFont, which also needs embedding
   * and non-CFF outlines.
   */
  private boolean subset;
  /**
   * Requested embedding; ignored for two-byte fonts, see allowsPartialEmbedding.
   */
  private boolean embed;
  private OpenTypeFontData fontData;

  /**
    * Create a new OpenTypeFont from the given stream, using 1 or 2 bytes per character.
    */
  public OpenTypeFont(InputStream in, int mode) throws IOException {
    // Any mode other than 1 or 2 is rejected before the stream is read.
    if (mode != 1 && mode != 2) {
      throw new IllegalArgumentException("Bytes must be 1 or 2");
    }
    
    fontData = new OpenTypeFontData(in);
    
    // In mode 1, createSingleByteEncoding throws IllegalStateException for fonts it cannot encode
    // in one byte, and that exception leaves the constructor.
    if (mode == 1) {
      setEncoding(createSingleByteEncoding());
      fontType = 1;
    }
    // Falls back to a two-byte Type0 font over an Identity-H based encoding whenever the step
    // above left no encoding.
    if (getEncoding() == null) {
      setEncoding(createUnicodeEncoding());
      fontType = 2;
    }
    
    PDFDictionary dict, fd;
    // A simple font holds its FontDescriptor directly. A Type0 font puts it on its single CIDFont
    // descendant, registered as Adobe-Identity-0 with DW 0. Subtypes follow the outlines: CFF
    // gives Type1 or CIDFontType0, otherwise TrueType or CIDFontType2.
    if (fontType == 1) {
      put("Subtype", new PDFName(fontData.isCFF() ? "Type1" : "TrueType"));
      dict = new PDFDictionary("FontDescriptor");
      put("FontDescriptor", dict);
    } else {
      put("Subtype", new PDFName("Type0"));
      PDFArray array = new PDFArray(1);
      put("DescendantFonts", array);
      PDFDictionary desc = new PDFDictionary();
      array.add(desc);
      desc.makeReferenceable();
      desc.put("Type", new PDFName("Font"));
      desc.put("DW", new PDFNumber(0));
      PDFDictionary csi = new PDFDictionary();
      csi.put("Registry", new PDFString("Adobe", TextEncoding.PDF_2));
      csi.put("Ordering", new PDFString("Identity", TextEncoding.PDF_2));
      csi.put("Supplement", new PDFNumber(0));
      desc.put("CIDSystemInfo", csi);
      desc.put("Subtype", new PDFName(fontData.isCFF() ? "CIDFontType0" : "CIDFontType2"));
      dict = new PDFDictionary("FontDescriptor");
      desc.put("FontDescriptor", dict);
    }
    fd = dict;
    fd.makeReferenceable();
    
    fd.put("FontBBox", new PDFArray(fontData.getBBox()));
    fd.put("Ascent", PDFNumber.valueOf(fontData.getAscent()));
    fd.put("Descent", PDFNumber.valueOf(fontData.getDescent()));
    fd.put("ItalicAngle", PDFNumber.valueOf(fontData.getItalicAngle()));
    fd.put("StemV", PDFNumber.valueOf(0));
    fd.put("CapHeight", PDFNumber.valueOf(fontData.getCapHeight()));
    fd.put("XHeight", PDFNumber.valueOf(fontData.getXHeight()));

    boolean italic = this.fontData.isItalic();
    boolean isMono = fontData.isFixedPitch();
    boolean prg = fontData.isEmbeddedProgram();
    boolean bold = fontData.isBold();
    // Exactly one of the Symbolic bit (1<<2) and the Nonsymbolic bit (1<<5) ends up set, and
    // two-byte fonts are always marked non-symbolic because isSymbol is forced false for them. For
    // example, an italic, non-symbolic, proportional, non-bold font with no embedded program gives
    // (1<<6)|(1<<5) = 96.
    boolean isSymbol = fontData.isSymbolic() && fontType != 2;
    int flags = (italic ? (1<<6) : 0) | (!isSymbol ? (1<<5) : 0) | (isMono ? (1<<0) : 0) | (prg ? (1<<1) : 0) | (bold ? (1<<18) : 0);
    fd.put("Flags", new PDFNumber(flags | (isSymbol ? (1<<2) : 0)));
    
    // Both default to true. updateBaseFont has to run after fontType and the descriptor exist,
    // because it writes BaseFont and FontName into the dictionaries created above.
    this.embed = true;
    this.subset = true;
    this.updateBaseFont(fontType, isSubsetFont(), allowsPartialEmbedding());
  }

  /**
   * Set whether or not this font will be subset.
   * Subsetting only applies when the font is embedded and does not contain CFF outlines.
   * <p>When a single-byte font is subset, its name
   * will be prepended with a random 6 letter prefix.
   *
   * @param subset true to subset the font, false to embed the entire font as it was provided
   * @see #setEmbed(boolean)
   * @see #getEmbeddingRestrictions()
   */
  public void setSubset(boolean subset) {
    // BaseFont is rebuilt only when the effective subset state changes, since each rebuild draws a
    // new random prefix. For example, setSubset(true) on a CFF font changes nothing because
    // isSubsetFont stays false.
    boolean oldsubset = isSubsetFont();
    this.subset = subset;
    if (oldsubset != isSubsetFont()) {
      updateBaseFont(fontType, isSubsetFont(), allowsPartialEmbedding());
    }
  }

  /**
   * Enable or disable embedding on this font. Embedding is the default.
   * Two-byte fonts are always embedded, whatever this setting.
   */
  public void setEmbed(boolean embed) {
    // Compares effective embedding, so on a two-byte font, where allowsPartialEmbedding is always
    // true, this never renames the font.
    boolean oldembed = allowsPartialEmbedding();
    this.embed = embed;
    if (oldembed != allowsPartialEmbedding()) {
      updateBaseFont(fontType, isSubsetFont(), allowsPartialEmbedding());
    }
  }

  /**
   * True only when the font is embedded, has no CFF outlines and subsetting was requested.
   * createFontFile uses it to choose the used CIDs, and updateBaseFont uses it to add the subset
   * tag.
   */
  boolean isSubsetFont() {
    return this.allowsPartialEmbedding() && !fontData.isCFF() && subset;
  }

  boolean allowsPartialEmbedding() {
    return fontType == 2 ? true : embed;
  }
  
  private void updateBaseFont(int fontType, boolean isSubset, boolean isEmbed) {
    PDFName fontName;
    // Unembedded fonts and every two-byte font use the plain PostScript name. Only an embedded,
    // subset single-byte font gets six random letters A to Z and a plus sign in front, as in
    // QXWRTB+Name.
    if (!isEmbed) {
      fontName = new PDFName(fontData.getPostScriptName());
    } else if (isSubset && fontType == 1) {
      char[] ch = new char[6];
      Random rand = new Random();
      for (int i = 0; i < ch.length; i++) {
        ch[i] = (char)('A' + rand.nextInt(26));
      }
      fontName = new PDFName(new StringBuffer().append(new String(ch)).append("+").append(fontData.getPostScriptName()).toString());
    } else {
      fontName = new PDFName(fontData.getPostScriptName());
    }
    put("BaseFont", fontName);
    PDFDictionary dict;
    // For a Type0 font the name also goes on the descendant. Since isEmbed is always true here,
    // CIDToGIDMap Identity is set for TrueType outlines and removed for CFF outlines.
    if (fontType == 2) {
      dict = getArray("DescendantFonts").getDictionary(0);
      dict.put("BaseFont", fontName);
      if (!fontData.isCFF() && isEmbed) {
        dict.put("CIDToGIDMap", new PDFName("Identity"));
      } else {
        dict.remove("CIDToGIDMap");
      }
    } else {
      dict = this;
    }
    // FontName in the descriptor is kept equal to BaseFont on every call.
    dict.getDictionary("FontDescriptor").put("FontName", fontName);
  }

  /**
   * If this font comes with embedding restrictions then return a
   * String with details of them, or null if no restrictions are in place.
   */
  public String getEmbeddingRestrictions() {
    return fontData.allowsEmbedding() ? null : "Font has embedding restrictions";
  }

  PDFStream getFontFileStream() {
    // Returns null when the program is not embedded; otherwise looks in the descriptor that
    // createFontFile fills, under FontFile3 for CFF outlines or FontFile2 otherwise.
    if (!this.allowsPartialEmbedding()) {
      return null;
    } else if (fontType == 1) {
      // A font with CFF outlines is stored under FontFile3, otherwise under FontFile2.
      return getDictionary("FontDescriptor").getStream(fontData.isCFF() ? "FontFile3" : "FontFile2");
    } else {
      PDFDictionary dict = getArray("DescendantFonts").getDictionary(0).getDictionary("FontDescriptor");
      return dict.getStream(fontData.isCFF() ? "FontFile3" : "FontFile2");
    }
  }

  PDFStream createFontFile(XRefTable ce) {
    try {
      // With subsetting, only the CIDs the encoding has recorded as used so far are passed, so
      // text written after this call is not covered by the subset. Passing null asks for the whole
      // font.
      BackedInputStream str = fontData.buildFontStream(isSubsetFont() ? this.getEncoding().usedCids() : null);
      PDFStream stm = new PDFStream();
      PDFStreamWriter out = new PDFStreamWriter(stm);
      // The whole program is copied into the stream and the writer finished before dictionary
      // entries are added.
      str.writeTo(out.getOutputStream());
      str.close();
      out.finish();
      // CFF programs go under FontFile3 with Subtype Type1C (simple font) or CIDFontType0C
      // (Type0). TrueType programs go under FontFile2, with Length1 set to the program's byte
      // length. The value put returns for that key is handed, together with the new stream, to
      // ce.replaceObject.
      if (fontType == 1) {
        if (fontData.isCFF()) {
          stm.getDict().put("Subtype", new PDFName("Type1C"));
          ce.replaceObject(getDictionary("FontDescriptor").put("FontFile3", stm), stm);
        } else {
          stm.getDict().put("Length1", PDFNumber.valueOf(str.length()));
          ce.replaceObject(getDictionary("FontDescriptor").put("FontFile2", stm), stm);
        }
      } else {
        PDFDictionary dict = getArray("DescendantFonts").getDictionary(0).getDictionary("FontDescriptor");
        if (fontData.isCFF()) {
          stm.getDict().put("Subtype", new PDFName("CIDFontType0C"));
          ce.replaceObject(dict.put("FontFile3", stm), stm);
        } else {
          stm.getDict().put("Length1", PDFNumber.valueOf(str.length()));
          ce.replaceObject(dict.put("FontFile2", stm), stm);
        }
      }
      return stm;
    } catch (IOException e) {
      // IOExceptions from building or copying the stream are rethrown as the exception
      // PDFObject.wrapException returns.
      throw PDFObject.wrapException(e);
    }
  }

  /**
   * These four overrides hand their CID arguments straight to fontData without conversion.
   */
  @Override
  protected int getCIDKerning(int cid1, int cid2) {
    return fontData.getKerning(cid1, cid2);
  }

  @Override
  protected int getCIDWidth(int cid) {
    return fontData.getGlyphWidth(cid);
  }

 @Override
  protected int getCIDTop(int cid) {
    return fontData.getGlyphTop(cid);
  }

  @Override
  protected int getCIDBottom(int cid) {
    return fontData.getGlyphBottom(cid);
  }

  @Override
  public float getDefaultLeading() {
    // Font metrics are stored per 1000 units and returned per unit of font size; for example, a
    // line gap of 200 gives a leading of 1 + 0.2 = 1.2.
    return 1 + fontData.getLineGap() / 1000f;
  }

  @Override
  public float getDescender() {
    return fontData.getDescent() / 1000f;
  }

  @Override
  public float getAscender() {
    return fontData.getAscent() / 1000f;
  }

  /**
   * Return the position of the Underline line of this font
   */
  public float getUnderlinePosition() {
    // Same scaling as the other metrics: a stored position of -100 returns -0.1.
    return fontData.getUnderlinePosition() / 1000f;
  }

  /**
   * Return the thickness of the Underline line of this font.
   */
  public float getUnderlineThickness() {
    return fontData.getUnderlineThickness() / 1000f;
  }
  
  /**
   * Return the position of the Strikeout line of this font
   */
  public float getStrikeoutPosition() {
    return fontData.getStrikeoutPosition() / 1000f;
  }

  /**
   * Return the thickness of the Strikeout line of this font.
   */
  public float getStrikeoutThickness() {
    return fontData.getStrikeoutThickness() / 1000f;
  }

  /**
   * Return a suggested position for superscripted glyphs
   */
  public float getSuperscriptPosition() {
    return fontData.getSuperscriptPosition() / 1000f;
  }

  /**
   * Return a suggested position for subscripted glyphs
   */
  public float getSubscriptPosition() {
    return fontData.getSubscriptPosition() / 1000f;
  }

  /**
   * Return the suggested size for subscripts, as a proportion of the
   * default font size
   */
  public float getSubscriptSize() {
    // For example, a stored size of 650 yields 0.65.
    return fontData.getSubscriptSize() / 1000f;
  }
  
  @Override
  public boolean isMonospace() {
    return fontData.isFixedPitch();
  }

  boolean isCIDKeyed() {
    return fontData.isCIDKeyed();
  }

  boolean isVertical() {
    return fontData.isVertical();
  }

  boolean isEmbeddedProgram() {
    return fontData.isEmbeddedProgram();
  }

  String getCopyright() {
    return fontData.getCopyrightText();
  }

  String getUsageTerms() {
    return fontData.getUsageTermsText();
  }

  private FontEncoding createUnicodeEncoding() {
    final CMap c2c = CMap.loadCMap("Identity-H");
    final CFFFont cff = fontData.getCFFFont();
    
    final CMap cidmap = new CMap();
    final SparseArray charmap = fontData.getCharMap();
    final SparseArray glyphmap = new SparseArray();
    // Builds a CID-to-Unicode table from the font's character map, converting glyph indices to
    // CIDs for CID-keyed CFF. When several characters share a CID the lowest wins whatever the
    // iteration order: 'A' (0x41) beats U+0391 if both map there.
    for (SparseArray.Iterator i = charmap.iterator(); i.next(); ) {
      char c = (char)i.getKey();
      int cid = (Integer) i.getValue();
      if (cff != null && cff.isCIDFont()) { 
        cid = cff.glyphToCid(cid);
      }
      String uni = cidmap.getUnicode(cid);
      if (uni == null || c < uni.charAt(0)) {
        cidmap.setUnicode(cid, new StringBuffer().append("").append(c).toString());
      }
    }
    CMapFontEncoding cm = new CMapFontEncoding(c2c, cidmap);
    cm.setInverse(cm.new InverseMap() {
      // Maps a Unicode code to a CID through the glyph index, with the same CID-keyed CFF
      // conversion as above.
      int cidOf(int code) {
        int cid = fontData.getGlyphIndex(code);
        if (cff != null && cff.isCIDFont()) {
          cid = cff.glyphToCid(cid);
        }
        return cid;
      }
      // Identity-H maps each two-byte code to the equal CID, so the code for a CID is the CID
      // itself.
      int codeOf(int cid) {
        return cid;
      }
      // The only limit is the highest CID, glyph count minus one; for example, 999 for a
      // 1000-glyph font.
      int[] getCidLimits() {
        int max = cff != null && cff.isCIDFont() ? cff.getGlyphCount() : fontData.getGlyphCount();
        return new int[] { max - 1 };
      }
    });
    return cm;
  }

  /**
   * Only a non-CID CFF font, or a TrueType font that is symbolic or has a Unicode table, can be
   * encoded in one byte. Anything else throws IllegalStateException, which the constructor lets
   * propagate.
   */
  FontEncoding createSingleByteEncoding() {
    SparseArray charmap = fontData.getCharMap();
    if (fontData.isCFF()) {
      CFFFont cff = fontData.getCFFFont();
      if (cff.isCIDFont()) {
        throw new IllegalStateException("Can't create single byte encoding from this font");
      }
      String[] glyphnames = cff.getGlyphNames();
      Map glyphmap = new HashMap();
      // Ties each glyph name to the lowest character that reaches it, using the same rule as
      // createUnicodeEncoding.
      for (SparseArray.Iterator i = charmap.iterator(); i.next(); ) {
        char c = (char)i.getKey();
        String name = glyphnames[(Integer)i.getValue()];
        String uni = (String) glyphmap.get(name);
        if (uni == null || uni.charAt(0) > c) {
          glyphmap.put(name, new StringBuffer().append("").append(c).toString());
        }
      }
      return SimpleFontEncoding.fromGlyphList(cff.getEncodingGlyphs(), glyphnames, glyphmap);
      
    } else {
      boolean isSymbol = fontData.isSymbolic();
      if (isSymbol || fontData.hasUnicodeTable()) {
        // Symbolic fonts get no base encoding; other fonts are built over WinAnsiEncoding.
        String baseEncoding = isSymbol ? null : "WinAnsiEncoding";
        int[] codetable = fontData.buildEncodingTable(baseEncoding, isSymbol, !isSymbol, null);
        String[] glyphnames = fontData.getGlyphNameTable();
        return SimpleFontEncoding.fromCidMap(codetable, charmap, glyphnames, baseEncoding);
      } else {
        throw new IllegalStateException("Can't create single byte encoding from this font");
      }
    }
  }

  @Override
  PDFFont getUnderlyingFont() {
    // A Type0 font returns itself, switched to full embedding without subsetting. A simple font
    // returns a deep copy set up that way, given the encoding after its state is reset from
    // createState.
    if (fontType == 2) {
      setSubset(false);
      setEmbed(true);
      return this;
    } else {
      OpenTypeFont copy = (OpenTypeFont) deepCopy(new IdentityMap());
      copy.setSubset(false);
      copy.setEmbed(true);
      SimpleFontEncoding em = (SimpleFontEncoding) getEncoding();
      em.setState(em.createState());
      copy.setEncoding(em);
      return copy;
    }
  }

  OpenTypeFontData getFontData() {
    return this.fontData;
  }

  @Override
  boolean supportsFeature(String feature) {
    // Null and unrecognised names report false. An "opentype."-prefixed name is checked against
    // the names of the font's feature set, so "opentype.liga" is true only if liga is among them.
    if (feature == null) return false;
    if ("opentype".equals(feature)) {
      return openTypeEnabled;
    } else if (openTypeEnabled && feature.startsWith("opentype.")) {
      feature = feature.substring("opentype.".length());
      return fontData.featureNames(fontData.getFeatureSet()).contains(feature);
    } else {
      return false;
    }
  }

  @Override
  void writeText(char[] ch, int off, int len, int keywidth, int tray, OutputStream out, Locale locale, boolean justify) throws IOException, FontException {
    // Without shaping, or when the encoding reports itself complete, text goes through PDFFont's
    // own writer.
    if (!openTypeEnabled || getEncoding().isComplete()) {
      super.writeText(ch, off, len, keywidth, tray, out, locale, justify);

    } else {
      BitSet feature = fontData.getFeatureSet();
      String locstr = OpenTypeFontData.languageTag(locale);
      
      final int FEATURE_PREF = OpenTypeFontData.FEATURE_PREF;
      final int FEATURE_PSTF = OpenTypeFontData.FEATURE_PSTF;
      final int FEATURE_BLWF = OpenTypeFontData.FEATURE_BLWF;
      final int FEATURE_HALF = OpenTypeFontData.FEATURE_HALF;
      final int FEATURE_INIT = OpenTypeFontData.FEATURE_INIT;
      final int FEATURE_ABVS = OpenTypeFontData.FEATURE_ABVS;
      final int FEATURE_ISOL = OpenTypeFontData.FEATURE_ISOL;
      final int FEATURE_FINA = OpenTypeFontData.FEATURE_FINA;
      final int FEATURE_MEDI = OpenTypeFontData.FEATURE_MEDI;

      List glyphs;
      FontEncoding c2t = getEncoding();
      // Indic text is first processed by IndicString, whose length may differ from len. Each
      // character's class then decides its features: class 0 gets none, negative classes keep all,
      // and positive classes drop INIT plus more as the class rises. For example, class 1 drops
      // INIT and ABVS, and class 3 drops INIT, PREF and ABVS.
      if (IndicString.isRequired(ch, off, len)) {
        IndicString is = new IndicString(ch, off, len);
        is.process();
        len = is.getLength();
        glyphs = new ArrayList(len + 5);
        for (int i = 0; i < len; i++) {
          int code = is.getUnicode(i);
          int indic = is.getCharacterClass(i);
          // A high surrogate consumes the next unit and is combined into one code point, so the
          // glyph list can be shorter than the input.
          if (code >= 0xD800 && code <= 0xDBFF) { // high surrogate
            code = combineSurrogates(code, is.getUnicode(++i));
          }
          int gid = c2t.remap(code);
          // Each glyph owns its own copy of the feature set, so the pruning below changes only
          // that glyph.
          BitSet gfeature = new BitSet(feature.length());
          if (indic != 0) {
            gfeature.or(feature);
            if (indic > 0) {
              gfeature.clear(FEATURE_INIT);
              if (indic == 1) gfeature.clear(FEATURE_ABVS);
              if (indic > 1) { 
                gfeature.clear(FEATURE_PREF);
                if (indic > 2) { 
                  gfeature.clear(FEATURE_ABVS);
                  if (indic > 3) { 
                    gfeature.clear(FEATURE_ISOL);
                    if (indic > 4) {
                      gfeature.clear(FEATURE_FINA);
                      if (indic > 5) { 
                        gfeature.clear(FEATURE_MEDI);
                      }
                    }
                  }
                }
              }
            }
          }
          GlyphInfo gi = fontData.new GlyphInfo(code, gid, gfeature);
          glyphs.add(gi);
        }
      } else {
        // Non-Indic text maps each character to one glyph with every font feature enabled.
        glyphs = new ArrayList(len + 10);
        for (int i = 0; i < len; i++) {
          int code = ch[off + i];
          if (code >= 0xD800 && code <= 0xDBFF) { // high surrogate
            int hi = code;
            int lo = ch[off+ ++i];
            code = combineSurrogates(hi, lo);
          }
          int gid = c2t.remap(code);
          BitSet gfeature = new BitSet(feature.length());
          gfeature.or(feature);
          GlyphInfo gi = fontData.new GlyphInfo(code, gid, gfeature);
          glyphs.add(gi);
        }
      }
      
      // Decide for each glyph which positional features remain, based on its
      // attributes and those of its neighbours
      if (feature.get(FEATURE_PREF) || feature.get(FEATURE_PSTF) || feature.get(FEATURE_BLWF) || feature.get(FEATURE_HALF)) {
        int lastattrib = 0;
        int max = glyphs.size();
        // Walks the glyphs with one-step lookahead, and lastattrib carries the previous result.
        // Bits 0 and 8 of curattrib survive only if the next glyph has bits 1 and 9; bits 1 and 9
        // survive only if the previous result had bits 0 and 8. The two bytes are then folded into
        // attrib. Trace: curattrib 3, previous result 1 and next attributes 2 give 3 & 0x103 &
        // 0x203 = 3.
        GlyphInfo last = (GlyphInfo) glyphs.get(0);
        int curattrib, nextattrib = last.getAttributes();
        for (int i = 0; i < max; i++) {
          GlyphInfo curglyph = last;
          last = (i + 1 == max) ? null : (GlyphInfo) glyphs.get(i + 1);
          curattrib = nextattrib;
          nextattrib = (last == null) ? 0 : last.getAttributes();
          lastattrib = (((curattrib & (lastattrib << 1 | 0x101))) & ((nextattrib >> 1 | 0x202)));
          int attrib = (lastattrib | lastattrib >> 8) & 0xFF;
          // Only these four positional features are touched, and each branch keeps exactly one.
          // attrib 3 keeps BLWF. A mark with attrib 1, or a non-mark with attrib 2, keeps PSTF. A
          // mark with attrib 2, or a non-mark with attrib 1, keeps PREF. Any other value keeps
          // HALF.
          if (attrib == 3) {
            curglyph.features.clear(FEATURE_HALF);
            curglyph.features.clear(FEATURE_PREF);
            curglyph.features.clear(FEATURE_PSTF);
          } else if (attrib == 1 == curglyph.isMark() && attrib == 2 != curglyph.isMark()) {
            curglyph.features.clear(FEATURE_HALF);
            curglyph.features.clear(FEATURE_PREF);
            curglyph.features.clear(FEATURE_BLWF);
          } else if (attrib == 2 == curglyph.isMark() && attrib == 1 != curglyph.isMark()) {
            curglyph.features.clear(FEATURE_HALF);
            curglyph.features.clear(FEATURE_BLWF);
            curglyph.features.clear(FEATURE_PSTF);
          } else {
            curglyph.features.clear(FEATURE_PREF);
            curglyph.features.clear(FEATURE_BLWF);
            curglyph.features.clear(FEATURE_PSTF);
          }
        }
      }
      
      // Run each feature in the set against the text span
      for (int i = 0; i < feature.length(); i++) {
        if (feature.get(i)) {
          fontData.applyFeature(glyphs, locstr, i);
        }
      }
      
      // Write the glyphs as a TJ array, with horizontal adjustments and text rise
      int last1000 = 0;
      int lasty = 0;
      len = glyphs.size();
      GlyphInfo prev = null;
      // Glyph codes go through a hex stream inside <...> string segments, while adjustments and
      // operators are written straight to out between those segments.
      FilterOutputStream str = PDFString.createHexStream(out);
      out.write('[');
      out.write('<');
      for (int i = 0; i < len; i++) {
        GlyphInfo gi = (GlyphInfo) glyphs.get(i);
        int gid = gi.glyph;
        int delta = 0;
        if (i != 0) {
          delta = fontData.getKerning(prev.glyph, gid);
        }
        int x = gi.getPenX();
        int y = gi.getPenY();
        // TJ numbers are subtracted from the pen position in thousandths, so -sum is written. For
        // example, offset 0, kerning -50 and an unchanged pen x give a sum of -50, written as 50,
        // which moves the glyph 0.05 of the font size left.
        int sum = gi.getOffset() + delta + last1000 - x;
        if (sum != 0) {
          out.write('>');
          PDFObject.writeString(Integer.toString(-sum), out);
          out.write('<');
        }
        // A change in pen y closes the TJ, sets text rise Ts to y/1000 and opens a new array; for
        // example, y 300 gives 0.3 Ts.
        if (lasty - y != 0) {
          PDFObject.writeString(">]TJ ", out);
          PDFNumber.writeFloat((float) y / 1000, out);
          PDFObject.writeString(" Ts [<", out);
        }
        c2t.writeCode(gid, str);
        lasty = y;
        prev = gi;
        last1000 = x;
      }
      // Text rise is reset to 0 after the span so that later text is not raised.
      PDFObject.writeString(">]TJ 0 Ts", out);
      
    }
  }

  @Override
  float measureWidth(char[] ch, int off, int len) {
    // Single-byte (SimpleFontEncoding) encodings are measured without shaping.
    if (!openTypeEnabled || (getEncoding() instanceof SimpleFontEncoding)) {
      return super.measureWidth(ch, off, len);

    } else {
      // No locale is passed to this method, so languageTag receives null rather than the text's
      // locale.
      Locale locale = null;
      BitSet feature = fontData.getFeatureSet();
      String locstr = OpenTypeFontData.languageTag(locale);
      
      final int FEATURE_PREF = OpenTypeFontData.FEATURE_PREF;
      final int FEATURE_PSTF = OpenTypeFontData.FEATURE_PSTF;
      final int FEATURE_BLWF = OpenTypeFontData.FEATURE_BLWF;
      final int FEATURE_HALF = OpenTypeFontData.FEATURE_HALF;
      final int FEATURE_INIT = OpenTypeFontData.FEATURE_INIT;
      final int FEATURE_ABVS = OpenTypeFontData.FEATURE_ABVS;
      final int FEATURE_ISOL = OpenTypeFontData.FEATURE_ISOL;
      final int FEATURE_FINA = OpenTypeFontData.FEATURE_FINA;
      final int FEATURE_MEDI = OpenTypeFontData.FEATURE_MEDI;

      List glyphs;
      FontEncoding c2t = getEncoding();
      if (IndicString.isRequired(ch, off, len)) {
        IndicString is = new IndicString(ch, off, len);
        is.process();
        len = is.getLength();
        glyphs = new ArrayList(len + 5);
        for (int i = 0; i < len; i++) {
          int code = is.getUnicode(i);
          int indic = is.getCharacterClass(i);
          if (code >= 0xD800 && code <= 0xDBFF) { // high surrogate
            code = combineSurrogates(code, is.getUnicode(++i));
          }
          int gid = c2t.remap(code);
          BitSet gfeature = new BitSet(feature.length());
          if (indic != 0) {
            gfeature.or(feature);
            if (indic > 0) {
              gfeature.clear(FEATURE_INIT);
              if (indic == 1) gfeature.clear(FEATURE_ABVS);
              if (indic > 1) {
                gfeature.clear(FEATURE_PREF);
                if (indic > 2) {
                  gfeature.clear(FEATURE_ABVS);
                  if (indic > 3) {
                    gfeature.clear(FEATURE_ISOL);
                    if (indic > 4) {
                      gfeature.clear(FEATURE_FINA);
                      if (indic > 5) {
                        gfeature.clear(FEATURE_MEDI);
                      }
                    }
                  }
                }
              }
            }
          }
          GlyphInfo gi = fontData.new GlyphInfo(code, gid, gfeature);
          glyphs.add(gi);
        }
      } else {
        glyphs = new ArrayList(len + 10);
        // Text starting in this range is read backwards
        boolean reverse = (ch[off] >= 0x600 && ch[off] <= 0x6FF);
        for (int i = 0; i < len; i++) {
          int code = ch[reverse ? off + len - i - 1 : off + i];
          if (code >= 0xD800 && code <= 0xDBFF) { // high surrogate
            int hi = code;
            int lo = ch[reverse ? off + len - ++i - 1 : off+ ++i];
            code = combineSurrogates(hi, lo);
          }
          int gid = c2t.remap(code);
          BitSet gfeature = new BitSet(feature.length());
          gfeature.or(feature);
          GlyphInfo gi = fontData.new GlyphInfo(code, gid, gfeature);
          glyphs.add(gi);
        }
      }
      
      // Decide for each glyph which positional features remain, based on its
      // attributes and those of its neighbours
      if (feature.get(FEATURE_PREF) || feature.get(FEATURE_PSTF) || feature.get(FEATURE_BLWF) || feature.get(FEATURE_HALF)) {
        int lastattrib = 0;
        int max = glyphs.size();
        GlyphInfo last = (GlyphInfo) glyphs.get(0);
        int curattrib, nextattrib = last.getAttributes();
        for (int i = 0; i < max; i++) {
          GlyphInfo curglyph = last;
          last = (i + 1 == max) ? null : (GlyphInfo) glyphs.get(i + 1);
          curattrib = nextattrib;
          nextattrib = (last == null) ? 0 : last.getAttributes();
          lastattrib = (((curattrib & (lastattrib << 1 | 0x101))) & ((nextattrib >> 1 | 0x202)));
          int attrib = (lastattrib | lastattrib >> 8) & 0xFF;
          if (attrib == 3) {
            curglyph.features.clear(FEATURE_HALF);
            curglyph.features.clear(FEATURE_PREF);
            curglyph.features.clear(FEATURE_PSTF);
          } else if (attrib == 1 == curglyph.isMark() && attrib == 2 != curglyph.isMark()) {
            curglyph.features.clear(FEATURE_HALF);
            curglyph.features.clear(FEATURE_PREF);
            curglyph.features.clear(FEATURE_BLWF);
          } else if (attrib == 2 == curglyph.isMark() && attrib == 1 != curglyph.isMark()) {
            curglyph.features.clear(FEATURE_HALF);
            curglyph.features.clear(FEATURE_BLWF);
            curglyph.features.clear(FEATURE_PSTF);
          } else {
            curglyph.features.clear(FEATURE_PREF);
            curglyph.features.clear(FEATURE_BLWF);
            curglyph.features.clear(FEATURE_PSTF);
          }
        }
      }
      
      // Run each feature in the set against the text span
      for (int i = 0; i < feature.length(); i++) {
        if (feature.get(i)) {
          fontData.applyFeature(glyphs, locstr, i);
        }
      }
      
      // Calculate width
      int len1000 = 0;
      len = glyphs.size();
      GlyphInfo prev = null;
      for (int i = 0; i < len; i++) {
        GlyphInfo gi = (GlyphInfo) glyphs.get(i);
        int gid = gi.glyph;
        int delta = 0;
        if (i != 0) {
          delta = fontData.getKerning(prev.glyph, gid);
        }
        int toffset = gi.getOffset() + delta;
        len1000 += fontData.getGlyphWidth(gid) + toffset;
        prev = gi;
      }
      return (float) len1000 / 1000;
    }
  }

}
