/*
 * Supplies a do-nothing default for every content stream callback, so a subclass overrides only
 * the operators and state notifications it cares about. It also holds the engine that drives the
 * callbacks, and the current graphics state is read through that engine. Three text operators are
 * the exception. T* and the single-quote operator become a Td move, and the double-quote operator
 * becomes Tw and Tc plus that move, with the latter two then showing text through Tj. A subclass
 * that overrides only Td, Tj, Tw and Tc therefore still sees the effect of those compound
 * operators. DoFormBegin answers true by default.
 */
package org.galteza.pdf2;

import java.awt.geom.AffineTransform;
import java.io.IOException;

/**
 * An adapter class for ContentStreamHandler, with default empty implementations
 * for all methods. All callbacks are empty unless otherwise stated.
 */
abstract class ContentOperatorAdapter implements ContentStreamHandler {
	
	/**
	 * The engine reference is null until setEngine is called, and getState depends on it being
	 * set.
	 */
	private ContentEngine engine;
	
	/** @inheritDoc */
	public void setEngine(ContentEngine engine) {
		// Replaces any engine set earlier; getState and getEngine read whichever engine was stored
		// last.
		this.engine = engine;
	}
	
	/** @inheritDoc */
	public ContentEngine getEngine() {
		// Returns null if setEngine has never been called.
		return engine;
	}
	
	/** @inheritDoc */
	public final ContentEngine.GraphicsState getState() {
		// Delegates to the engine on every call instead of caching, so the result follows the
		// engine's q/Q stack; this throws NullPointerException if no engine has been set, and
		// being final, subclasses cannot change this lookup.
		return engine.currentState();
	}

	/** {@inheritDoc}
	 */
	public void finishPage() {}
	
	/** {@inheritDoc}
	 */
	public void re(float x,float y,float w,float h) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void m(float x,float y) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void l(float x,float y) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void c(float x1,float y1,float x2,float y2,float x3, float y3) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void v(float x2,float y2,float x3,float y3) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void y(float x1,float y1,float x3,float y3) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void h() throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void rg(float[] c,boolean fill) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void g(float[] c,boolean fill) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void k(float[] c,boolean fill) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void sc(float[] c,boolean fill) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void scn(String pattern,PDFObject obj,float[] c,boolean fill) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void sh(String shade,PDFObject obj) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void cs(String name,PDFColorSpace colorspace, boolean fill) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void s(boolean close) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void f(boolean evenodd) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void b(boolean close,boolean evenodd) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void n() throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void W(boolean evenodd) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void w(float width) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void d(float[] array,float phase) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void q() throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void Q() throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void j(int style) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void J(int style) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void M(float limit) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void cm(AffineTransform at) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void BT() throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void ET(boolean updatecursor) throws IOException, InterruptedException {}
	/** {@inheritDoc}
	 */
	public void Tm(AffineTransform at) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void Tf(String name, float size, PDFFont font) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void Tj(PDFString str) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void TJ(PDFArray array) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void Tstar(float leading) throws IOException, InterruptedException {
		// move to the start of the next line
		Td(0.0f,-leading);
	}
	
	/** {@inheritDoc}
	 */
	public void squote(float leading, PDFString str) throws IOException, InterruptedException {
		// The move comes before the show: the string starts at the next line, which is the current
		// line moved down by the leading, so a leading of 12 calls Td(0, -12).
		Td(0f,-leading);
		// Goes through the overridable Tj rather than doing any work here, so a subclass handling
		// Tj alone also sees text shown by the single-quote operator.
		Tj(str);
	}
	
