/*
 * Declares the callbacks a ContentParser listener receives while a PDF content stream is read.
 * Most methods are named after the content-stream operator they stand for, with Tstar, squote and
 * dquote standing in for operators whose symbols are not legal Java names. A second group of
 * state* methods each report a single graphics-state value. begin, end, endInterrupted and
 * finishPage bracket the work, and nearly every operator callback may throw InterruptedException
 * as well as IOException, so whatever drives them must be ready for either to stop a stream
 * part-way.
 */
package org.galteza.pdf2;

import java.awt.geom.AffineTransform;
import java.io.IOException;

/**
 * Declared without a modifier, so it is package-private: only classes in this package can
 * implement it or be called through it.
 */
interface ContentStreamListener {
  /**
   * Sets the parser whose events this listener receives.
   */
  public void setEngine(ContentParser engine);
  /**
   * begin, end and endInterrupted each take an origin column and throw only IOException, unlike
   * the operator callbacks; an implementation can act for one column alone, as TextImageExtractor
   * does for column 0.
   */
  public void begin(int originColumn) throws IOException;
  public void end(int originColumn) throws IOException;
  /**
   * Kept apart from end so an implementation can react differently; TextImageExtractor cancels the
   * page here for any column instead of ending it.
   */
  public void endInterrupted(int originColumn) throws IOException;
  public void finishPage() throws IOException;

  // Path construction
  public void re(float x,float y,float w,float h) throws IOException, InterruptedException;
  /**
   * m starts a subpath at (x,y) and l appends a straight segment, following the PDF operators of
   * the same names; re adds a whole rectangle in one call.
   */
  public void m(float x,float y) throws IOException, InterruptedException;
  public void l(float x,float y) throws IOException, InterruptedException;
  public void c(float x1,float y1,float x2,float y2,float x3,float y3) throws IOException, InterruptedException;
  /**
   * v and y take only four values because in PDF one control point is implied: v reuses the
   * current point as the first control point, y uses the end point as the second.
   */
  public void v(float x2,float y2,float x3,float y3) throws IOException, InterruptedException;
  public void y(float x1,float y1,float x3,float y3) throws IOException, InterruptedException;
  public void h() throws IOException, InterruptedException;

  // Fills
  public void rg(float[] rgb,boolean fill) throws IOException, InterruptedException;
  /**
   * The fill flag folds each operator pair into one method, true for the nonstroking form (g, rg,
   * k, sc, scn, cs) and false for the stroking form (G, RG, K, SC, SCN, CS).
   */
  public void g(float[] gray,boolean fill) throws IOException, InterruptedException;
  public void k(float[] cmyk,boolean fill) throws IOException, InterruptedException;
  public void sc(float[] values,boolean fill) throws IOException, InterruptedException;
  public void scn(String name,PDFObject pattern,float[] paint,boolean fill) throws IOException, InterruptedException;
  public void cs(String name,ColorSpace2 cs,boolean fill) throws IOException, InterruptedException;
  public void s(boolean evenodd) throws IOException, InterruptedException;
  public void f(boolean evenodd) throws IOException, InterruptedException;
  /**
   * Four PDF operators meet here: closefirst chooses whether the subpath is closed before
   * painting, and evenodd chooses the even-odd fill rule.
   */
  public void b(boolean evenodd,boolean closefirst) throws IOException, InterruptedException;
  public void sh(String name, PDFObject shader) throws IOException, InterruptedException;
  /**
   * In PDF, W only takes effect at the next painting operator, so n following W is how a clip is
   * set without painting anything.
   */
  public void n() throws IOException, InterruptedException;
  public void W(boolean evenodd) throws IOException, InterruptedException;

  // State items
  public void w(float width) throws IOException, InterruptedException;
  public void d(float[] dash,float period) throws IOException, InterruptedException;
  public void q() throws IOException, InterruptedException;
  public void Q() throws IOException, InterruptedException;
  public void j(int join) throws IOException, InterruptedException;
  public void J(int cap) throws IOException, InterruptedException;
  public void M(float limit) throws IOException, InterruptedException;
  /**
   * The six operands of cm arrive already built into an AffineTransform.
   */
  public void cm(AffineTransform at) throws IOException, InterruptedException;
  
