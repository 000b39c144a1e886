/*
 * Declares the callbacks a consumer implements to receive a content stream: page calls, one method
 * per operator grouped as the section comments show, feature flags, and state methods that report
 * graphics-state values, including push and pop of whole GraphicsState objects. setEngine supplies
 * the RenderEngine the listener works with. Operator and state callbacks declare both IOException
 * and InterruptedException, while begin, end, endInterrupted and finishPage declare only
 * IOException, so callers of any operator method must handle interruption as well as I/O failure.
 */
package org.galteza.pdf2;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.List;

interface ContentStreamListener {
    /**
     * Unlike every other callback except the feature methods and isInvalidInputOK, it declares no
     * checked exception.
     */
    void setEngine(RenderEngine engine);
    /**
     * Receives the page number, the engine's PageContext, a DictValue, a list of PdfDictionary
     * objects and one more PdfDictionary.
     */
    void begin(final int pageno, final RenderEngine.PageContext pctx, final DictValue pa, final List<PdfDictionary> gsl, final PdfDictionary gspd) throws IOException;
    void end(final int pageno) throws IOException;
    /**
     * Has the same signature as end, so the two differ only in which one the caller chooses.
     */
    void endInterrupted(final int pageno) throws IOException;
    /**
     * Takes no page number, unlike begin, end and endInterrupted.
     */
    void finishPage() throws IOException;
    
    // Path Construction Operators
    void re(final float x, final float y, final float w, final float h) throws IOException, InterruptedException;

    void m(final float x, final float y) throws IOException, InterruptedException;

    void l(final float x, final float y) throws IOException, InterruptedException;

    /**
     * Takes two control points and an end point, six floats in all; v takes only cp1 and the end
     * point, y only cp0 and the end point.
     */
    void c(final float cp0x, final float cp0y, final float cp1x, final float cp1y, final float ex, final float ey) throws IOException, InterruptedException;

    void v(final float cp1x, final float cp1y, final float ex, final float ey) throws IOException, InterruptedException;

    void y(final float cp0x, final float cp0y, final float ex, final float ey) throws IOException, InterruptedException;

    void h() throws IOException, InterruptedException;

    // Colour Operators
    void rg(final float[] rgb, final boolean resetColorSpace) throws IOException, InterruptedException;

    void g(final float[] gray, final boolean resetColorSpace) throws IOException, InterruptedException;

    void k(final float[] cmyk, final boolean resetColorSpace) throws IOException, InterruptedException;

    void sc(final float[] components, final boolean resetColorSpace) throws IOException, InterruptedException;

    /**
     * Takes the components and resetColorSpace flag that sc takes, plus a pattern key and its
     * PdfObject.
     */
    void scn(final String patternkey, final PdfObject patternObject, final float[] components, final boolean resetColorSpace) throws IOException, InterruptedException;

    void sh(final String shadeName, final PdfObject shadeObject) throws IOException, InterruptedException;

    /**
     * Its boolean is named fill, while stateColorSpace names its boolean stroke; check which sense
     * an implementation expects before passing one to the other.
     */
    void cs(final String name, final ColorSpace2 cs, final boolean fill) throws IOException, InterruptedException;

    // Path Painting Operators
    void s(final boolean autoclose) throws IOException, InterruptedException;

    void f(final boolean nonzero) throws IOException, InterruptedException;

    /**
     * Combines the nonzero flag of f with the autoclose flag of s.
     */
    void b(final boolean nonzero, final boolean autoclose) throws IOException, InterruptedException;

    void n() throws IOException, InterruptedException;

    /**
     * Takes the same nonzero flag as f, whereas stateClip takes no arguments.
     */
    void W(final boolean nonzero) throws IOException, InterruptedException;

    
    // Graphics State Operators
    void w(final float width) throws IOException, InterruptedException;

    /**
     * Same parameter shape, an array plus a phase, as stateLineDash.
     */
    void d(final float[] dashes, final float phase) throws IOException, InterruptedException;

    /**
     * Neither q nor Q carries any state; statePush and statePop are the methods that receive
     * GraphicsState objects.
     */
    void q() throws IOException, InterruptedException;

    void Q() throws IOException, InterruptedException;

