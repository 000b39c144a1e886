/*
 * Turns content-stream callbacks into text runs and image placements for a PageExtractor. Glyphs
 * reported between textStart and textEnd are buffered with two offsets, a character code and a
 * marked-content id per character. The run is flushed through emitText on a kern, on a large
 * positive adjustment, or at the end of the text; emitText builds a quadrilateral in page
 * coordinates and calls addText. Images from BI and DoOther are mapped from the unit square to
 * page coordinates and passed to addImage. begin for column 0 must run first, because it fixes the
 * page transform and the inverse starting CTM that every later transform is composed from.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The text, marked-content and image callbacks return at once while the engine reports
 * suppression, so suppressed content is neither buffered nor emitted.
 */
class TextImageExtractor extends ContentOperators implements TextListener {
  
  private final PageExtractor extractor;

  /**
   * Flag used to determine whether we wish to extract text
   */
  public static final int EXTRACT_TEXT = 1;

  /**
   * Flag used to determine whether we wish to extract images drawn as XObjects
   */
  public static final int EXTRACT_IMAGES = 2;

  /**
   * Flag used to determine whether we wish to separately extract inline images
   */
  public static final int EXTRACT_BI_IMAGES = 4;


  /**
   * Absolute text-space position, along x or y by font direction, of the first glyph in the
   * current run; buffered positions are relative to it.
   */
  private float textOriginX;
  private boolean horizontal;
  private StringBuilder textBuffer;
  /**
   * Holds a start and end offset for each buffered character, so its size stays twice the buffer
   * length; charCodes and markedContentIds hold one entry per character in the same order.
   */
  private List<Float> glyphPositions;
  private List<Integer> charCodes;
  private List<Integer> markedContentIds;
  /**
   * Type value from the last Artifact marked-content dictionary that had one; it goes out with
   * every later text run.
   */
  private String artifactType;
  private AffineTransform pageTransform;
  /**
   * Composing this inverse with the current CTM and pageTransform gives positions relative to the
   * CTM in force when the page began.
   */
  private AffineTransform inverseTransform;

  // Cached transform from text space to page coordinates
  private AffineTransform textTransform;
  /**
   * For horizontal text these are derived together with textTransform: glyphScale is the vertical
   * scale once rotation is removed, and aspectRatio is the horizontal scale divided by it.
   * Vertical runs set both to 1.
   */
  private float glyphScale;
  private float glyphShear;
  private float aspectRatio;
  
  /**
   * Bitfield containing any combination of EXTRACT_TEXT / EXTRACT_IMAGES / EXTRACT_BI_IMAGES
   */
  private int mode;

  TextImageExtractor(PageExtractor extractor) {
    this.extractor = extractor;
    // Text and XObject images are on by default (mode 3); inline images need setMode.
    this.mode = EXTRACT_TEXT | EXTRACT_IMAGES;
    this.textBuffer = new StringBuilder();
    this.glyphPositions = new ArrayList<Float>();
    this.charCodes = new ArrayList<Integer>();
    this.markedContentIds = new ArrayList<Integer>();
  }

  public int getMode() {
    return mode;
  }

  /**
   * Change the mode, choose any bitwise-or'd combination of EXTRACT_TEXT / EXTRACT_IMAGES / EXTRACT_BI_IMAGES
   * @param mode an int bitfield
   */
  public void setMode(int mode) {
    this.mode = mode;
  }

  @Override
  public void begin(int originColumn) throws IOException {
    this.textTransform = null;
    // Only column 0 starts a page and captures transforms; every column drops the cached text
    // transform.
    if (originColumn==0) {
      this.pageTransform = extractor.getPage().getTransform();
      try {
        this.inverseTransform = getState().getTransform().createInverse();
      } catch (Exception e) {
        // A CTM that cannot be inverted surfaces as the exception built by PDFObject.wrap.
        throw PDFObject.wrap(e);
      }
      extractor.startPage();
    }
  }

  @Override
  public void end(int originColumn) throws IOException {
    if (originColumn==0) {
      extractor.endPage();
    }
  }