	/** {@inheritDoc}
	 */
	public void dquote(float leading, float charspace, float wordspace, PDFString str) throws IOException, InterruptedException {
		// Word and character spacing are set before the string is shown, so the Tj below uses the
		// new values; calling them after Tj would apply them only to later text.
		Tw(wordspace);
		// Character spacing follows word spacing, so a subclass receives Tw then Tc, in that
		// order, for each double-quote operator.
		Tc(charspace);
		// Same line move as the single-quote operator; for example, a leading of 14 calls Td(0,
		// -14) before the string is shown.
		Td(0f,-leading);
		// The string is shown last, once spacing and position are both in effect; a subclass that
		// overrides only Tj receives the text here with the spacing already set.
		Tj(str);
	}
	
	/** {@inheritDoc}
	 */
	public void gs(String state,PDFDictionary gsdict) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void Tc(float spacing) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void Tw(float spacing) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void Tz(float scale) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void TL(float leading) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void Tr(int mode) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void Ts(float rise) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void d0(float wx, float wy) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void d1(float wx,float wy,float llx,float lly,float urx,float ury) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void Td(float tx,float ty) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void TD(float x,float y) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void BMC(String tag) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void MP(String tag) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void DP(String tag,String propertyname,PDFDictionary properties) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void BDC(String tag,String propertyname,PDFDictionary properties) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void EMC() throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void BX() throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void EX() throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void i(float flatness) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void ri(String intent) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void PS() throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void BI(PDFImage img) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void unknown(String name) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void feature(org.galteza.pdf2.OutputProfile.Feature feature) {}
	
	/** {@inheritDoc}
	 * This implementation always returns true.
	 */
	public boolean DoFormBegin(String name, PDFStream form) throws IOException, InterruptedException {
		// The default answer is true for every form name and stream; a subclass overrides this to
		// answer differently per form.
		return true;
	}
	
	/** {@inheritDoc}
	 */
	public void DoFormEnd(String name, PDFStream form, boolean revertstate) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void begin(int context) throws IOException {}
	
	/** {@inheritDoc}
	 */
	public void end(int context) throws IOException {}
	
	/** {@inheritDoc}
	 */
	public void endInterrupted(int context) throws IOException {}
	
	/**
	 * Override this method to capture calls to the <strong>Do</strong> operator
	 * for other XObjects. This implementation does nothing.
	 */
	public void DoOther(String type, PDFStream xobj) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateBlendMode(String mode) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void statePattern(boolean stroke, String name, PDFObject pattern) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateFont(String name, float size, PDFFont font) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateColorComponents(float[] c, boolean stroke) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateAlpha(float c, boolean stroke) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateColorSpace(PDFColorSpace cs, boolean stroke) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateCharSpacing(float c) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateWordSpacing(float c) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateTextHorizontalScaling(float c) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateTextLeading(float c) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void stateTextKnockout(boolean c) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateTextRenderMode(int c) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateTextRise(float c) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateTextMatrix(AffineTransform c) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateTransform(AffineTransform c) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateLineWidth(float c) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateClip() throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateLineCap(int c) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateLineJoin(int c) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateMiterLimit(float c) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateLineDash(float[] a, float b) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateOverprint(boolean a, boolean b) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateOverprintMode(int a) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateFlatness(float a) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateFlatnessTolerance(float a) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateRenderingIntent(String a) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateUnderColorRemovalFunction(PDFObject a, boolean b) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateBlackGenerationFunction(PDFObject a, boolean b) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void stateHalftoneDictionary(PDFObject a) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void stateTransferFunction(PDFObject a, boolean b) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void stateStrokeAdjustment(boolean a) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateAlphaIsSource(boolean a) throws IOException, InterruptedException {}

	/** {@inheritDoc}
	 */
	public void stateSmoothnessTolerance(float a) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void stateSoftMask(PDFDictionary a) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void statePush(ContentEngine.GraphicsState oldstate, ContentEngine.GraphicsState newstate) throws IOException, InterruptedException {}
	
	/** {@inheritDoc}
	 */
	public void statePop(ContentEngine.GraphicsState oldstate, ContentEngine.GraphicsState newstate) throws IOException, InterruptedException {}
}
