/*
 * Adapts a parsed CFF font program to java.awt.Font so Java2D can lay out and draw its glyphs.
 * Text is turned into glyph codes by the CharMapper, optionally remapped through glyphMap, and
 * wrapped in a CFFGlyphVector, which asks this font for each glyph's advance and outline. Outlines
 * are parsed lazily from Type 2 charstrings, moved into font-matrix space and cached with their
 * widths. Derived fonts are shallow clones, so they share these caches but get their own transform
 * and size. Several text-measurement methods of Font throw UnsupportedOperationException.
 */
package org.galteza.pdf2;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.galteza.util.SimplePath;

/**
 * <p>A Font class for a CFF FontProgram</p>
 *
 */
class CFFAwtFont extends Font implements Cloneable 
{
  /**
   * Advance per glyph index, e.g. a PDF width of 500 is stored as 0.5. Filled from the PDFFont
   * when one is given, and replaced by the charstring's own width once the glyph is parsed.
   */
  private float[] glyphWidths; // in fontMatrix coords

  private CharMapper charMapper;
  private final CFFFontProgram fontProgram;
  private final AffineTransform fontMatrix;
  private AffineTransform transform;
  /**
   * Lazy outline cache by glyph index; a null entry means not yet parsed, or that the charstring
   * type has no parser. Also used as the lock that guards both caches.
   */
  private SimplePath[] glyphPaths;
  /**
   * Optional remap applied to the codes passed to createGlyphVector(int[]); null passes codes
   * through unchanged.
   */
  private int[] glyphMap;
  private float size;

  /**
   * @param font may be null; if set, it supplies the initial glyph widths
   */
  CFFAwtFont(CFFFontProgram fontProgram, CharMapper charMapper, PDFFont font, int[] glyphMap) 
  {
    // A null attribute map is passed because name, style and size are answered by the overrides
    // below from the font program and the size field.
    super((Map) null);
    this.charMapper = charMapper;
    this.fontProgram = fontProgram;
    this.glyphMap = glyphMap;
    this.glyphPaths = new SimplePath[fontProgram.getGlyphCount()];
    this.glyphWidths = new float[fontProgram.getGlyphCount()];
    this.fontMatrix = fontProgram.getFontMatrix(); // TODOFONT cache this?
    this.transform = new AffineTransform();
    this.size = 1;

    if (font!=null)
    {
      // The arrays are indexed by glyph index, but in CID fonts PDF widths are keyed by CID, so
      // each index is converted to its CID before lookup; dividing by 1000 turns PDF thousandths
      // of an em into font-matrix units.
      for (int i = 0; i < fontProgram.getGlyphCount();i++)
      {
        int cid;
        if (fontProgram.isCIDFont())
          cid = fontProgram.getCID(i);
        else
          cid = i;
        glyphWidths[i] = font.getGlyphWidth(cid)/1000f;
      }
    }
  }
  
  /**
   * Fonts are equal when they share the same font program object, size and an equal transform;
   * charMapper and glyphMap are not compared.
   */
  public boolean equals(Object o) 
  {
    if (!(o instanceof CFFAwtFont))
      return false;
    CFFAwtFont other = (CFFAwtFont) o;
    if (other.fontProgram != this.fontProgram)
      return false;
    if (other.size != this.size)
      return false;
    if (this.transform != null)
    {
      if (!this.transform.equals(other.transform))
        return false;
    }
    else
    {
      if (other.transform != null)
        return false;
    }
    // DRAWTODO font.equals check others?
    return true;
  }
  
  public int hashCode() 
  {
    // DRAWTODO font.hashCode check others? ?
    int result = fontProgram.hashCode();
    // Mixes only fields that equals compares, so equal fonts hash alike.
    result ^= Float.floatToIntBits(size);
    result ^= transform==null?0:transform.hashCode();
    return result;
  }
  
  public int canDisplayUpTo(String str)
  {
    // return index offset from start of first char
    // that can't be displayed or -1

    int i;
    final int limit = str.length();
    for(i=0; i<limit; i++) 
    {
        char c=str.charAt(i);
        if (this.canDisplay(c))
          continue;

        // A non-displayable char that is not a high surrogate stops the scan. A high surrogate
        // gets a second chance as part of its full code point, e.g. U+1F600 is checked as one code
        // point and its low surrogate is then skipped by the extra increment.
        if (!Character.isHighSurrogate(c))
          return i;
        if (!this.canDisplay(str.codePointAt(i)))
          return i;
        // Increment offset to account for 2-char unicode
        i++;
    }

    return -1; // default
  }
  
  public boolean canDisplay(char c) 
  {
      return charMapper.hasGlyph(c);
  }

  public boolean canDisplay(int codePoint) 
  {
      return charMapper.mapCodePoint(codePoint) >= 0;
  }
  
  public String getFamily() 
  {
      return fontProgram.getFamilyName();
  }
  
  public String getFamily(Locale l) 
  {
      return fontProgram.getFamilyName();
  }
  