    /**
     * j and J differ only in case, which Java keeps distinct; both take an int.
     */
    void j(final int join) throws IOException, InterruptedException;

    void J(final int cap) throws IOException, InterruptedException;

    void M(final float limit) throws IOException, InterruptedException;

    /**
     * Takes an AffineTransform, as Tm, stateTransform and stateTextMatrix do.
     */
    void cm(final AffineTransform mx) throws IOException, InterruptedException;

    // Text Operators
    void BT() throws IOException, InterruptedException;

    /**
     * Takes a visible flag, whereas BT takes nothing.
     */
    void ET(final boolean visible) throws IOException, InterruptedException;

    void Tm(final AffineTransform mx) throws IOException, InterruptedException;

    /**
     * Same parameter order as stateFont: name, size, then font.
     */
    void Tf(final String name, final float size, final PDFFont font) throws IOException, InterruptedException;

    void Tj(final PDFString text) throws IOException, InterruptedException;

    /**
     * Receives the whole ArrayValue, while Tj receives a single PDFString.
     */
    void TJ(final ArrayValue array) throws IOException, InterruptedException;

    /**
     * The float named tl here is also the first argument of squote and dquote.
     */
    void Tstar(final float tl) throws IOException, InterruptedException;

    void squote(final float tl, final PDFString text) throws IOException, InterruptedException;

    /**
     * Adds two floats ahead of the tl and text that squote takes.
     */
    void dquote(final float c, final float w, final float tl, final PDFString text) throws IOException, InterruptedException;

    // XObject Operators
    void DoOther(final String xobjname, final PDFStreamBase stream) throws IOException, InterruptedException;

    /**
     * Returns a boolean; DoFormEnd then takes a boolean named started next to the same xobjname
     * and stream pair.
     */
    boolean DoFormBegin(final String xobjname, final PDFStreamBase stream) throws IOException, InterruptedException;

    void DoFormEnd(final String xobjname, final PDFStreamBase stream, final boolean started) throws IOException, InterruptedException;

    // ExtGState operator
    void gs(final String name, final PdfDictionary gsdict) throws IOException, InterruptedException;

    /**
     * Takes a key, the dictionary and a name, whereas gs puts the name first.
     */
    void gsKeyUnknown(final String key,final PdfDictionary gsdict,final String name) throws IOException, InterruptedException;

    // Text state operators
    void Tc(final float val) throws IOException, InterruptedException;

    void Tw(final float val) throws IOException, InterruptedException;

    void Tz(final float val) throws IOException, InterruptedException;

    void TL(final float val) throws IOException, InterruptedException;

    /**
     * The only int among these text-state setters; the others take a float.
     */
    void Tr(final int val) throws IOException, InterruptedException;

    void Ts(final float val) throws IOException, InterruptedException;

    // Type3 Glyph operators
    void d0(final float wx, final float wy) throws IOException, InterruptedException;

    /**
     * Adds four floats named llx, lly, urx and ury to the two that d0 takes.
     */
    void d1(final float wx, final float wy, final float llx, final float lly, final float urx, final float ury) throws IOException, InterruptedException;

    // Text operators (still)
    void Td(final float tx, final float ty) throws IOException, InterruptedException;

    /**
     * Same signature as Td; the two differ only in case.
     */
    void TD(final float tx, final float ty) throws IOException, InterruptedException;

    // Marked content operators
    void BMC(final String op) throws IOException, InterruptedException;

    void MP(final String name) throws IOException, InterruptedException;

    void DP(final String operator, final String key, final PdfDictionary properties) throws IOException, InterruptedException;

    /**
     * Same signature as DP: operator, key and properties dictionary.
     */
    void BDC(final String operator, final String key, final PdfDictionary properties) throws IOException, InterruptedException;

    void EMC() throws IOException, InterruptedException;

    // Compatibility section
    void BX() throws IOException, InterruptedException;

    /**
     * BX and EX both take no arguments.
     */
    void EX() throws IOException, InterruptedException;

    // Rendering operators (still)
    void i(final float value) throws IOException, InterruptedException;

    /**
     * Takes a String, whereas i takes a float.
     */
    void ri(final String value) throws IOException, InterruptedException;

    // PostScript operator
    void PS() throws IOException, InterruptedException;

    // Inline images
    void BI(final PDFImage image) throws IOException, InterruptedException;

