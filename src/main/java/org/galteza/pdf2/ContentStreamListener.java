package org.galteza.pdf2;

import java.awt.geom.AffineTransform;
import java.io.IOException;

/**
 * An interface that receives calls as the content of a PDF is parsed by
 * the {@link ContentEngine engine}.
 */
interface ContentStreamListener {

    /**
     * ContentExtractor reads the current state and the suppression flag through this engine during
     * its callbacks. The colour operators (rg, g, k, sc, scn, cs) take a stroke flag, while the
     * state callbacks (stateColorComponents, stateAlpha, stateColorSpace, statePattern) take a
     * fill flag, so true means opposite things in the two groups. ContentExtractor treats begin
     * and end at level 0 as the start and end of the page. endInterrupted covers a level whose end
     * never came because parsing halted early. DoFormBegin and DoFormEnd must be called in pairs,
     * because ContentExtractor keeps a stack of forms that relies on it. stateTransform and
     * stateTextMatrix are where ContentExtractor drops its cached text-to-page transform, so a
     * change to either matrix must be reported through them.
     */
    public void setEngine(ContentEngine iterator);

    /**
     * Called when a new group of operators starts.
     * @param level the nesting level of the group
     */
    public void begin(int level) throws IOException;

    /**
     * Called when a group of operators ends.
     * @param level the nesting level of the group
     */
    public void end(int level) throws IOException;

    /**
     * Called when a group has begun and not completed but then the iterator was halted earlier
     * then it expected, due to some sort of error.
     */
    public void endInterrupted(int level) throws IOException;

    /**
     * Called when the iterator has reached the end of all content on the page
     */
    public void finishPage() throws IOException;

    /**
     * Add a rectangle to the current path
     * @param x1 the left of the rectangle, in user space
     * @param y1 the bottom of the rectangle, in user space
     * @param x2 the width of the rectangle, in user space
     * @param y2 the height of the rectangle, in user space
     */
    public void re(float x1, float y1, float x2, float y2) throws IOException, InterruptedException;

    /**
     * Begin a new sub-path and set the current point
     * @param x the x co-ordinate, in user space
     * @param y the y co-ordinate, in user space
     */
    public void m(float x, float y) throws IOException, InterruptedException;

    /**
     * Append a straight line segment from the current point to the specified point
     * @param x the x co-ordinate, in user space
     * @param y the y co-ordinate, in user space
     */
    public void l(float x, float y) throws IOException, InterruptedException;

    /**
     * Append a cubic Bezier curve to the current path.
     * The curve extends from the current point to (X3, Y3),
     * using (X1, Y1) and (X2, Y2) as the Bezier control points.
     */
    public void c(float x1, float y1, float x2, float y2, float x3, float y3) throws IOException, InterruptedException;

    /**
     * Append a cubic Bezier curve to the current path.
     * The curve extends from the current point to (X3, Y3),
     * using the current point and (X2,Y2) as the Bezier control points.
     */
    public void v(float x2, float y2, float x3, float y3) throws IOException, InterruptedException;

    /**
     * Append a cubic Bezier curve to the current path.
     * The curve extends from the current point to (X3, Y3),
     * using (X1, Y1) and (X3, Y3) as the Bezier control points.
     */
    public void y(float x1, float y1, float x3, float y3) throws IOException, InterruptedException;

    /**
     * Close the current sub-path
     */
    public void h() throws IOException, InterruptedException;

    /**
     * Set the fill or stroke color to the RGB color specified
     * @param color an array of 3 floats with the values between 0 and 1
     * @param stroke true for stroke, false for fill
     */
    public void rg(float[] color, boolean stroke) throws IOException, InterruptedException;

    /**
     * Set the fill or stroke color to the grayscale color specified
     * @param color an array holding the brightness, between 0 and 1
     * @param stroke true for stroke, false for fill
     */
    public void g(float[] color, boolean stroke) throws IOException, InterruptedException;

    /**
     * Set the fill or stroke color to the CMYK color specified
     * @param color an array of 4 floats with the values between 0 and 1
     * @param stroke true for stroke, false for fill
     */
    public void k(float[] color, boolean stroke) throws IOException, InterruptedException;

    /**
     * Set the fill or stroke color in the current color space.
     * If a Pattern space, scn must be called instead.
     * @param colorValues a vector of color values appropriate to the colorspace
     * @param stroke true for stroke, false for fill
     */
    public void sc(float[] colorValues, boolean stroke) throws IOException, InterruptedException;