  // Text
  public void BT() throws IOException, InterruptedException;
  public void ET(boolean clip) throws IOException, InterruptedException;
  public void Tm(AffineTransform at) throws IOException, InterruptedException;
  public void Tf(String name,float size,PDFFont font) throws IOException, InterruptedException;
  public void Tj(PdfString text) throws IOException, InterruptedException;
  /**
   * TJ receives the raw array, which mixes strings with numeric position adjustments, leaving the
   * listener to walk it.
   */
  public void TJ(PDFArray textAndPositions) throws IOException, InterruptedException;
  /**
   * Tstar, squote and dquote receive the current leading as lineheight, since each moves to the
   * next line by that amount.
   */
  public void Tstar(float lineheight) throws IOException, InterruptedException;
  public void squote(float lineheight,PdfString text) throws IOException, InterruptedException; // '
  public void dquote(float wordspacing,float charspacing,float lineheight,PdfString text) throws IOException, InterruptedException; // "

  // XObjects.
  public void DoOther(String name, PdfStream resource) throws IOException, InterruptedException;
  /**
   * Form XObjects get a begin and end pair, with a boolean returned from the begin call and a
   * boolean markerWritten passed to the end call. DoOther takes single-call XObjects;
   * TextImageExtractor uses it for images.
   */
  public boolean DoFormBegin(String name, PdfStream resource) throws IOException, InterruptedException;
  public void DoFormEnd(String name, PdfStream resource, boolean markerWritten) throws IOException, InterruptedException;

  // Extended graphics state
  public void gs(String name, TypedDictionary dictionary) throws IOException, InterruptedException;
  /**
   * Tc, Tw, Tz, TL, Tr and Ts each arrive with their single operand; Tr carries the integer text
   * render mode, 0 to 7 in PDF.
   */
  public void Tc(float spacing) throws IOException, InterruptedException;
  public void Tw(float spacing) throws IOException, InterruptedException;
  public void Tz(float horizontalscale) throws IOException, InterruptedException;
  public void TL(float leading) throws IOException, InterruptedException;
  public void Tr(int mode) throws IOException, InterruptedException;
  public void Ts(float rise) throws IOException, InterruptedException;
  /**
   * d0 and d1 belong to Type 3 glyph descriptions and give the glyph width, with d1 adding the
   * bounding box.
   */
  public void d0(float wx,float wy) throws IOException, InterruptedException;
  public void d1(float llx,float lly,float urx,float ury,float wx,float wy) throws IOException, InterruptedException;
  public void Td(float tx,float ty) throws IOException, InterruptedException;
  /**
   * In PDF, TD differs from Td by also setting the leading to -ty.
   */
  public void TD(float tx,float ty) throws IOException, InterruptedException;
  public void BMC(String tag) throws IOException, InterruptedException;
  public void MP(String tag) throws IOException, InterruptedException;
  public void DP(String tag, String name,TypedDictionary properties) throws IOException, InterruptedException;
  /**
   * The property forms DP and BDC get both the property resource name and the resolved dictionary.
   */
  public void BDC(String tag,String name,TypedDictionary properties) throws IOException, InterruptedException;
  public void EMC() throws IOException, InterruptedException;
  /**
   * BX and EX bracket a PDF compatibility section, where operators a reader does not recognise
   * must be tolerated.
   */
  public void BX() throws IOException, InterruptedException;
  public void EX() throws IOException, InterruptedException;
  public void i(float flatness) throws IOException, InterruptedException;
  public void ri(String renderingintent) throws IOException, InterruptedException;
  public void PS() throws IOException, InterruptedException;
  /**
   * An inline image arrives as one PDFImage, so the whole BI, ID and EI sequence becomes a single
   * callback.
   */
  public void BI(PDFImage image) throws IOException, InterruptedException;
  /**
   * Takes only the operator name, with no operands.
   */
  public void unknown(String name) throws IOException, InterruptedException;

