package org.galteza.pdf2;

import java.awt.geom.AffineTransform;
import java.io.IOException;

/**
 * This interface is used by the ContentEngine object to handle the reading of a content stream.
 */
interface ContentStreamHandler {

	/**
	 * Gives the handler the ContentEngine that drives it.
	 */
	void setEngine(ContentEngine engine);
	
	/**
	 * Called at the beginning of this content stream
	 */
	void begin(int pass) throws IOException;
	
	/**
	 * Called at the end of this content stream
	 */
	void end(int pass) throws IOException;
	
	/**
	 * Called at the end of this content stream, interrupted by InterruptedException
	 */
	void endInterrupted(int pass) throws IOException;
	
	/**
	 * Called at the end of a page
	 */
	void finishPage() throws IOException;

    /**
     * Append a rectangle to the current path.
     */
    void re(float x, float y, float w, float h) throws IOException, InterruptedException;

    /**
     * Begin a new subpath by moving the current point to coordinates (x, y), omitting any connecting line segment 
     */
    void m(float x, float y) throws IOException, InterruptedException;

    /**
     * Append a straight line segment from the current point to the point (x, y).
     */
    void l(float x, float y) throws IOException, InterruptedException;

    /**
     * Append a cubic Bezier curve to the current path.
     */
    void c(float x1, float y1, float x2, float y2, float x3, float y3) throws IOException, InterruptedException;

    /**
     * Append a cubic Bezier curve to the current path.
     */
    void v(float x2, float y2, float x3, float y3) throws IOException, InterruptedException;

    /**
     * Append a cubic Bezier curve to the current path.
     */
    void y(float x1, float y1, float x3, float y3) throws IOException, InterruptedException;

    /**
     * Close the current subpath by appending a straight line segment from the current point to the starting point of the subpath.
     */
	void h() throws IOException, InterruptedException;
	
    /**
     * Set the stroking or non-stroking colour space to DeviceRGB and set 
     * the colour to the specified RGB colour.
     */
	void rg(float[] f, boolean stroke) throws IOException, InterruptedException;
    /**
     * Set the stroking or non-stroking colour space to DeviceGray and set the gray level.
     */
	void g(float[] f, boolean stroke) throws IOException, InterruptedException;
    /**
     * Set the stroking or non-stroking colour space to DeviceCMYK and set the colour to the specified CMYK colour.
     */
	void k(float[] f, boolean stroke) throws IOException, InterruptedException;
    /**
     * Set the stroking colour to the specified device-independent colour value
     */
	void sc(float[] f, boolean stroke) throws IOException, InterruptedException;
    /**
     * Set the pattern to use for stroking or non-stroking operations. This may also include coloring the pattern.
     */
	void scn(String name, PDFObject pattern, float[] components, boolean stroke) throws IOException, InterruptedException;
    /**
     * Paint the shape and color shading described by the specified shading object, subject to the current clipping path.
     */
	void sh(String name, PDFObject shading) throws IOException, InterruptedException;
    /**
     * Set the colourspace for subsequent operations
     */
	void cs(String name, PDFColorSpace cs, boolean stroke) throws IOException, InterruptedException;
    /**
     * Close and stroke the current subpath 
     */
	void s(boolean allSubpaths) throws IOException, InterruptedException;
    /**
     * Fill the current path 
     */
	void f(boolean star) throws IOException, InterruptedException;
    /**
     * Close, fill and stroke the current subpath 
     */
	void b(boolean stroke, boolean star) throws IOException, InterruptedException;
    /**
     * Ends the current path 
     */
	void n() throws IOException, InterruptedException;
    /**
     * Adds the current path as a clipping path 
     */
	void W(boolean star) throws IOException, InterruptedException;
	
    /**
     * Set the line width
     */
	void w(float w) throws IOException, InterruptedException;
    /**
     * Set the dash pattern
     */
	void d(float[] dashArray, float dashPhase) throws IOException, InterruptedException;

    /**
     * Save the current graphics state 
     */
	void q() throws IOException, InterruptedException;
    /**
     * Restore the current graphics state 
     */
	void Q() throws IOException, InterruptedException;

	/**
	 * PDF j operator: set the line join style.
	 */
	void j(int j) throws IOException, InterruptedException;
	/**
	 * PDF J operator: set the line cap style.
	 */
	void J(int j) throws IOException, InterruptedException;
	