  @Override
  public void endInterrupted(int originColumn) throws IOException {
    extractor.cancelPage();
  }

  public void textStart() throws IOException, InterruptedException {
    if (getEngine().isSuppressed()) return;
    // Any leftover run is discarded, not emitted, when a new text sequence starts.
    clearText();
    horizontal = getState().getFont().isHorizontal();
  }
  
  private float currentOffset() {
    return horizontal ? getState().getTextPositionX() : getState().getTextPositionY();
  }

  public void textKern(float kern) throws IOException, InterruptedException {
    if (getEngine().isSuppressed()) return;
    // The kern amount is not used. The run is cut at the current position, so every kern splits
    // text into separate runs.
    kern = currentOffset();
    emitText(kern);
    clearText();
  }

  public void textGlyph(ContentParser.Glyph glyph) throws IOException, InterruptedException {
    if (getEngine().isSuppressed()) return;

    String text = glyph.getText();
    // Glyphs with no text are dropped entirely; they neither set textOriginX nor split the run.
    if (text==null)
      return;
    
    ContentParser.State state = getState();
    int markedContentId = glyph.getMarkedContentId();
    int charCode = glyph.getCharCode();

    // Expand ligatures into something useful for humans
    if (text.length()==1) {
      final char ch = text.charAt(0);
      // An expansion makes text longer than one character, which the padding loop below accounts
      // for.
      if (ch=='\uFB00') text="ff";
      else if (ch=='\uFB01') text="fi";
      else if (ch=='\uFB02') text="fl";
      else if (ch=='\uFB03') text="ffi";
      else if (ch=='\uFB04') text="ffl";
      else if (Character.getType(ch)==Character.FORMAT) text=" ";
    }
    // Get the current offset before writing, then the offset after writing,
    // transform them both to text coordinates and note any tj adjustments
    // between them, compose to get positions of all the characters in this
    // tj and pass to emit
    final float absoluteOffset1 = currentOffset();
    // The first glyph of a run fixes its origin, so that glyph's own start offset is 0.
    if (textBuffer.length()==0) textOriginX = absoluteOffset1;
    final float offset1 = absoluteOffset1 - textOriginX;
    float absoluteOffset2, offset2;
    final float tj = glyph.getAdjustment();
    final float fontsize = state.getFontSize();
    // The advance is width in thousandths, scaled by font size and horizontal scaling. Width 500
    // at size 12 with scaling 1 gives 6, so a glyph at 100 ends at 106. A glyph without a width is
    // taken as one fontsize long.
    if (glyph.hasWidth()) {
      final float advance = glyph.getWidth() * fontsize * state.getHorizontalScaling() / 1000;
      absoluteOffset2 = absoluteOffset1 + advance;
    } else {
      absoluteOffset2 = absoluteOffset1 + fontsize;
    }
    offset2 = absoluteOffset2 - textOriginX;

    textBuffer.append(text);
    charCodes.add(charCode);
    markedContentIds.add(markedContentId);
    glyphPositions.add(offset1);
    glyphPositions.add(offset2);
    // Extra characters share the glyph's whole span and get code 0 and id 0; one ffi ligature
    // glyph yields three identical spans.
    for (int ii=1;ii<text.length();ii++) {
      glyphPositions.add(offset1);
      glyphPositions.add(offset2);
      charCodes.add(0);
      markedContentIds.add(0);
    }
    
    // At size 10 the threshold is 1, so an adjustment of 1.5 splits the run after this glyph and
    // 0.5 does not; negative adjustments never split.
    if (tj>Math.abs(fontsize * 0.1)) {
      emitText(absoluteOffset2);
      clearText();
    }
  }
  public void textEnd(boolean drawText) throws IOException, InterruptedException {
    if (getEngine().isSuppressed()) return;
    // With drawText false the run is discarded; it is cleared either way.
    if (drawText)
      emitText(currentOffset());
    clearText();
  }