  public String getFontName() 
  {
      return fontProgram.getFontName();
  }
  
  public String getFontName(Locale l) 
  {
      return fontProgram.getFontName();
  }

  public float getItalicAngle() 
  {
      return fontProgram.getItalicAngle();
  }

  public String getName() 
  {
      return fontProgram.getFontName();
  }

  public int getNumGlyphs() 
  {
      // if CID font, number of chars in font is possibly different to number of glyphs
      return fontProgram.isCIDFont() ? fontProgram.getCIDCount() : fontProgram.getGlyphCount(); 
  }

  public String getPSName() 
  {
    // DRAWTODO font - check in PDF spec for this.
      return fontProgram.getFontName();
  }

  /** Get the parsed path for a given glyph.
   * Index is the glyph index; CID fonts map their codes to it first.
   */
  private Shape getGlyphShape(int index) 
  {
    // The lock is the cache array itself, which clones share, so the original and derived fonts
    // parse each glyph under one lock.
    synchronized(glyphPaths)
    {
      if (glyphPaths[index]==null)
      {
        int charstringType = fontProgram.getCharstringType();
        if (charstringType==2)
        {
          CFFCharstringParser parser = new CFFCharstringParser(fontProgram, index);
          // Path and width come from the charstring in glyph space. Transforming the path and
          // scaling the width by the matrix's x scale puts both in the same units as the
          // PDF-supplied widths, e.g. width 500 with scale 0.001 gives 0.5.
          glyphPaths[index] = parser.getPath();
          // apply font matrix
          glyphPaths[index].transform(fontMatrix);
          float w = parser.getWidth();
          glyphWidths[index] = w*(float)fontMatrix.getScaleX();
        }
        else
        {
          // Other charstring types leave the cache entry null, so the caller gets a null shape and
          // the width keeps its PDF value; the check repeats on every call.
          PDF.logger.warning("CF1", "No parser for CFF Type "+charstringType+" charstring");
        }
      }
    }

    return glyphPaths[index];
  }
  
  private float getCachedWidth(int index)
  {
    // to ensure it's cached as a side-effect
    getGlyphShape(index);

    return glyphWidths[index];
  }

  /**
   * Takes a character code (a CID for CID fonts) and returns its width in thousandths of an em,
   * e.g. a cached 0.5 comes back as 500.
   */
  float getWidth(int code)
  {
    int index;
    if (fontProgram.isCIDFont())
      index = fontProgram.getGID(code);
    else
      index = code;
    return (float)getCachedWidth(index)*1000f;
  }
  
  public GlyphVector createGlyphVector(FontRenderContext frc, String str) 
  {
    // Sized by code points, not chars, so a surrogate pair yields one glyph. Codes the mapper
    // cannot map (negative) become glyph 0, the missing glyph. For "A" followed by U+1F600, i
    // advances by 1 then by 2 and two entries are filled.
    int[] glyph = new int[str.codePointCount(0, str.length())];
    for (int i=0, j=0;i<str.length();j++)
    {
      int c = str.codePointAt(i);
      int g = charMapper.mapCodePoint(c);
      glyph[j]=(g<0)?0:g;
      i += c>0xffff ? 2 : 1;
    }
    return this.createGlyphVector(frc, glyph);
  }

  public GlyphVector createGlyphVector(FontRenderContext frc, char[] chars) 
  {
    return this.createGlyphVector(frc, new String(chars));  
  }

  public GlyphVector createGlyphVector(FontRenderContext frc, int[] glyphCodes) 
  {
    int[] gids;
    // Each code is replaced by glyphMap[code], so every code must be a valid index into that
    // array.
    if (glyphMap!=null)
    {
      gids = new int[glyphCodes.length];
      for (int i=0;i<glyphCodes.length;i++)
        gids[i] = glyphMap[glyphCodes[i]];
    }
    else
    {
      gids = glyphCodes;
    }
    return new CFFGlyphVector(this, gids, size, frc);
  }

  public GlyphVector createGlyphVector(FontRenderContext frc, CharacterIterator i) 
  {
    throw new UnsupportedOperationException();
  }

  // Not guaranteed to copy cached data
  public Object clone() 
  {
    CFFAwtFont font = null;
    try 
    {
        font = (CFFAwtFont)super.clone();
      // super.clone copies fields shallowly, so the transform is copied here to let deriveFont
      // change it without touching this font; the glyph caches stay shared.
      font.transform = new AffineTransform(this.transform);
    }
    catch (CloneNotSupportedException think) { } // Should be impossible
    return font;
  }

  public Font deriveFont(AffineTransform trans) 
  {
      CFFAwtFont font = (CFFAwtFont)clone();
      // concatenate applies trans before the existing transform, on the clone's own copy.
      font.transform.concatenate(trans);
      return font;
  }

  public Font deriveFont(float newScale) 
  {
      CFFAwtFont font = (CFFAwtFont)clone();
      font.size = newScale;
      return font;
  }