    /**
     * Set the fill or stroke color in the current color space, which may be a pattern.
     * @param patternName the name of the pattern, if any
     * @param pattern the pattern, if any
     * @param colorValues a vector of color values appropriate to the colorspace
     * @param stroke true for stroke, false for fill
     */
    public void scn(String patternName, PDFObject pattern, float[] colorValues, boolean stroke) throws IOException, InterruptedException;

    /**
     * Paint the shape in the color specified by the shading dictionary
     * @param shadingName the name used to identify the shading dictionary
     * @param shading the shading dictionary
     */
    public void sh(String shadingName, PDFObject shading) throws IOException, InterruptedException;

    /**
     * Set the fill or stroke color space.
     * @param type the name of the colorspace
     * @param pdfcolor the colorspace
     * @param stroke true for stroke, false for fill
     */
    public void cs(String type, PDFDate pdfcolor, boolean stroke) throws IOException, InterruptedException;

    /**
     * Stroke the path
     * @param implicitClose close the path before stroking
     */
    public void s(boolean implicitClose) throws IOException, InterruptedException;

    /**
     * Fill the path, using either the non-zero or even-odd rule
     * @param evenOdd true for even-odd, false for non-zero
     */
    public void f(boolean evenOdd) throws IOException, InterruptedException;

    /**
     * Fill and stroke the path, using either the non-zero or even-odd rule
     * @param implicitClose close the path before stroking
     * @param evenOdd true for even-odd, false for non-zero
     */
    public void b(boolean implicitClose, boolean evenOdd) throws IOException, InterruptedException;

    /**
     * End the path object without filling or stroking it
     */
    public void n() throws IOException, InterruptedException;

    /**
     * Set the clipping path
     * @param evenOdd True for even-odd, false for non-zero
     */
    public void W(boolean evenOdd) throws IOException, InterruptedException;

    /**
     * Set the line width
     */
    public void w(float w) throws IOException, InterruptedException;

    /**
     * Set the line dash pattern to that passed as the argument,  and the line dash phase to the second argument
     * @param dashArray a pattern, eg (1.2,1.2) specifies a 1.2-unit on, 1.2-unit off pattern
     * @param dashPhase the offset from the start of the line that the dash begins.
     */
    public void d(float[] dashArray, float dashPhase) throws IOException, InterruptedException;

    /**
     * Save the current graphics state
     */
    public void q() throws IOException, InterruptedException;

    /**
     * Restore the previous graphics state, as set with <code>q</code>
     */
    public void Q() throws IOException, InterruptedException;

    /**
     * Set the line join style
     * @param type the join style
     */
    public void j(int type) throws IOException, InterruptedException;

    /**
     * Set the line cap style
     * @param type the cap style
     */
    public void J(int type) throws IOException, InterruptedException;

    /**
     * Set the miter limit, used for miter line joins (see {@link #j(int)})
     * @param limit the miter limit
     */
    public void M(float limit) throws IOException, InterruptedException;

    /**
     * Transform the current matrix by the matrix specified
     * @param at the transform
     */
    public void cm(AffineTransform at) throws IOException, InterruptedException;

    /**
     * Begin painting text
     */
    public void BT() throws IOException, InterruptedException;

    /**
     * End painting text
     * @param hadActivity true if there were any calls between BT and ET
     */
    public void ET(boolean hadActivity) throws IOException, InterruptedException;

    /**
     * Set the text transformation matrix for drawing text
     * @param at The transform
     */
    public void Tm(AffineTransform at) throws IOException, InterruptedException;

    /**
     * Set the text font and size
     * @param name The font name, as referenced in the resource dictionary
     * @param scale The font size
     * @param font The font
     */
    public void Tf(String name, float scale, PDFFont font) throws IOException, InterruptedException;

    /**
     * Paint the text passed in the current context
     * @param c a bytestring containing the text to draw
     */
    public void Tj(PDFString c) throws IOException, InterruptedException;

    /**
     * Paint the text passed in the current context
     * @param pdfObject an array in which the strings are to be painted using the current font
     */
    public void TJ(PDFArray pdfObject) throws IOException, InterruptedException;

    /**
     * Move to the start of the next line
     * @param y The text leading
     */
    public void Tstar(float y) throws IOException, InterruptedException;

    /**
     * Move to the next line and paint the text passed in the current context
     * @param y The text leading
     * @param c a bytestring containing the text to draw
     */
    public void squote(float y, PDFString c) throws IOException, InterruptedException;