	/**
	 * PDF M operator: set the miter limit.
	 */
	void M(float m) throws IOException, InterruptedException;
    /**
     * Concatenate a set of values to the current transformation matrix
     */
	void cm(AffineTransform at) throws IOException, InterruptedException;
    /**
     * Begin a text block
     */
	void BT() throws IOException, InterruptedException;
    /**
     * End a text block
     */
	void ET(boolean didClip) throws IOException, InterruptedException;
    /**
     * Set the text matrix and text line matrix
     */
	void Tm(AffineTransform at) throws IOException, InterruptedException;
    /**
     * Sets the text font and size.
     */
    void Tf(String fontName, float size, PDFFont at) throws IOException, InterruptedException;

	/**
	 * PDF Tj operator: show a text string.
	 */
	void Tj(PDFString text) throws IOException, InterruptedException;
	/**
	 * PDF TJ operator: show the strings in the array; numbers between them adjust the text
	 * position.
	 */
	void TJ(PDFArray array) throws IOException, InterruptedException;
	/**
	 * PDF T* operator: move to the start of the next line, using the leading passed as tl.
	 */
	void Tstar(float tl) throws IOException, InterruptedException;
	/**
	 * PDF ' operator: move to the next line, then show the text.
	 */
	void squote(float tc, PDFString text) throws IOException, InterruptedException;
	/**
	 * PDF " operator: set word spacing (aw) and character spacing (ac), then move to the next line
	 * and show the text.
	 */
	void dquote(float aw, float ac, float tc, PDFString text) throws IOException, InterruptedException;

	/**
	 * PDF Do operator for an XObject that is not handled through DoFormBegin and DoFormEnd.
	 */
	void DoOther(String name, PDFStream dict) throws IOException, InterruptedException;
	/**
	 * PDF Do operator on a form XObject. It is paired with DoFormEnd for the same name and dict.
	 */
	boolean DoFormBegin(String name, PDFStream dict) throws IOException, InterruptedException;
	void DoFormEnd(String name, PDFStream dict, boolean removeCM) throws IOException, InterruptedException;
	
	/**
	 * PDF gs operator: apply the named graphics state parameter dictionary.
	 */
	void gs(String key, PDFDictionary value) throws IOException, InterruptedException;

	/**
	 * PDF Tc operator: set the character spacing.
	 */
	void Tc(float f) throws IOException, InterruptedException;
	/**
	 * PDF Tw operator: set the word spacing.
	 */
	void Tw(float f) throws IOException, InterruptedException;
	/**
	 * PDF Tz operator: set the horizontal text scaling.
	 */
	void Tz(float f) throws IOException, InterruptedException;
	/**
	 * PDF TL operator: set the text leading.
	 */
	void TL(float f) throws IOException, InterruptedException;
	/**
	 * PDF Tr operator: set the text rendering mode.
	 */
	void Tr(int r) throws IOException, InterruptedException;
	/**
	 * PDF Ts operator: set the text rise.
	 */
	void Ts(float f) throws IOException, InterruptedException;
	
	/**
	 * PDF d0 operator in a Type 3 glyph: set the glyph width only.
	 */
	void d0(float x, float y) throws IOException, InterruptedException;
	/**
	 * PDF d1 operator in a Type 3 glyph: set the glyph width and bounding box.
	 */
	void d1(float x0, float y0, float x1, float y1, float x2, float y2) throws IOException, InterruptedException;
	
	/**
	 * PDF Td operator: move to the start of the next line, offset by (x, y).
	 */
	void Td(float x, float y) throws IOException, InterruptedException;
	/**
	 * PDF TD operator: like Td, but it also sets the leading to -y.
	 */
	void TD(float x, float y) throws IOException, InterruptedException;
	
	/**
	 * PDF BMC operator: begin a marked-content sequence.
	 */
	void BMC(String name) throws IOException, InterruptedException;
	/**
	 * PDF MP operator: mark a point in the content.
	 */
	void MP(String name) throws IOException, InterruptedException;
	/**
	 * PDF DP operator: mark a point with a property list.
	 */
	void DP(String name1, String name2, PDFDictionary value) throws IOException, InterruptedException;
	/**
	 * PDF BDC operator: begin a marked-content sequence with a property list.
	 */
	void BDC(String name1, String name2, PDFDictionary value) throws IOException, InterruptedException;
	/**
	 * PDF EMC operator: end the innermost marked-content sequence.
	 */
	void EMC() throws IOException, InterruptedException;
	