    /**
     * Receives the operator text as a String.
     */
    void unknown(String operatorString) throws IOException, InterruptedException;

    /**
     * feature, clearFeature and isFeatureSet form a set, clear and query trio over the same
     * Feature type, and none declares an exception.
     */
    void feature(final OutputProfile.Feature status);
    void clearFeature(final OutputProfile.Feature status);
    boolean isFeatureSet(final OutputProfile.Feature status);
    boolean isInvalidInputOK();
    /**
     * Carries an extra boolean named outside alongside the value.
     */
    void stateBlendMode(final String val, boolean outside) throws IOException, InterruptedException;
    void statePattern(final boolean stroke, final String name, final PdfObject val) throws IOException, InterruptedException;
    void stateFont(final String nm, final float sz, final PDFFont val) throws IOException, InterruptedException;
    void stateColorComponents(final float[] val, final boolean stroke) throws IOException, InterruptedException;
    void stateAlpha(final float val, boolean stroke) throws IOException, InterruptedException;
    /**
     * Takes a doPush flag besides the stroke flag.
     */
    void stateColorSpace(final ColorSpace2 val, boolean stroke, boolean doPush) throws IOException, InterruptedException;
    void stateCharSpacing(final float val) throws IOException, InterruptedException;
    void stateWordSpacing(final float val) throws IOException, InterruptedException;
    void stateTextHorizontalScaling(final float val) throws IOException, InterruptedException;
    void stateTextLeading(final float val) throws IOException, InterruptedException;
    void stateTextKnockout(final boolean val) throws IOException, InterruptedException;
    void stateTextRenderMode(final int val) throws IOException, InterruptedException;
    void stateTextRise(final float val) throws IOException, InterruptedException;
    void stateTextMatrix(final AffineTransform val) throws IOException, InterruptedException;
    void stateTransform(final AffineTransform val) throws IOException, InterruptedException;
    void stateLineWidth(final float val) throws IOException, InterruptedException;
    void stateClip() throws IOException, InterruptedException;
    void stateLineCap(final int val) throws IOException, InterruptedException;
    void stateLineJoin(final int val) throws IOException, InterruptedException;
    void stateMiterLimit(final float val) throws IOException, InterruptedException;
    void stateLineDash(final float[] dash, final float phase) throws IOException, InterruptedException;
    void stateOverprint(final boolean val, boolean stroke) throws IOException, InterruptedException;
    void stateOverprintMode(final int val) throws IOException, InterruptedException;
    void stateFlatness(final float val) throws IOException, InterruptedException;
    /**
     * A separate method from stateFlatness, although both take one float.
     */
    void stateFlatnessTolerance(final float val) throws IOException, InterruptedException;
    void stateRenderingIntent(final String val) throws IOException, InterruptedException;
    /**
     * This method and stateBlackGenerationFunction take the same PdfObject and black flag pair.
     */
    void stateUnderColorRemovalFunction(final PdfObject val, final boolean black) throws IOException, InterruptedException;
    void stateBlackGenerationFunction(final PdfObject val, final boolean black) throws IOException, InterruptedException;
    void stateHalftoneDictionary(final PdfObject val) throws IOException, InterruptedException;
    void stateHalftoneOrigin(final float x, final float y) throws IOException, InterruptedException;
    void stateBlackPointCompensation(final String val) throws IOException, InterruptedException;
    /**
     * Its boolean is named position, unlike the black flag on the two methods above.
     */
    void stateTransferFunction(final PdfObject val, final boolean position) throws IOException, InterruptedException;
    void stateStrokeAdjustment(final boolean val) throws IOException, InterruptedException;
    void stateAlphaIsSource(final boolean val) throws IOException, InterruptedException;
    void stateSmoothnessTolerance(final float val) throws IOException, InterruptedException;
    void stateSoftMask(final PdfDictionary val) throws IOException, InterruptedException;

    /**
     * statePush and statePop both receive two GraphicsState objects, left then state, in the same
     * order.
     */
    void statePush(final RenderEngine.GraphicsState left, final RenderEngine.GraphicsState state) throws IOException, InterruptedException;
    void statePop(final RenderEngine.GraphicsState left, final RenderEngine.GraphicsState state) throws IOException, InterruptedException;
}
