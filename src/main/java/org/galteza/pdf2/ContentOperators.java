/*
 * Defines the callback surface through which a ContentEngine reports each parsed PDF content
 * stream operator, plus the derived graphics-state changes, to a handler. Every operator method is
 * an empty hook except T*, ' and ", which are re-expressed as Tw, Tc, Td and Tj calls, and
 * DoFormBegin, which returns true. A subclass overrides only the hooks it needs, and setEngine
 * must be given a non-null engine before getState is used.
 */
package org.galteza.pdf2;

import java.awt.geom.AffineTransform;
import java.io.IOException;

/**
 * A set of operators which define some behavior when processing a PDF page's operators.
 * Most of the methods in this class are named after the content stream operators they
 * handle and do nothing by default, so each concrete implementation only overrides
 * the ones it needs.
 */
 abstract class ContentOperators implements ContentStreamListener {

   /**
    * Stays null until setEngine is called, and getState reads through it.
    */
   private ContentEngine engine;

   /**
    * Set the ContentEngine driving this handler
    */
   public void setEngine(ContentEngine engine) {
      // Replaces any earlier engine without checking for null.
      this.engine = engine;
   }

   /**
    * Return the current ContentEngine set in <code>setEngine</code>
    */
   public ContentEngine getEngine() {
      return engine;
   }

   /**
    * Return the current graphics state of the engine.
    */
   public final ContentEngine.GraphicsState getState() {
      // If setEngine was never called with a non-null engine, this throws NullPointerException.
      // The state returned is whatever the engine holds at the moment of the call.
      return engine.getState();
   }

   /**
    * Called when processing of the page is finished
    */
   public void finishPage() {
   }


   // The methods representing the PDF operators

   public void re(float x, float y, float width, float height) throws IOException, InterruptedException {}
   /**
    * In PDF, m starts a new subpath at (x, y).
    */
   public void m(float x, float y) throws IOException, InterruptedException {}
   public void l(float x, float y) throws IOException, InterruptedException {}
   public void c(float x1, float y1, float x2, float y2, float x3, float y3) throws IOException, InterruptedException {}
   /**
    * For v the first control point is the current point, so only the second control point and the
    * end point are passed.
    */
   public void v(float x2, float y2, float x3, float y3) throws IOException, InterruptedException {}
   /**
    * For y the second control point equals the end point (x3, y3), so it is not passed separately.
    */
   public void y(float x1, float y1, float x3, float y3) throws IOException, InterruptedException {}
   public void h() throws IOException, InterruptedException {}
   /**
    * One method serves both the stroking and the nonstroking form of each colour operator, and
    * forStroking tells them apart. The values length follows the colour space: 1 for g, 3 for rg
    * and 4 for k.
    */
   public void rg(float[] values, boolean forStroking) throws IOException, InterruptedException {}
   public void g(float[] values, boolean forStroking) throws IOException, InterruptedException {}
   public void k(float[] values, boolean forStroking) throws IOException, InterruptedException {}
   public void sc(float[] values, boolean forStroking) throws IOException, InterruptedException {}
   /**
    * Under a Pattern colour space, the label names the pattern resource, which arrives already
    * resolved in patternResource.
    */
   public void scn(String label, PDFObject patternResource, float[] values, boolean forStroking) throws IOException, InterruptedException {}

   public void sh(String label, PDFObject shadingResource) throws IOException, InterruptedException {}

   public void cs(String label, PDFColorSpace colorSpace, boolean forStroking) throws IOException, InterruptedException {}

   /**
    * With close true, the path is closed before stroking, as for the s operator.
    */
   public void s(boolean close) throws IOException, InterruptedException {}
   /**
    * nonZero picks the nonzero winding rule; false means even-odd, as for f*.
    */
   public void f(boolean nonZero) throws IOException, InterruptedException {}
   public void b(boolean nonZero, boolean close) throws IOException, InterruptedException {}
   /**
    * In PDF, n ends the path without painting it, which is how a pending W clip takes effect.
    */
   public void n() throws IOException, InterruptedException {}
   public void W(boolean nonZero) throws IOException, InterruptedException {}

   // State information
   public void w(float width) throws IOException, InterruptedException {}
   /**
    * The dash array alternates dash and gap lengths, and phase is the offset into that pattern
    * where the line starts.
    */
   public void d(float[] pattern, float phase) throws IOException, InterruptedException {}
   /**
    * Only the raw q and Q operators arrive here. The engine's own save and restore are reported
    * through statePush and statePop.
    */
   public void q() throws IOException, InterruptedException {}
   public void Q() throws IOException, InterruptedException {}
   /**
    * Line join in PDF: 0 is miter, 1 is round, 2 is bevel. J uses 0 for butt, 1 for round and 2
    * for projecting square caps.
    */
   public void j(int value) throws IOException, InterruptedException {}
   public void J(int value) throws IOException, InterruptedException {}
   public void M(float miterLimit) throws IOException, InterruptedException {}

   /**
    * The transform is concatenated with the current transformation matrix, not substituted for it.
    */
   public void cm(AffineTransform transform) throws IOException, InterruptedException {
   }

   // Text
   public void BT() throws IOException, InterruptedException {}
   public void ET(boolean preserve) throws IOException, InterruptedException {}


   // Text state
   public void Tm(AffineTransform transform) throws IOException, InterruptedException {
   }

   public void Tf(String fontName, float size, PDFFont font) throws IOException, InterruptedException {}

   public void Tj(PDFString string) throws IOException, InterruptedException {}
   /**
    * The array mixes strings with numbers, which shift the next glyph by thousandths of a text
    * space unit.
    */
   public void TJ(PDFArray array) throws IOException, InterruptedException {}

   // "T*": move to the start of the next line
   public void Tstar(float leading) throws IOException, InterruptedException {
      // Following PDF's T*, this moves by the negated leading. For example, a leading of 12
      // becomes Td(0, -12), so a subclass that overrides only Td still sees T* line moves.
      Td(0.0F, -leading);
   }

   // "'": move to the next line and show the text
   public void squote(float leading, PDFString string) throws IOException, InterruptedException {
      // The move must come before the show so that the text starts on the new line.
      Td(0.0F, -leading);
      Tj(string);
   }

   // "\"": set the spacing, move to the next line and show the text
   public void dquote(float leading, float charSpacing, float wordSpacing, PDFString string) throws IOException, InterruptedException {
      // Both spacings are set before the move and the show, so the string is laid out with the new
      // values. An overriding subclass sees Tw first, then Tc.
      Tw(wordSpacing);
      Tc(charSpacing);
      Td(0.0F, -leading);
      Tj(string);
   }

   /**
    * The label is the ExtGState resource name, and state is its resolved dictionary.
    */
   public void gs(String label, TypedDictionary state) throws IOException, InterruptedException {}

   public void Tc(float charSpacing) throws IOException, InterruptedException {}
   public void Tw(float wordSpacing) throws IOException, InterruptedException {}
   /**
    * hScale is a percentage, with 100 meaning normal width.
    */
   public void Tz(float hScale) throws IOException, InterruptedException {}
   public void TL(float textLeading) throws IOException, InterruptedException {}
   /**
    * In PDF, mode runs from 0 to 7, where modes 4 to 7 also add the text to the clip.
    */
   public void Tr(int mode) throws IOException, InterruptedException {}
   public void Ts(float rise) throws IOException, InterruptedException {}

   // Type3 fonts

   public void d0(float wx, float wy) throws IOException, InterruptedException {}
   /**
    * d1 adds the glyph bounding box. Under d1 the glyph description may not set colour, unlike
    * under d0.
    */
   public void d1(float wx, float wy, float llx, float lly, float urx, float ury) throws IOException, InterruptedException {}

   // Text movement
   public void Td(float tx, float ty) throws IOException, InterruptedException {}
   /**
    * Unlike T*, the default TD does not forward to TL or Td, so a subclass that relies on Td must
    * also override TD.
    */
   public void TD(float tx, float ty) throws IOException, InterruptedException {}

   // Marked Content
   public void BMC(String tag) throws IOException, InterruptedException {}
   public void MP(String tag) throws IOException, InterruptedException {}
   public void DP(String tag, String propertiesName, TypedDictionary properties) throws IOException, InterruptedException {}
   /**
    * The property list comes both as a resource name and as a resolved dictionary.
    */
   public void BDC(String tag, String propertiesName, TypedDictionary properties) throws IOException, InterruptedException {}
   public void EMC() throws IOException, InterruptedException {}

   // Compatibility
   public void BX() throws IOException, InterruptedException {}
   /**
    * In PDF, BX and EX bracket a section in which unrecognised operators are to be tolerated
    * rather than treated as errors.
    */
   public void EX() throws IOException, InterruptedException {}

   public void i(float flatness) throws IOException, InterruptedException {}
   public void ri(String name) throws IOException, InterruptedException {}

   // XObjects
   public void PS() throws IOException, InterruptedException {}
   /**
    * The inline image data has already been parsed into a PDFImage before this hook is called.
    */
   public void BI(PDFImage image) throws IOException, InterruptedException {}

   // extra
   /**
    * Called when some unknown operator is encountered.
    */
   public void unknown(String name) throws IOException, InterruptedException {
   }

   /**
    * Called when a <code>Feature</code> is encountered
    */
   public void feature(OutputProfile.Feature f) {
   }

   public void begin(int level) throws IOException {}
   public void end(int level) throws IOException {}
   public void endInterrupted(int level) throws IOException {}

   // Operators related to the engine

   public void DoOther(String label, PDFStream stream) throws IOException, InterruptedException {
   }

   /**
    * Called before a <tt>Form</tt> XObject is drawn.
    * @return true if the contents of the form should be drawn, false if not.
    */
   public boolean DoFormBegin(String label, PDFStream stream) throws IOException, InterruptedException {
   	  // By default every form's contents are drawn, and returning false lets a subclass skip one.
   	  return true;
   }

   /**
    * Called when a <tt>Form</tt> XObject is finished being drawn
    */
   public void DoFormEnd(String label, PDFStream form, boolean bbVisible) throws IOException, InterruptedException {
   }

   // Non-operators called by ContentEngine
   public void stateBlendMode(String s) throws IOException, InterruptedException {}
   public void statePattern(boolean fill, String label, PDFObject pattern) throws IOException, InterruptedException {}
   public void stateFont(String fontName, float size, PDFFont font) throws IOException, InterruptedException {}
   public void stateColorComponents(float[] values, boolean forStroking) throws IOException, InterruptedException {}
   /**
    * Fill alpha and stroke alpha are kept separate, and forStroking selects which one changes.
    */
   public void stateAlpha(float alpha, boolean forStroking) throws IOException, InterruptedException {}
   public void stateColorSpace(PDFColorSpace colorSpace, boolean forStroking) throws IOException, InterruptedException {}

   public void stateCharSpacing(float spacing) throws IOException, InterruptedException {}
   public void stateWordSpacing(float spacing) throws IOException, InterruptedException {}
   public void stateTextHorizontalScaling(float scale) throws IOException, InterruptedException {}
   public void stateTextLeading(float leading) throws IOException, InterruptedException {}
   public void stateTextKnockout(boolean on) throws IOException, InterruptedException {}
   public void stateTextRenderMode(int mode) throws IOException, InterruptedException {}
   public void stateTextRise(float rise) throws IOException, InterruptedException {}
   public void stateTextMatrix(AffineTransform textMatrix) throws IOException, InterruptedException {}

   public void stateTransform(AffineTransform transform) throws IOException, InterruptedException {}
   public void stateLineWidth(float width) throws IOException, InterruptedException {}
   public void stateClip() throws IOException, InterruptedException {}
   public void stateLineCap(int lineCap) throws IOException, InterruptedException {}
   public void stateLineJoin(int lineJoin) throws IOException, InterruptedException {}
   public void stateMiterLimit(float miterLimit) throws IOException, InterruptedException {}
   public void stateLineDash(float[] array, float start) throws IOException, InterruptedException {}
   /**
    * Overprint has independent stroking and nonstroking flags, while the overprint mode is a
    * single integer.
    */
   public void stateOverprint(boolean forStroking, boolean on) throws IOException, InterruptedException {}
   public void stateOverprintMode(int mode) throws IOException, InterruptedException {}
   public void stateFlatness(float flatness) throws IOException, InterruptedException {}
   public void stateFlatnessTolerance(float tolerance) throws IOException, InterruptedException {}
   public void stateRenderingIntent(String intent) throws IOException, InterruptedException {}

   /**
    * The stroking flag distinguishes the stroking and nonstroking variants of the same function.
    */
   public void stateUnderColorRemovalFunction(PDFObject ucrFunction, boolean stroking) throws IOException, InterruptedException {}
   public void stateBlackGenerationFunction(PDFObject bgFunction, boolean stroking) throws IOException, InterruptedException {}
   public void stateHalftoneDictionary(PDFObject halftone) throws IOException, InterruptedException {}
   public void stateTransferFunction(PDFObject transferFunction, boolean stroking) throws IOException, InterruptedException {}

   public void stateStrokeAdjustment(boolean strokeAdjust) throws IOException, InterruptedException {}
   public void stateAlphaIsSource(boolean alphaIsSource) throws IOException, InterruptedException {}
   public void stateSmoothnessTolerance(float smoothness) throws IOException, InterruptedException {}
   public void stateSoftMask(TypedDictionary softMasks) throws IOException, InterruptedException {}

   /**
    * Both the new state and the state it was pushed from are passed, so a handler can compare them
    * without keeping its own stack.
    */
   public void statePush(ContentEngine.GraphicsState state, ContentEngine.GraphicsState parent) throws IOException, InterruptedException {}

   /**
    * Receives the state being discarded and the parent that becomes current again.
    */
   public void statePop(ContentEngine.GraphicsState state, ContentEngine.GraphicsState parent) throws IOException, InterruptedException {}
}