  /**
   * The style argument is ignored; the result is a plain copy.
   */
  public Font deriveFont(int unused) 
  {
      CFFAwtFont font = (CFFAwtFont)clone();
      return font;
  }

  public Font deriveFont(int unused, AffineTransform trans) 
  {
      return this.deriveFont(trans);
  }

  public Font deriveFont(int unused, float f) 
  {
      return this.deriveFont(f);
  }


    public Font deriveFont(Map map) { throw new UnsupportedOperationException(); }
    public Map<TextAttribute,?> getAttributes() { return Collections.emptyMap(); }
    public AttributedCharacterIterator.Attribute[] getAvailableAttributes() { throw new UnsupportedOperationException(); }
    public byte getBaselineFor(char c) { throw new UnsupportedOperationException(); }
    public LineMetrics getLineMetrics(char[] chars, int beginIndex, int limit, FontRenderContext frc) { throw new UnsupportedOperationException(); }
    public LineMetrics getLineMetrics(CharacterIterator ci, int beginIndex, int limit, FontRenderContext frc) { throw new UnsupportedOperationException(); }
    /**
     * Delegates to the char-array form, which throws UnsupportedOperationException.
     */
    public LineMetrics getLineMetrics(String str, FontRenderContext frc) { 
        return getLineMetrics(str, 0, str.length(), frc);
    }
    public LineMetrics getLineMetrics(String str, int beginIndex, int limit, FontRenderContext frc) {
        return getLineMetrics(str.toCharArray(), beginIndex, limit, frc);
    }
    public Rectangle2D getMaxCharBounds(FontRenderContext frc) { throw new UnsupportedOperationException(); }
    public int getMissingGlyphCode() { return 0; }
    // DRAWTODO font is int size useful at all?
    public int getSize() { return (int) size; }
    public float getSize2D() { return size; }
    public Rectangle2D getStringBounds(char[] chars, int beginIndex, int limit, FontRenderContext frc) { throw new UnsupportedOperationException(); }
    public Rectangle2D getStringBounds(CharacterIterator ci, int beginIndex, int limit, FontRenderContext frc) { throw new UnsupportedOperationException(); }
    public Rectangle2D getStringBounds(String str, FontRenderContext frc) { throw new UnsupportedOperationException(); }
    public Rectangle2D getStringBounds(String str, int beginIndex, int limit, FontRenderContext frc) { throw new UnsupportedOperationException(); }
    public int getStyle() { return 0; }
    public AffineTransform getTransform() { return transform; }
    public boolean hasUniformLineMetrics() { return fontProgram.hasUniformLineMetrics(); }
    public boolean isBold() { return false; }
    public boolean isItalic() { return (fontProgram.getItalicAngle()!=0); }
    public boolean isPlain() { return true; }
    public boolean isTransformed() { return ((transform==null)?false:(transform.isIdentity()==false)); }
   
    public GlyphVector layoutGlyphVector(FontRenderContext frc, char[] chars, int start, int limit, int flags) { throw new UnsupportedOperationException(); }

    
    
  /**
   * Looks up a glyph by name and returns the code that getWidth and CFFGlyphVector expect. For CID
   * fonts this is the CID, which they map back to the glyph index with getGID; otherwise it is the
   * glyph index itself.
   */
  int getGlyphIndex(String name) 
  {
    int gid = fontProgram.getGlyphId(name);
    if (fontProgram.isCIDFont())
    {
      int cid = fontProgram.getCID(gid);
      return cid;
    }
    else
      return gid;
  }

  /**
   * Our implementation of a GlyphVector 
   */
  private static class CFFGlyphVector extends BaseGlyphVector
  {
    CFFGlyphVector(CFFAwtFont font, int[] glyphCodes, float size, FontRenderContext frc) 
    {
        super(font, glyphCodes, size, frc);
    }

    /**
     * Glyph codes here are CIDs for CID fonts and glyph indexes otherwise. Index 0 marks the
     * vector as having missing glyphs, but its width is still returned.
     */
    @Override
    float getAdvance(int glyphCode)
    {
      CFFAwtFont cffFont = (CFFAwtFont)this.font;
      int glyphIndex;
      if (cffFont.fontProgram.isCIDFont())
        glyphIndex = cffFont.fontProgram.getGID(glyphCode);
      else
        glyphIndex = glyphCode;
      if (glyphIndex==0)
        setMissingGlyphs();
      return cffFont.getCachedWidth(glyphIndex);
    }

    /**
     * Uses the same code-to-index mapping as getAdvance. The outline returned is already in
     * font-matrix space, or null if its charstring type cannot be parsed.
     */
    @Override
    Shape getGlyphShape(int glyphCode) 
    {
      CFFAwtFont cffFont = (CFFAwtFont)this.font;
      int glyphIndex;
      if (cffFont.fontProgram.isCIDFont())
        glyphIndex = cffFont.fontProgram.getGID(glyphCode);
      else
        glyphIndex = glyphCode;
      if (glyphIndex==0)
        setMissingGlyphs();
      return cffFont.getGlyphShape(glyphIndex); 
    }
  }
}