    /**
     * Move to the next line, set the spacing and paint the text passed in the current context
     * @param c a bytestring containing the text to draw
     */
    public void dquote(float spacing, float y, float x, PDFString c) throws IOException, InterruptedException;

    /**
     * Plot an XObject that is not a form
     * @param name the name used to reference the XObject
     * @param obj the XObject
     */
    public void DoOther(String name, PDFNull obj) throws IOException, InterruptedException;

    /**
     * Begin painting an XObject of type Form.
     * @param name the name used to reference the XObject
     * @param obj the XObject
     */
    public boolean DoFormBegin(String name, PDFNull obj) throws IOException, InterruptedException;

    /**
     * Finish painting an XObject of type Form
     * @param name the name used to reference the XObject
     * @param obj the XObject
     */
    public void DoFormEnd(String name, PDFNull obj, boolean executed) throws IOException, InterruptedException;

    /**
     * Set a user-defined graphics state (that is, call a <code>gs</code> operator)
     * @param name the graphics state operator name
     * @param params the parameters for the state
     */
    public void gs(String name, PdfDictionary params) throws IOException, InterruptedException;

    /**
     * Set character spacing
     * @param spacing the character spacing in text-space (from operator <code>Tc</code>)
     */
    public void Tc(float spacing) throws IOException, InterruptedException;

    /**
     * Set word spacing
     * @param spacing the word spacing in text-space (from operator <code>Tw</code>)
     */
    public void Tw(float spacing) throws IOException, InterruptedException;

    /**
     * Set horizontal scaling
     * @param h The horizontal scaling, as a percentage, from operator <code>Tz</code>
     */
    public void Tz(float h) throws IOException, InterruptedException;

    /**
     * Set text leading
     * @param f The leading, in text-space
     */
    public void TL(float f) throws IOException, InterruptedException;

    /**
     * Set the text rendering mode
     * @param mode The rendering mode
     */
    public void Tr(int mode) throws IOException, InterruptedException;

    /**
     * Set the text rise
     * @param y The rise
     */
    public void Ts(float y) throws IOException, InterruptedException;

    /**
     * Set the width of glyphs in a Type3 font
     */
    public void d0(float x, float y) throws IOException, InterruptedException;

    /**
     * Set the width of glyphs in a Type3 font, with bounding box
     */
    public void d1(float x, float y, float x1, float x2, float y1, float y2) throws IOException, InterruptedException;

    // Text positioning shortcuts

    /**
     * Move the start of the current line
     * @param tx The offset along the X axis to move the line start
     * @param ty The offset along the Y axis to move the line start
     */
    public void Td(float tx, float ty) throws IOException, InterruptedException;

    /**
     * Move the start of the current line and set the text leading
     * @param tx The offset along the X axis to move the line start
     * @param ty The offset along the Y axis to move the line start
     */
    public void TD(float tx, float ty) throws IOException, InterruptedException;

    /**
     * Signal the beginning of a marked content sequence with a property dictionary
     * @param action The action
     * @param name the name of the properties dictionary in the page's <code>Properties</code> resource dictionary
     * @param props the property dictionary
     */
    public void BDC(String action, String name, PdfDictionary props) throws IOException, InterruptedException;

    /**
     * Signal the beginning of a marked content sequence
     * @param action The action
     */
    public void BMC(String action) throws IOException, InterruptedException;

    /**
     * Define a marked point
     * @param action The action
     */
    public void MP(String action) throws IOException, InterruptedException;

    /**
     * Define a marked point with a property dictionary
     * @param action The action
     * @param name the name of the properties dictionary in the page's <code>Properties</code> resource dictionary
     * @param props the property dictionary
     */
    public void DP(String action, String name, PdfDictionary props) throws IOException, InterruptedException;

    /**
     * Signal the end of a marked content sequence
     */
    public void EMC() throws IOException, InterruptedException;

    /**
     * Signal the beginning of a compatibility section
     */
    public void BX() throws IOException, InterruptedException;

    /**
     * Signal the end of a compatibility section
     */
    public void EX() throws IOException, InterruptedException;

    /**
     * Set the flatness tolerance
     * @param f The flatness
     */
    public void i(float f) throws IOException, InterruptedException;

    /**
     * Set the rendering intent
     * @param name The name of the rendering intent
     */
    public void ri(String name) throws IOException, InterruptedException;

    /**
     * PostScript operator
     */
    public void PS() throws IOException, InterruptedException;

    /**
     * Paint an inline image
     * @param image the image
     */
    public void BI(PDFImage image) throws IOException, InterruptedException;