  /**
   * This method and setEngine are the only ones that declare no checked exception.
   */
  public void feature(OutputProfile.Feature feature);
  
  // Graphics state changes
  public void stateBlendMode(String value) throws IOException, InterruptedException;
  /**
   * Several of these entries exist in PDF only as ExtGState keys rather than operators, for
   * example soft mask, blend mode, overprint mode, halftone and transfer functions.
   */
  public void statePattern(boolean stroking, String patternName, PDFObject patternObject) throws IOException, InterruptedException;
  public void stateFont(String fontName, float fontSize, PDFFont pdfFont) throws IOException, InterruptedException;
  public void stateColorComponents(float[] components, boolean fill) throws IOException, InterruptedException;
  public void stateAlpha(float newValue, boolean fill) throws IOException, InterruptedException;
  public void stateColorSpace(ColorSpace2 colorspace, boolean fill) throws IOException, InterruptedException;
  public void stateCharSpacing(float charSpacing) throws IOException, InterruptedException;
  public void stateWordSpacing(float wordSpacing) throws IOException, InterruptedException;
  public void stateTextHorizontalScaling(float horizontalScaling) throws IOException, InterruptedException;
  public void stateTextLeading(float textLeading) throws IOException, InterruptedException;
  public void stateTextKnockout(boolean textKnockout) throws IOException, InterruptedException;
  public void stateTextRenderMode(int textRenderMode) throws IOException, InterruptedException;
  public void stateTextRise(float textRise) throws IOException, InterruptedException;
  public void stateTextMatrix(AffineTransform textMatrix) throws IOException, InterruptedException;
  public void stateTransform(AffineTransform transform) throws IOException, InterruptedException;
  public void stateLineWidth(float lineWidth) throws IOException, InterruptedException;
  public void stateClip() throws IOException, InterruptedException;
  public void stateLineCap(int lineCap) throws IOException, InterruptedException;
  public void stateLineJoin(int lineJoin) throws IOException, InterruptedException;
  public void stateMiterLimit(float miterLimit) throws IOException, InterruptedException;
  public void stateLineDash(float[] dash, float dashPhase) throws IOException, InterruptedException;
  public void stateOverprint(boolean fill,boolean value) throws IOException, InterruptedException;
  public void stateOverprintMode(int overprintMode) throws IOException, InterruptedException;
  public void stateFlatness(float flatness) throws IOException, InterruptedException;
  public void stateFlatnessTolerance(float flatnessTolerance) throws IOException, InterruptedException;
  public void stateRenderingIntent(String renderingIntent) throws IOException, InterruptedException;
  public void stateUnderColorRemovalFunction(PDFObject newValue, boolean udcr2) throws IOException, InterruptedException;
  public void stateBlackGenerationFunction(PDFObject newValue, boolean bg2) throws IOException, InterruptedException;
  public void stateHalftoneDictionary(PDFObject newValue) throws IOException, InterruptedException;
  public void stateTransferFunction(PDFObject newValue, boolean tf2) throws IOException, InterruptedException;
  public void stateStrokeAdjustment(boolean strokeAdjustment) throws IOException, InterruptedException;
  public void stateAlphaIsSource(boolean alphaIsSource) throws IOException, InterruptedException;
  public void stateSmoothnessTolerance(float smoothnessTolerance) throws IOException, InterruptedException;
  public void stateSoftMask(TypedDictionary dictionary) throws IOException, InterruptedException;
  /**
   * Both the enclosing State and the one pushed or popped are passed, so an implementation can
   * compare them without keeping its own stack.
   */
  public void statePush(ContentParser.State parent, ContentParser.State newState) throws IOException, InterruptedException;
  public void statePop(ContentParser.State parent, ContentParser.State oldState) throws IOException, InterruptedException;
}