    /**
     * Begin a section of operators not known to this version of the specification
     */
	void BX() throws IOException, InterruptedException;
    /**
     * End the section of operators not known to this version of the specification
     */
	void EX() throws IOException, InterruptedException;
	
	/**
	 * PDF i operator: set the flatness tolerance.
	 */
	void i(float f) throws IOException, InterruptedException;
	/**
	 * PDF ri operator: set the rendering intent.
	 */
	void ri(String s) throws IOException, InterruptedException;

    /**
     * Postscript
     */
	void PS() throws IOException, InterruptedException;

    /**
     * Inline image
     */
	void BI(PDFImage image) throws IOException, InterruptedException;
	
	/**
	 * Receives the name of an operator that none of the methods above matches.
	 */
	void unknown(String name) throws IOException, InterruptedException;
	
	void feature(OutputProfile.Feature feature);

	/**
	 * Each state method below receives one graphics state value, named by the state entry rather
	 * than by an operator.
	 */
	void stateBlendMode(String blend) throws IOException, InterruptedException;
    void statePattern(boolean stroke, String name, PDFObject pattern) throws IOException, InterruptedException;
    void stateFont(String fontname, float fontSize, PDFFont font) throws IOException, InterruptedException;
	void stateColorComponents(float[] values, boolean stroke) throws IOException, InterruptedException;
	void stateAlpha(float alpha, boolean stroke) throws IOException, InterruptedException;
	void stateColorSpace(PDFColorSpace cs, boolean stroke) throws IOException, InterruptedException;
	void stateCharSpacing(float value) throws IOException, InterruptedException;
	void stateWordSpacing(float value) throws IOException, InterruptedException;
	void stateTextHorizontalScaling(float value) throws IOException, InterruptedException;
	void stateTextLeading(float value) throws IOException, InterruptedException;
	void stateTextKnockout(boolean value) throws IOException, InterruptedException;
	void stateTextRenderMode(int value) throws IOException, InterruptedException;
	void stateTextRise(float value) throws IOException, InterruptedException;
	void stateTextMatrix(AffineTransform value) throws IOException, InterruptedException;
	void stateTransform(AffineTransform value) throws IOException, InterruptedException;
	void stateLineWidth(float value) throws IOException, InterruptedException;
	void stateClip() throws IOException, InterruptedException;
	void stateLineCap(int cap) throws IOException, InterruptedException;
	void stateLineJoin(int join) throws IOException, InterruptedException;
	void stateMiterLimit(float limit) throws IOException, InterruptedException;
	void stateLineDash(float[] dashArray, float dashPhase) throws IOException, InterruptedException;
	void stateOverprint(boolean isStroke, boolean value) throws IOException, InterruptedException;
	void stateOverprintMode(int value) throws IOException, InterruptedException;
	void stateFlatness(float value) throws IOException, InterruptedException;
	void stateFlatnessTolerance(float value) throws IOException, InterruptedException;
	void stateRenderingIntent(String value) throws IOException, InterruptedException;
	void stateUnderColorRemovalFunction(PDFObject fn, boolean isColored) throws IOException, InterruptedException;
	void stateBlackGenerationFunction(PDFObject fn, boolean isColored) throws IOException, InterruptedException;
	void stateHalftoneDictionary(PDFObject halftone) throws IOException, InterruptedException;
	void stateTransferFunction(PDFObject fn, boolean isBlack) throws IOException, InterruptedException;
	void stateStrokeAdjustment(boolean value) throws IOException, InterruptedException;
	void stateAlphaIsSource(boolean value) throws IOException, InterruptedException;
	void stateSmoothnessTolerance(float value) throws IOException, InterruptedException;
	void stateSoftMask(PDFDictionary pair) throws IOException, InterruptedException;
	
	/**
	 * Receives both the current and the previous GraphicsState.
	 */
	void statePush(ContentEngine.GraphicsState curr, ContentEngine.GraphicsState old) throws IOException, InterruptedException;
	void statePop(ContentEngine.GraphicsState curr, ContentEngine.GraphicsState old) throws IOException, InterruptedException;
}