  // Any change to either matrix invalidates the cached text transform
  @Override
  public void stateTransform(AffineTransform ctm) {
    textTransform = null;
  }
  @Override
  public void stateTextMatrix(AffineTransform tm) {
    textTransform = null;
  }

  private void emitText(float offset2) throws IOException, InterruptedException {
    final int nchars = textBuffer.length();
    if(nchars > 0) {
      ContentParser.State state = getState();
      final float fontsize = state.getFontSize();
      final PDFFont font = state.getFont();
      final boolean horizontal = font.isHorizontal();
      
      Paint fillPaint = null;
      Paint strokePaint = null;
      
      {
        // Map the text render mode to a bitmask of fill (1) and stroke (2)
        int textmode = state.getTextRenderMode();
        // Render modes map as 0→1 (fill), 1→2 (stroke), 2→3 (both), 3→0 (none), 4→5, 5→6, 6→7 and
        // 7→4, so modes 4 to 6 get the same paints as 0 to 2, and mode 7 gets neither.
        if (textmode==3) textmode=0;
        else if (textmode==7) textmode=4;
        else textmode++;
        if ((textmode & 1) != 0) {
          fillPaint = state.getPaint(true);
        }
        if ((textmode & 2) != 0) {
          strokePaint = state.getPaint(false);
        }
      }
      
      final float[] coords = new float[8];
      final float baseline;
      if (horizontal) {
        // Rebuilt only when null, from the page transform, the inverse starting CTM, the current
        // CTM and the text matrix; the result serves every run until begin, stateTransform or
        // stateTextMatrix clears it.
        if (textTransform==null) {
          AffineTransform at = new AffineTransform();
          at.concatenate(inverseTransform);
          at.concatenate(state.getTransform());
          at.concatenate(state.getTextMatrix());
          at.preConcatenate(pageTransform);
          this.textTransform = at;
          // A translation-free copy is rotated back by the angle of the text x axis, found from
          // the images of (0,0) and (10,0). For a plain 30-degree rotation, glyphScale and
          // aspectRatio both come out 1.
          AffineTransform xat = new AffineTransform(at);
          xat.translate(-at.getTranslateX(), -at.getTranslateY());
          float[] xt = {0,0,10,0};
          at.transform(xt,0,xt,0,2);
          xat.rotate(Math.atan2(xt[1]-xt[3],xt[2]-xt[0]));
          this.glyphScale = (float)xat.getScaleY();
          this.aspectRatio = (float)(xat.getScaleX()/xat.getScaleY());
          this.glyphShear = (float)xat.getShearX()/glyphScale/5;
        }
        // The box runs from 0.2 em below the baseline to 0.8 em above it (-2 to 8 at size 10).
        // Corners go bottom-left, top-left, top-right, bottom-right, shifted sideways by the shear
        // term.
        final float ypos = 0.8f;
        baseline = ypos;
        coords[0] = textOriginX + glyphShear*fontsize; coords[1] = (ypos-1)*fontsize;
        coords[2] = coords[0];    coords[3] = ypos*fontsize;
        coords[4] = offset2+glyphShear*fontsize;   coords[5] = coords[3];
        coords[6] = coords[4];    coords[7] = coords[1];
      } else {
        if (textTransform==null) {
          AffineTransform at = new AffineTransform();
          at.concatenate(inverseTransform);
          at.concatenate(state.getTransform());
          at.concatenate(state.getTextMatrix());
          at.preConcatenate(pageTransform);
          this.textTransform = at;
        }
        // Vertical runs use a box half a fontsize either side of the centre line, with the run's
        // start and end multiplied by fontsize.
        final float xpos = 0.5f;
        baseline = xpos;
        coords[0] = (xpos-1)*fontsize; coords[1] = textOriginX*fontsize;
        coords[2] = xpos*fontsize; coords[3] = coords[1];
        coords[4] = coords[2]; coords[5] = offset2*fontsize;
        coords[6] = coords[0]; coords[7] = coords[5];

        this.glyphScale = 1;
        this.aspectRatio = 1;
      }

      textTransform.transform(coords, 0, coords, 0, 4);
      // For horizontal text the reported size includes the vertical scale, so size 12 under a 2x
      // scale reports 24.
      final float ptsize = fontsize  * (horizontal ? glyphScale : 1);
      final float[] glyphPositions = new float[nchars*2];
      int[] charCodes = new int[nchars];
      boolean hasCharCodes = false;
      int[] markedContentIds = new int[nchars];
      for (int i=0;i<nchars;i++) {
        // glyphScale times aspectRatio equals the horizontal scale once rotation is removed.
        glyphPositions[2*i]=this.glyphPositions.get(2*i) * glyphScale * aspectRatio;
        glyphPositions[2*i+1]=this.glyphPositions.get(2*i+1) * glyphScale * aspectRatio;
        charCodes[i]=this.charCodes.get(i);
        markedContentIds[i]=this.markedContentIds.get(i);
        if (charCodes[i]!=0) hasCharCodes = true;
      }
      // When every code is 0, none are passed.
      if (!hasCharCodes) charCodes = null;
      String text = textBuffer.toString();
      extractor.addText(text, horizontal, coords[0], coords[1], coords[2], coords[3], coords[4], coords[5], coords[6], coords[7], ptsize, aspectRatio, font, fillPaint, strokePaint, glyphPositions, baseline, charCodes, artifactType, markedContentIds);
    }
    // Only the ids are cleared here; each caller follows with clearText anyway.
    markedContentIds.clear();
  }