    /**
     * Called for an operator that is not otherwise recognized
     * @param operator the operator
     */
    public void unknown(String operator) throws IOException, InterruptedException;

    /**
     * Feature seen in PDF
     */
    public void feature(OutputProfile.Feature f);

    /** Blend Mode */
    public void stateBlendMode(String blendMode) throws IOException, InterruptedException;

    /** Pattern */
    public void statePattern(boolean fill, String patternName, PDFObject pattern) throws IOException, InterruptedException;

    /** Font */
    public void stateFont(String fontName, float scale, PDFFont font) throws IOException, InterruptedException;

    /** Color components */
    public void stateColorComponents(float[] components, boolean fill) throws IOException, InterruptedException;

    /** Alpha */
    public void stateAlpha(float alpha, boolean fill) throws IOException, InterruptedException;

    /** Color space */
    public void stateColorSpace(PDFDate pdfcolor, boolean fill) throws IOException, InterruptedException;

    /** Character spacing */
    public void stateCharSpacing(float charSpacing) throws IOException, InterruptedException;

    /** Word spacing */
    public void stateWordSpacing(float wordSpacing) throws IOException, InterruptedException;

    /** Text horizontal scaling */
    public void stateTextHorizontalScaling(float hscaling) throws IOException, InterruptedException;

    /** Text leading */
    public void stateTextLeading(float hleading) throws IOException, InterruptedException;

    /** Text knockout */
    public void stateTextKnockout(boolean knockout) throws IOException, InterruptedException;

    /** Text render mode */
    public void stateTextRenderMode(int textRenderMode) throws IOException, InterruptedException;

    /** Text rise */
    public void stateTextRise(float rise) throws IOException, InterruptedException;

    /** Text matrix */
    public void stateTextMatrix(AffineTransform textMatrix) throws IOException, InterruptedException;

    /** Current transformation matrix */
    public void stateTransform(AffineTransform transform) throws IOException, InterruptedException;

    /** Line width */
    public void stateLineWidth(float lineWidth) throws IOException, InterruptedException;

    /** Clip */
    public void stateClip() throws IOException, InterruptedException;

    /** Line cap */
    public void stateLineCap(int capStyle) throws IOException, InterruptedException;

    /** Line join */
    public void stateLineJoin(int joinStyle) throws IOException, InterruptedException;

    /** Miter limit */
    public void stateMiterLimit(float miterLimit) throws IOException, InterruptedException;

    /** Line dash */
    public void stateLineDash(float[] lineDashPhase, float lineDashPhaseStart) throws IOException, InterruptedException;

    /** Overprint */
    public void stateOverprint(boolean stroke, boolean fill) throws IOException, InterruptedException;

    /** Overprint mode */
    public void stateOverprintMode(int prepress) throws IOException, InterruptedException;

    /** Flatness */
    public void stateFlatness(float flatness) throws IOException, InterruptedException;

    /** Flatness tolerance */
    public void stateFlatnessTolerance(float flatness) throws IOException, InterruptedException;

    /** Rendering intent */
    public void stateRenderingIntent(String renderingIntent) throws IOException, InterruptedException;

    /** Under color removal function */
    public void stateUnderColorRemovalFunction(PDFObject pdfObject, boolean overridden) throws IOException, InterruptedException;

    /** Black generation function */
    public void stateBlackGenerationFunction(PDFObject pdfObject, boolean overridden) throws IOException, InterruptedException;

    /** Halftone dictionary */
    public void stateHalftoneDictionary(PDFObject pdfObject) throws IOException, InterruptedException;

    /** Transfer function */
    public void stateTransferFunction(PDFObject pdfObject, boolean overridden) throws IOException, InterruptedException;

    /** Stroke adjustment */
    public void stateStrokeAdjustment(boolean strokeAdjustment) throws IOException, InterruptedException;

    /** Alpha is source flag */
    public void stateAlphaIsSource(boolean alphaIsSource) throws IOException, InterruptedException;

    /** Smoothness tolerance */
    public void stateSmoothnessTolerance(float smoothnessTolerance) throws IOException, InterruptedException;

    /** Soft mask */
    public void stateSoftMask(PdfDictionary sm) throws IOException, InterruptedException;

    /** State push */
    public void statePush(ContentEngine.State oldstate, ContentEngine.State newstate) throws IOException, InterruptedException;

    /** State pop */
    public void statePop(ContentEngine.State oldstate, ContentEngine.State newstate) throws IOException, InterruptedException;

}