  private void clearText() {
    textBuffer.setLength(0);
    glyphPositions.clear();
    charCodes.clear();
    markedContentIds.clear();
  }

  @Override
  public void BDC(String tag, String name, TypedDictionary dictionary) throws IOException, InterruptedException {
    if (getEngine().isSuppressed()) return;
    // Only an Artifact sequence whose dictionary has a Type changes artifactType; other tags leave
    // the earlier value.
    if (tag.equals("Artifact")) {
      PDFName type = dictionary.getName("Type");
      if (type!=null) artifactType = type.getValue();
    }
  }

  @Override
  public void BI(PDFImage image) throws IOException, InterruptedException {
    if (getEngine().isSuppressed()) return;
    if ((mode & EXTRACT_BI_IMAGES)==0) {
      return;
    }
    
    emitImage(image);
  }

  @Override
  public void DoOther(String tag, PdfStream resource) throws IOException, InterruptedException {
    if (getEngine().isSuppressed()) return;
    if ((mode & EXTRACT_IMAGES)==0) return;
    PDFName subtype = resource.getName("Subtype");
    // Only image XObjects that are PDFImage instances are emitted.
    if (subtype.matches("Image")) {
      if (resource instanceof PDFImage) {
        emitImage((PDFImage)resource);
      }
    }
  }

  private void emitImage(PDFImage image) {
    ContentParser.State state = getState();
    Color fillColor = null;
    // For mask images the current fill paint is passed when it is a plain Color; otherwise the
    // fill colour is null.
    if (image.isMask()) {
      Paint paint = state.getPaint(true);
      if (paint instanceof Color)
        fillColor = (Color)paint;
    }
    // This is the same composition as for text, minus the text matrix, since an image fills the
    // unit square of the CTM's space.
    AffineTransform at = new AffineTransform();
    at.concatenate(inverseTransform);
    at.concatenate(state.getTransform());
    at.preConcatenate(pageTransform);
    float[] basepoint = new float[8];
    // With identity page and inverse transforms and a CTM scaling by 200 x 100 at (50,50), the
    // corners map to (50,50), (50,150), (250,150) and (250,50).
    float[] unitSquare = new float[] { 0,0,   0,1,   1,1,   1,0, };
    at.transform(unitSquare,0,basepoint,0,4);
    extractor.addImage(image,fillColor,basepoint[0],basepoint[1],basepoint[2],basepoint[3],basepoint[4],basepoint[5],basepoint[6],basepoint[7]);
  }
  
}
