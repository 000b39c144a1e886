/*
 * Interprets a PDF content stream operator by operator and paints it onto a Graphics2D, optionally
 * recording the features it meets to an OutputProfile and handing text and image positions to a
 * PageExtractor. paintStream tokenizes the input and pushes operands onto operandStack, then sends
 * each operator token to a helper that pops its operands, updates the current GraphicsState or the
 * path under construction, and paints through the shared Graphics2D. Forms, tiling patterns and
 * Type3 glyph procedures are painted by child processors made with the private constructor; each
 * child clones the parent's state and asks the parent for resource names it lacks. Mapped fonts,
 * decoded image tiles and inline images are held as soft references in one cache map shared by a
 * processor and its children. With a null Graphics2D, operators still pop their operands and
 * update state, but the drawing steps are skipped.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galteza.util.ByteBuffer;
import org.galteza.util.GraphicsWrapper;
import org.galteza.util.ListStack;
import org.galteza.util.SeekableInputStream;
import org.galteza.util.SemiSeekableInputStream;

/**
 * Takes a content stream, iterates token-by-token through it, and paints it
 * onto a Graphics2D object, optionally recording the features used to an
 * OutputProfile and passing text and images to a PageExtractor.
 */

class ContentProcessor {

    /**
     * Size in image pixels of the tiles in which drawImage and getTileImage decode and draw an
     * image whose scale value is below 8; set once from the ImageTile property.
     */
    private static final int tileWidth, tileHeight;
    static {
        // For example "1024x768" gives tiles 1024 wide and 768 high, and "none" gives one tile
        // covering any image; anything else falls through to the default below.
        int tx=0, ty=0;
        try {
            // The "ImageTile" property is either "WxH" or "none"
            String tileProperty = PDF.getPropertyManager().getProperty("ImageTile");
            int ix;
            if (tileProperty!=null && (ix=tileProperty.indexOf("x"))>=0) {
                Integer.parseInt(tileProperty.substring(0,ix));
                Integer.parseInt(tileProperty.substring(ix+1));
                tx = Integer.parseInt(tileProperty.substring(0,ix));
                ty = Integer.parseInt(tileProperty.substring(ix+1));
            } else if ("none".equals(tileProperty)) {
                // Integer.MAX_VALUE gives every image a single tile column and row, so drawImage
                // never splits it.
                tx = ty = Integer.MAX_VALUE;
            }
        } catch (Exception e) { }
        // A missing property, a parse failure swallowed above, or a zero or negative part leaves a
        // non-positive value, and then both sizes take the 2400x2800 default together.
        if (tx<=0 || ty<=0) {
            tx = 2400;
            ty = 2800;
        }
        tileWidth = tx;
        tileHeight = ty;
    }

    /**
     * Maps a LoadedFont, a PDFImage, or a "cacheKey.offset" string for an inline image to a
     * SoftReference or a SoftReference array; the same map is handed to every child processor.
     */
    private final Map referenceCache;
    /**
     * Searched first by findResource; a child starts with its parent's dictionary, and drawForm
     * and createPatternPaint replace it with the form's or pattern's own.
     */
    private PDFDictionary resources;
    private OutputProfile outputProfile;
    private Graphics2D graphics;
    /**
     * Operands gathered since the last operator; each operator handler pops the tokens it needs,
     * last operand first.
     */
    private ListStack operandStack;
    /**
     * Saved GraphicsState clones for q and Q; paintStream pushes one at entry, so outside any q
     * nesting the stack holds that one entry.
     */
    private ListStack stateStack;
    /**
     * Enclosing processor of a form, pattern or Type3 glyph procedure, asked by findResource when
     * a name is not in resources; null for a top-level processor.
     */
    private ContentProcessor parentPainter;
    /**
     * Set by paintStream from a rendering hint; when true, readColor and convertPaintToRgb turn
     * colors from other spaces into sRGB colors.
     */
    private boolean convertToRgb;
    /**
     * Set on the child that paints a PaintType 2 pattern; the color operators that check it then
     * throw IllegalStateException.
     */
    private boolean inStencil;
    /**
     * When true, glyphs are always drawn as GlyphVectors or outline paths, never with drawString.
     */
    private boolean shapeText;
    private boolean fontSeen;
    /**
     * From the DrawGlyphVector property; lets showText draw a GlyphVector directly instead of
     * building an outline path when the text mode is 0.
     */
    private boolean drawGlyphVector;
    /**
     * When null no font is mapped, so every non-Type3 font gets a null AWT font and its glyphs
     * only advance.
     */
    private FontMapper fontLoader;
    /**
     * Volatile so that a set made by interrupt() on another thread is seen by the painting loop,
     * which reads it before each token and before each image tile.
     */
    private volatile boolean interrupted;
    private boolean logGlyphs, debug;
    /**
     * Grows by one space per nesting level, so debug and glyph logs of forms and glyph procedures
     * are indented under their parent.
     */
    private String indent = "";
    /**
     * Prefix for inline-image cache keys: an "objnum/gen" string for a Type3 glyph procedure found
     * in the xref, otherwise null, which turns inline-image caching off.
     */
    private final String cacheKey;
    /**
     * Not copied by the private constructor; drawForm passes it on to form children explicitly.
     * When null, showText skips the advance bookkeeping and drawImage reports nothing.
     */
    private PageExtractor pageExtractor;

    /**
     * Null until a path operator runs with graphics set; paintPath clears it after every painting
     * or clipping operator.
     */
    private GeneralPath path;    // The path under construction
    private GraphicsState state; // The current graphics state
    /**
     * Glyph advances are added here instead of moving the text matrix, and each glyph is placed at
     * this x offset in text space; Tm, Td, TD, T*, ', " and ET set it back to zero.
     */
    private float textAdvance = 0; // total advance for text since last set by Tm or Td
    /**
     * Holds W or W* until the next painting operator, which then clips after painting; as the
     * interned operator string it can be compared with == by the "n" branch.
     */
    private String pendingClip = null; // null, "W" or "W*" depending on clipping status


    /**
     * Top-level processor: starts from a fresh GraphicsState with no parent and no inline-image
     * cache key; resources, profile and extractor are supplied afterwards through the setters.
     */
    ContentProcessor(Map referenceCache, FontMapper fontLoader) {
        this.referenceCache = referenceCache;
        this.fontLoader = fontLoader;
        operandStack = new ListStack();
        stateStack = new ListStack();
        logGlyphs = PDF.hasProperty("Glyph");
        debug = PDF.hasProperty("Token");
        state = new GraphicsState(false);
        this.parentPainter = null;
        this.cacheKey = null;
    }

    /**
     * Child processor for a nested stream: shares the parent's cache, font loader, resources,
     * profile and debug flags, but works on a clone of the parent's current state and keeps its
     * own operand and state stacks.
     */
    private ContentProcessor(ContentProcessor parentPainter, String cacheKey) {
        this.referenceCache = parentPainter.referenceCache;
        this.fontLoader = parentPainter.fontLoader;
        this.operandStack = new ListStack();
        this.stateStack = new ListStack();
        this.logGlyphs = parentPainter.logGlyphs;
        this.debug = parentPainter.debug;
        this.state = (GraphicsState)parentPainter.state.clone();
        this.resources = parentPainter.resources;
        this.parentPainter = parentPainter;
        this.indent = parentPainter.indent + " ";
        this.outputProfile = parentPainter.outputProfile;
        this.cacheKey = cacheKey;
    }

    /**
     * Only top-level processors and form children get an extractor, so text shown inside patterns
     * and Type3 glyph procedures is not passed on.
     */
    void setPageExtractor(PageExtractor pageExtractor) {
        this.pageExtractor = pageExtractor;
    }

    /**
     * Set the Resources dictionary for the content this object will later process.
     */
    void setResources(PDFDictionary resources) {
        this.resources = resources;
    }

    /**
     * Set the OutputProfile that the features used are recorded to.
     */
    void setOutputProfile(OutputProfile outputProfile) {
        this.outputProfile = outputProfile;
    }

    // Get objects that we softly cache. If index is -1 it's a single-object cache,
    // otherwise index selects one entry from an array of cached objects.
    private Object getCached(Object o, int index) {
        // With index -1 the map value is one SoftReference; otherwise it is an array of slots.
        // Null comes back for a missing key, a short array, an empty slot or a reference the
        // garbage collector has cleared, and the callers rebuild the object in each of these
        // cases.
        if (index==-1) {
            SoftReference ref = (SoftReference)referenceCache.get(o);
            return (ref==null) ? null : ref.get();
        } else {
            SoftReference refs[] = (SoftReference[])referenceCache.get(o);
            return (refs==null || refs.length<=index || refs[index]==null) ? null : refs[index].get();
        }
    }

    /**
     * For an array slot the array grows to index+1 when too short, copying the old entries:
     * storing slot 5 into a length-2 array gives a length-6 array with slots 2 to 4 empty.
     */
    private void putCached(Object key, Object value, int index) {
        if (index==-1) {
            referenceCache.put(key, new SoftReference(value));
        } else {
            SoftReference refs[] = (SoftReference[])referenceCache.get(key);
            if (refs==null) {
                refs = new SoftReference[index+1];
                refs[index] = new SoftReference(value);
                referenceCache.put(key, refs);
            } else if (refs.length <= index) {
                SoftReference refs2[] = new SoftReference[index+1];
                System.arraycopy(refs, 0, refs2, 0, refs.length);
                refs2[index] = new SoftReference(value);
                referenceCache.put(key, refs2);
            } else {
                refs[index] = new SoftReference(value);
            }
        }
    }

    /**
     * Find a resource of the specified type by walking down the
     * various Resources dictionary in the <b>painter</b> stack looking
     * for it.
     */
    PDFObject findResource(String type, String resourceName) {
        // A missing Resources dictionary or a missing type subdictionary just counts as not found
        // at this level.
        PDFDictionary resdict = resources==null ? null : resources.getDictionary(type);
        PDFObject resource = resdict==null ? null : resdict.get(resourceName);
        // check in parent painters if not found
        if (resource==null && parentPainter!=null) {
            resource = parentPainter.findResource(type,resourceName);
        }
        return resource;
    }


    // ----------------------------------------------------------------------------
    //
    //  Parsing helper methods
    //
    // ----------------------------------------------------------------------------


    private ByteBuffer nextToken(PdfTokenizer in) throws IOException {
        return in.readNextToken();
    }

    private void pushOperand(ByteBuffer operand) { operandStack.push(operand); }
    private ByteBuffer popOperand() { return (ByteBuffer)operandStack.pop(); }

    // Strips the leading '/' and decodes the name
    private String popName() {
        return PDFName.decode(popOperand().substring(1));
    }

    private float popFloat() {
        return popOperand().parseFloat();
    }

    // Push local state
    private void saveState() {
        // The clone is what gets pushed and state stays the live object, so later changes belong
        // only to the current nesting level.
        stateStack.push(state.clone());
    }

    // Pop local state
    private void restoreState() {
        // The graphics transform and clip are reset from the popped state, which undoes changes
        // made since the matching save, such as by cm, a clip or a form's BBox; paint and stroke
        // on graphics are left alone, since the painting helpers set them from state whenever they
        // draw.
        state = (GraphicsState)stateStack.pop();
        if (graphics!=null) {
            graphics.setTransform(state.getTransform());
            graphics.setClip(state.getClip());
        }
    }


    // ----------------------------------------------------------------------------
    //
    //  Methods for painting content streams
    //
    // ----------------------------------------------------------------------------


    /**
     * Attempt to stop the painting, perhaps part way through.
     * Most of the time a request immediately stops the painter, but if it's
     * in an unstoppable operation (eg decoding and scaling a large image)
     * then it may have to wait before checking this flag.
     */
    void interrupt() { interrupted=true; }

    /**
     * Paint a stream of PDF operators onto the specified Graphics2D
     * @return true if the stream was painted in its entirety, or false if an
     * interrupt call finished the painting early.
     */
    synchronized boolean paintStream(InputStream in, Graphics2D g) throws IOException
    {
        // Wrap non-seekable streams so they can be partly seeked
        PdfTokenizer rin;
        if (in instanceof SeekableInputStream) {
            rin = new PdfTokenizer((SeekableInputStream)in);
        } else {
            rin = new PdfTokenizer(new SemiSeekableInputStream(in, 2500));
        }

        if (debug) {
            if (indent.length()>0)
                System.err.println();
            System.err.println(indent+"% paintStream: tran="+transformToString(g==null ? null : g.getTransform())+" g="+g);
        }

        // Set up transform and clipping area
        interrupted = false;
        // graphics is only set for the length of this call and is cleared at the end.
        this.graphics = g;
        if (g!=null) {
            // The starting transform and clip go into state and are pushed by the saveState call
            // below, so the unwind at the end returns graphics to exactly this transform and clip.
            state.setTransform(g.getTransform());
            state.setClip(g.getClip());
            // Hint values are compared by identity with the PagePainter constants; a missing hint
            // or any other value leaves the option off.
            convertToRgb = (g.getRenderingHint(PagePainter.KEY_COLORCONVERTRGB)==PagePainter.VALUE_COLORCONVERTRGB_ON);
            shapeText = (g.getRenderingHint(PagePainter.KEY_SHAPETEXT)==PagePainter.VALUE_SHAPETEXT_ON);
            fontSeen = false;
        }
        drawGlyphVector = PDF.hasProperty("DrawGlyphVector");
        // This first pushed state is the floor of the q/Q stack; the loop at the end pops down
        // through it, so a stream with more q than Q never leaves its transform or clip on
        // graphics.
        saveState();

        // Depth of nested dictionaries; operators inside them are just operands
        int dictdepth = 0;

        // Now read the stream, and process each command we see.
        ByteBuffer token;

        // The interrupted flag is checked before each token, so an interrupt stops the loop
        // between operators; operands already pushed are dropped after the loop.
        while ((token=nextToken(rin))!=null && !interrupted) {

            char c0 = token.charAt(0);
            // A token starting with a letter, ' or " is treated as an operator; numbers, strings,
            // names and brackets start with other characters and go to the operand stack.
            if (((c0>='a' && c0<= 'z') || (c0>='A' && c0<= 'Z') || c0=='\'' || c0=='\"') && dictdepth == 0) {

                // Token is an operator, and we're not in a dictionary, so it's
                // a real operator: process the command.
                if (debug) {
                    System.err.print(indent);
                    for (int i=0; i<operandStack.size(); i++)
                        System.err.print(operandStack.get(i)+" ");
                    System.err.print(token);
                }

                // Interning lets every branch compare op with a string literal using ==, since
                // string literals are interned as well.
                String op = token.toString().intern();
                if ("re"==op) { // Rectangle
                    appendRectangle();
                } else if ("m"==op) { // MoveTo
                    moveTo();
                    recordFeature(OutputProfile.Feature.StreamContainsPathOperators);
                } else if ("l"==op) { // LineTo
                    lineTo();
                } else if ("c"==op) { // CurveTo
                    curveTo();
                } else if ("v"==op) { // v
                    curveToV();
                } else if ("y"==op) { // y
                    curveToY();
                } else if ("h"==op) { // ClosePath
                    // h without a current path does nothing.
                    if (path!=null)
                        path.closePath();
                } else if ("rg"==op) { // SetFillRGBColor
                    if (inStencil) throw new IllegalStateException("Trying to set color in stencil");
                    // rg sets both the space and the color, so a later sc reads three components.
                    ColorSpace space = PDFColorSpace.SRGB;
                    state.setFillSpace(space);
                    state.setFillPaint(readColor(space));
                    recordFeature(OutputProfile.Feature.ColorSpaceDeviceRGB);
                } else if ("RG"==op) { // SetStrokeRGBColor
                    if (inStencil) throw new IllegalStateException("Trying to set color in stencil");
                    ColorSpace space = PDFColorSpace.SRGB;
                    state.setStrokeSpace(space);
                    state.setStrokePaint(readColor(space));
                    recordFeature(OutputProfile.Feature.ColorSpaceDeviceRGB);
                } else if ("g"==op) { // SetFillGrayColor
                    if (inStencil) throw new IllegalStateException("Trying to set color in stencil");
                    ColorSpace space = CalibratedGraySpace.getInstance();
                    state.setFillSpace(space);
                    state.setFillPaint(readColor(space));
                    recordFeature(OutputProfile.Feature.ColorSpaceDeviceGray);
                } else if ("G"==op) { // SetStrokeGrayColor
                    if (inStencil) throw new IllegalStateException("Trying to set color in stencil");
                    ColorSpace space = CalibratedGraySpace.getInstance();
                    state.setStrokeSpace(space);
                    state.setStrokePaint(readColor(space));
                    recordFeature(OutputProfile.Feature.ColorSpaceDeviceGray);
                } else if ("k"==op) { // SetFillCMYKColor
                    if (inStencil) throw new IllegalStateException("Trying to set color in stencil");
                    ColorSpace space = CMYKColorSpace.getInstance();
                    state.setFillSpace(space);
                    state.setFillPaint(readColor(space));
                    recordFeature(OutputProfile.Feature.ColorSpaceDeviceCMYK);
                } else if ("K"==op) { // SetStrokeCMYKColor
                    if (inStencil) throw new IllegalStateException("Trying to set color in stencil");
                    ColorSpace space = CMYKColorSpace.getInstance();
                    state.setStrokeSpace(space);
                    state.setStrokePaint(readColor(space));
                    recordFeature(OutputProfile.Feature.ColorSpaceDeviceCMYK);
                } else if ("sc"==op || "SC"==op) { // SetFillColorValue and SetStrokeColorValue
                    if (inStencil) throw new IllegalStateException("Trying to set color in stencil");
                    // sc and SC read as many values as the current fill or stroke space has
                    // components.
                    setColorValue("sc"==op);
                } else if ("scn"==op || "SCN"==op) { // SetFillColorValueN and SetStrokeColorValueN
                    // scn and SCN pop a pattern name when the current space is Pattern, which is
                    // kept as null, and component values otherwise; see setPatternColor.
                    setPatternColor("scn"==op);
                    recordFeature(OutputProfile.Feature.ColorSpacePattern);
                } else if ("sh"==op) { // paintShading
                    paintShading();
                    recordFeature(OutputProfile.Feature.ShadingPattern);
                } else if ("cs"==op || "CS"==op) { // SetFillColorSpace and SetStrokeColorSpace
                    if (inStencil) throw new IllegalStateException("Trying to set color in stencil");
                    setColorSpace("cs"==op);
                } else if ("S"==op) { // StrokePath
                    // pendingClip!=null turns this painting operator into paint-then-clip for a W
                    // or W* given before it.
                    paintPath(false, false, true, pendingClip!=null);
                } else if ("s"==op) { // CloseAndStrokePath
                    if (path!=null)
                        path.closePath();
                    paintPath(false, false, true, pendingClip!=null);
                } else if ("f"==op || "F"==op) { // FillPath
                    paintPath(false, true, false, pendingClip!=null);
                } else if ("f*"==op) { // EOFillPath
                    paintPath(true, true, false, pendingClip!=null);
                } else if ("B"==op || "B*"==op || "b"==op || "b*"==op) {
                    if (op.charAt(0)=='b' && path!=null) // "b" closes the path first
                        path.closePath();
                    paintPath(op.length()==2, true, true, pendingClip!=null); // "b*"/"B*" means "even-odd", else nonzero winding
                } else if ("n"==op) { // EndPath
                    // n paints nothing, so it only matters with W or W* pending; W* makes the clip
                    // use the even-odd rule.
                    paintPath(pendingClip=="W*", false, false, pendingClip!=null);
                } else if ("W"==op || "W*"==op) { // SetClipToPath
                    // Clipping waits for the painting operator, because W comes after path
                    // construction but before the operator that ends the path.
                    pendingClip = op;
                } else if ("w"==op) { // SetLineWidth
                    float width = popFloat();
                    // A zero width and widths up to 0.2 are recorded as different features; the
                    // width is stored in every case.
                    if (width==0.0f) {
                        recordFeature(OutputProfile.Feature.ZeroWidthLine);
                    } else if (width<=0.2) {
                        recordFeature(OutputProfile.Feature.Hairline);
                    }
                    state.setStrokeWidth(width);
                } else if ("d"==op) { // SetLineDash
                    setDashPattern();
                } else if ("q"==op) { // SaveGraphicState
                    saveState();
                } else if ("Q"==op) { // RestoreGraphicState
                    // Q pops the state pushed by the matching q and resets the transform and clip
                    // on graphics from it.
                    restoreState();
                } else if ("j"==op) { // SetLineJoin
                    state.setLineJoin(popOperand().parseInt());
                } else if ("J"==op) { // SetLineCap
                    state.setLineCap(popOperand().parseInt());
                } else if ("M"==op) { // SetMiterLimit
                    state.setMiterLimit(popFloat());
                } else if ("cm"==op) { // ConcatMatrix
                    concatMatrix();
                } else if ("BT"==op) { // BeginText
                    recordFeature(OutputProfile.Feature.StreamContainsText);
                } else if ("ET"==op) { // endText
                    endText();
                } else if ("Tm"==op) { // SetTextMatrix
                    setTextMatrix();
                    // Tm replaces the text matrix, so advances built up since the last positioning
                    // no longer apply.
                    textAdvance = 0;
                } else if ("Tf"==op) { // SetTextFont
                    setFont();
                } else if ("TJ"==op || "Tj"==op) { // ShowTextWithMovement and ShowText
                    showText();
                } else if ("Do"==op) { // DrawObject
                    String name = popName();
                    PDFStream object = (PDFStream)findResource("XObject", name);
                    if (object!=null) {
                        drawXObject(object);
                    } else {
                        PDF.reportWarning("SP4", "Missing XObject " + name);
                    }
                } else if ("gs"==op) { // SetExtendedGraphicsState
                    applyExtGState(popName());
                } else if ("Tc"==op) { // SetTextCharacterSpacing
                    state.setCharSpacing(popFloat());
                } else if ("Tw"==op) { // SetTextWordSpacing
                    state.setWordSpacing(popFloat());
                } else if ("Tz"==op) { // SetTextHorizontalScaling
                    // Tz is a percentage, so 100 gives a factor of 1 and 50 halves glyph advances.
                    state.setHorizScale(popFloat()/100);
                } else if ("TL"==op) { // SetTextLeading
                    state.setLeading(popFloat());
                } else if ("Tr"==op) { // SetTextRendering
                    state.setTextMode(popOperand().parseInt());
                } else if ("Ts"==op) { // SetTextRise
                    state.setTextRise(popFloat());
                } else if ("d0"==op) { // SetCharacterDimension1
                    // d0 and d1 occur in Type3 glyph procedures; their width and box operands are
                    // popped and ignored so the operand stack stays balanced.
                    popFloat();
                    popFloat();
                } else if ("d1"==op) { // SetCharacterDimension2
                    for (int i=0; i<6; i++) {
                        popFloat();
                    }
                } else if ("Td"==op) { // TextMoveNewLine
                    float y = popFloat();
                    float x = popFloat();
                    // The text matrix also serves as the line start: Td moves it, and textAdvance
                    // is cleared because the glyphs shown so far were never added into the matrix.
                    state.getTextMatrix().translate(x, y);
                    textAdvance = 0;
                } else if ("TD"==op) { // TextMoveNewLineAndSetLeading
                    float y = popFloat();
                    float x = popFloat();
                    state.setLeading(-y);
                    state.getTextMatrix().translate(x, y);
                    textAdvance = 0;
                } else if ("T*"==op) { // TextMoveToNextLine
                    // T* moves down by the leading; with leading 14 this is a translate of (0,
                    // -14) in text space.
                    state.getTextMatrix().translate(0, -state.getLeading());
                    textAdvance = 0;
                } else if ("'"==op) { // NextLineTextString
                    state.getTextMatrix().translate(0, -state.getLeading());
                    textAdvance = 0;
                    showText();
                } else if ("\""==op) { // NextLineTextStringWithCxCw
                    // The operands of " are word spacing, character spacing and then the string,
                    // so the string is popped first and pushed back for showText once the two
                    // numbers are off the stack.
                    ByteBuffer str = popOperand();
                    float charSpacing = popFloat();
                    float wordSpacing = popFloat();
                    pushOperand(str);
                    state.setCharSpacing(charSpacing);
                    state.setWordSpacing(wordSpacing);
                    state.getTextMatrix().translate(0, -state.getLeading());
                    textAdvance = 0;
                    showText();
                } else if ("BMC"==op) { // BeginMarkedContent
                    popOperand();
                } else if ("DP"==op || "BDC"==op) { // DefineMarkedProperties and BeginWithDictionary
                    recordFeature(OutputProfile.Feature.MarkedProperties);
                    // For BDC and DP the last operand is either a property name or a whole inline
                    // dictionary. Popping backwards, >> opens and << closes, so marksdepth counts
                    // the nesting until the outermost << is reached; the pop after the loop
                    // removes the tag name.
                    int marksdepth = 1;
                    token = popOperand();
                    if (token.equals(">>")) {
                        while (marksdepth!=0) {
                            token = popOperand();
                            if (token.equals(">>")) {
                                marksdepth++;
                            } else if (token.equals("<<")) {
                                marksdepth--;
                            }
                        }
                    }
                    token = popOperand();
                } else if ("EMC"==op) { // EndMarkedContent
                } else if ("MP"==op) { // MarkedContentPoint
                    popOperand();
                } else if ("BX"==op) { // BeginExtendedCompatibility
                    recordFeature(OutputProfile.Feature.BXEXOperator);
                } else if ("EX"==op) { // EndExtendedCompatibility
                } else if ("BI"==op) { // BeginInlineImage
                    recordFeature(OutputProfile.Feature.InlineImage);
                    // readInlineImage consumes the dictionary, the data and the EI marker from the
                    // tokenizer, so the loop resumes with the token after EI.
                    RenderedImage image = readInlineImage(rin);
                    if (graphics!=null && image!=null) {
                        // Inline images fill the unit square of user space: the transform sends
                        // pixel (0,0) to (0,1) and (width,height) to (1,0), putting the first row
                        // at the top.
                        graphics.drawRenderedImage(image, new AffineTransform(1d/image.getWidth(), 0, 0, -1d/image.getHeight(), 0, 1));
                    }
                } else if ("i"==op) { // SetFlatness
                    popOperand();
                } else if ("ri"==op) { // SetRenderingIntent
                    token = popOperand();
                    recordFeature(OutputProfile.Feature.RenderingIntent);
                    if (!token.equals("/RelativeColorimetric") && !token.equals("/AbsoluteColorimetric") && !token.equals("/Saturation") && !token.equals("/Perceptual")) {
                        recordFeature(OutputProfile.Feature.RenderingIntentUnknown);
                    }
                } else if ("PS"==op) { // Deprecated PostScript
                    recordFeature(OutputProfile.Feature.PostScriptXObject);
                } else {                         // Unknown, meaningless or obsolete command
                    // Unrecognised tokens, including words such as true or null that look like
                    // operators, are pushed back as operands so a later operator can still pop
                    // them.
                    recordFeature(OutputProfile.Feature.UnknownStreamOperator);
                    pushOperand(new ByteBuffer(token));
                }
                if (debug) {
                    System.err.println();
                }
            } else {
                // The token isn't a real operator - check to see if we're
                // inside a dictionary, keep track if we are, and if we are,
                // plain don't evaluate anything.
                if (token.equals("<<"))
                    dictdepth++;
                // When the depth returns to zero, operator tokens run again.
                if (token.equals(">>"))
                    dictdepth--;
                pushOperand(new ByteBuffer(token));
            }

        }

        // Warn if anything might be wrong
        if (stateStack.size()!=1 && debug)
            System.err.println(indent+"% Warning, state stack is "+(stateStack.size()-1)+" too long");
        if (operandStack.size()!=0 && debug)
            System.err.println(indent+"% Warning, unprocessed tokens: "+operandStack);
        // Leftover operands are dropped so that nothing carries into a later paintStream call on
        // this processor.
        operandStack.clear();

        // Pops every saved state, including the one pushed at entry, so graphics ends with the
        // transform and clip it had when the call began.
        while (!stateStack.isEmpty())
            restoreState();
        // Clearing the path here means a later call never starts with a half-built path.
        this.graphics = null;
        path = null;
        if (debug) {
            System.err.println(indent+"% endPaintStream: interrupt="+interrupted);
        }
        // False when interrupt() stopped the loop; the state has been unwound either way.
        return !interrupted;
    }

    /**
     * Reads an inline image from just after BI up to its EI marker and decodes it. When the
     * processor has a cacheKey, the decoded image and the number of bytes it spanned are cached
     * under cacheKey plus the stream offset, so a repaint can skip the data without decoding it
     * again.
     */
    private RenderedImage readInlineImage(PdfTokenizer in) throws IOException {
        String subkey = null;
        // The position just after BI identifies this image within its stream.
        int offset = in.tell();
        if (cacheKey!=null)
            subkey = cacheKey+"."+offset;
        RenderedImage retval = null;
        if (subkey!=null) {
            Object[] cached = (Object[])getCached(subkey, -1);
            if (cached!=null) {
                retval = (RenderedImage)cached[0];
                // Skipping the recorded byte count leaves the tokenizer after EI, just as reading
                // the data would.
                in.skip(((Integer)cached[1]).intValue());
            }
        }
        if (retval==null) {
            ObjectParser rp = new ObjectParser(in);
            // The dictionary ends at the ID operator; the single byte read next is the whitespace
            // separating ID from the data.
            PDFDictionary dict = rp.readDictionary("ID");
            in.read(); // skip trailing whitespace
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int c1=0, c2=0;
            // Data is copied byte by byte until E and I (bytes 69 and 73) are followed by a space,
            // CR or LF (32, 13 or 10).
            while (true) {
                int c = in.read();
                if (c==69) { // Look for "EI" sequence
                    c1 = in.read();
                    if (c1==73) {
                        c2 = in.read();
                        if (c2!=32 && c2!=13 && c2!=10) {
                            buf.write(c);
                            buf.write(c1);
                            buf.write(c2);
                        } else {
                            // The marker bytes stay out of buf; c=-2 asks the step below to try
                            // decoding what has been read so far.
                            c = -2; // -2 indicates a possible finish
                        }
                    } else {
                        buf.write(c);
                        buf.write(c1);
                    }
                } else {
                    buf.write(c);
                }
                // Reaching the real end of the stream (c is -1) before a decodable EI ends the
                // read with an IOException.
                if (c<0) {
                    if (c!=-2)
                        throw new IOException("Unexpected end-of-stream reading inline image after "+buf.size()+" bytes");
                    // If the data can't be decoded, the "EI" may have been part of the
                    // image data, so keep it and look for the next one.
                    if (retval==null) {
                        try {
                            // renderImage gets the current fill color, or black when the fill is
                            // not a solid Color; any exception during decoding is taken to mean
                            // that this EI was part of the data.
                            PDFImage xobj = new PDFImage(dict, this, buf.toByteArray());
                            Paint p = state.getFillPaint();
                            retval = xobj.renderImage(p instanceof Color ? (Color)p : Color.black, convertToRgb, true);
                            if (subkey!=null) {
                                // The cached count, in.tell()-offset, covers everything from after
                                // BI to after the whitespace that follows EI.
                                putCached(subkey, new Object[] { retval, new Integer(in.tell()-offset) }, -1);
                            }
                        } catch (Exception e) {
                            if (debug) {
                                if (e instanceof IOException) {
                                    System.out.println(indent+"% "+e.getClass()+" reading inline image: "+e.getMessage());
                                } else {
                                    e.printStackTrace();
                                }
                            }
                            // On failure the marker bytes go back into buf and scanning continues
                            // for a later EI.
                            buf.write(69);
                            buf.write(c1);
                            buf.write(c2);
                        }
                    }
                    if (retval!=null)
                        return retval;
                }
            }
        }
        return retval;
    }

    /**
     * Operands look like "[3 2] 0 d": the phase is on top, then "]", the numbers and "[".
     * Inserting each number at the front restores the written order, so [3 2] gives {3, 2}.
     */
    private void setDashPattern() {
        float phase = popFloat();
        List pattern = new ArrayList();
        ByteBuffer token;
        popOperand(); // Pop the "]"
        while (!(token=popOperand()).equals("[")) {
            pattern.add(0, token);
        }
        float[] p = new float[pattern.size()];
        for (int i=0; i<pattern.size(); i++)
            p[i] = ((ByteBuffer)pattern.get(i)).parseFloat();
        state.setDashPattern(p,phase);
    }

    /**
     * Reads as many values as the current fill or stroke space has components, so the result
     * depends on whichever cs, CS or color operator last set that space.
     */
    private void setColorValue(boolean fill) {
        Paint paint;
        if (fill) {
            ColorSpace space = state.getFillSpace();
            paint = readColor(space);
            state.setFillPaint(paint);
        } else {
            ColorSpace space = state.getStrokeSpace();
            paint = readColor(space);
            state.setStrokePaint(paint);
        }
    }

    // Used for "scn" and "SCN": with no color space (ie a Pattern space) the operand
    // is the name of a pattern, otherwise it's a list of color values.
    private void setPatternColor(boolean fill) throws IOException {
        // A null space is how setColorSpace stores Pattern, so the operand is then a pattern name.
        ColorSpace space = (fill) ? state.getFillSpace() : state.getStrokeSpace();
        if (space==null) {
            String name = popName();
            PDFObject pdo = findResource("Pattern", name);
            // createPatternPaint returns null for a missing object, and also for a tiling pattern
            // when there is no graphics, which is why the invalid-pattern warning is only given
            // with graphics set; a null paint is stored either way.
            Paint paint = createPatternPaint(pdo);
            if (pdo==null) {
                PDF.reportWarning("SP4", "Missing Pattern " + name);
            } else if (paint==null && graphics!=null) {
                PDF.reportWarning("SP4", "Invalid Pattern " + name+" ("+pdo+")");
            }
            if (fill) {
                state.setFillPaint(paint);
            } else {
                state.setStrokePaint(paint);
            }
         } else {
            if (fill) {
                state.setFillPaint(readColor(space));
            } else {
                state.setStrokePaint(readColor(space));
            }
        }
    }

    // This is only used for the "sh" operator.
    private void paintShading() throws IOException {
        // The name is popped before the graphics check so the operand stack stays balanced even
        // with nothing to paint on.
        String shadingName = popName();
        if (graphics==null)
            return;
        Paint oldpaint = graphics.getPaint();
        PDFObject shdobj = findResource("Shading", shadingName);
        // A shading that createPaint cannot build comes back as plain gray after a warning.
        Paint newpaint = createPaint(shdobj);
        if (shdobj==null) {
            PDF.reportWarning("SP4", "Missing Shading " + shadingName);
        }
        graphics.setPaint(convertPaintToRgb(newpaint));
        // sh paints the whole current clip with the shading and then puts the previous paint back,
        // leaving state unchanged.
        graphics.fill(graphics.getClip());
        graphics.setPaint(oldpaint);
    }

    /**
     * Device names map straight to fixed spaces; other names are looked up in the ColorSpace
     * resources, and Pattern spaces are stored as null. When the resource is missing or not a
     * color space, a warning is given and the current space is kept, so later sc operands are read
     * with the old component count.
     */
    private void setColorSpace(boolean fill) {
        ColorSpace space;
        String name = popName();
        if (name.equals("DeviceGray")) {
            recordFeature(OutputProfile.Feature.ColorSpaceDeviceGray);
            space = CalibratedGraySpace.getInstance();
        } else if (name.equals("DeviceRGB")) {
            recordFeature(OutputProfile.Feature.ColorSpaceDeviceRGB);
            space = PDFColorSpace.SRGB;
        } else if (name.equals("DeviceCMYK")) {
            recordFeature(OutputProfile.Feature.ColorSpaceDeviceCMYK);
            space = CMYKColorSpace.getInstance();
        } else if (name.equals("Pattern")) { // Pattern space has no ColorSpace
            recordFeature(OutputProfile.Feature.ColorSpacePattern);
            space = null;
        } else {
            PDFObject cs = findResource("ColorSpace", name);
            // A [/Pattern base] array is treated as a plain Pattern space; the base space is not
            // kept.
            if (cs instanceof PDFArray && ((PDFArray)cs).getName(0).equals("Pattern")) {
                recordFeature(OutputProfile.Feature.ColorSpacePattern);
                space = null;
            } else if (cs instanceof PDFColorSpace) {
                PDFColorSpace pdfspace = (PDFColorSpace)cs;
                applyOutputProfile(pdfspace);
                space = pdfspace.getColorSpace();
            } else {
                if (cs == null) {
                    PDF.reportWarning("SP4", "Missing ColorSpace " + name);
                } else {
                    PDF.reportWarning("SP4", "Invalid ColorSpace " + name+" ("+cs+")");
                }
                space = (fill) ? state.getFillSpace() : state.getStrokeSpace();
            }
        }
        if (fill) {
            state.setFillSpace(space);
        } else {
            state.setStrokeSpace(space);
        }
    }

    /**
     * All six operands are popped even without graphics. With no current path, the curve only
     * starts a path at its end point.
     */
    private void curveTo() {
        float y3 = popFloat();
        float x3 = popFloat();
        float y2 = popFloat();
        float x2 = popFloat();
        float y1 = popFloat();
        float x1 = popFloat();
        if (graphics==null)
            return;
        if (path == null) {
            path = new GeneralPath();
            path.moveTo(x3, y3);
        } else {
            path.curveTo(x1,y1, x2,y2, x3,y3);
        }

    }

    /**
     * With no current path, the point starts a path instead of drawing a line to it.
     */
    private void lineTo() {
        float y = popFloat();
        float x = popFloat();
        if (graphics==null)
            return;
        if (path==null) {
            path = new GeneralPath();
            path.moveTo(x, y);
        } else {
            path.lineTo(x,y);
        }
    }

    /**
     * "10 20 30 40 re" adds the closed subpath (10,20), (40,20), (40,60), (10,60), appending to
     * any path already under construction.
     */
    private void appendRectangle() {
        float h=popFloat();
        float w=popFloat();
        float y=popFloat();
        float x=popFloat();
        if (graphics==null)
            return;
        if (path==null)
            path=new GeneralPath();
        path.moveTo(x,y);
        path.lineTo(x+w,y);
        path.lineTo(x+w,y+h);
        path.lineTo(x,y+h);
        path.closePath();
    }

    private void concatMatrix() {
        float[] ary = new float [6];
        // Operands are popped last first into ary[5] down to ary[0], giving [a b c d e f] in the
        // order the AffineTransform(float[]) constructor takes: scaleX, shearY, shearX, scaleY,
        // translateX, translateY.
        for (int i=5; i>=0; i--)
            ary[i] = popFloat();
        AffineTransform at = state.getTransform();
        // The new matrix is applied on the right of the current one, so it acts in the current
        // user space.
        at.concatenate(new AffineTransform(ary));
        if (graphics!=null) {
            graphics.setTransform(at);
            // getClip reports the clip in the new user space; storing it keeps state's clip paired
            // with its transform, which restoreState needs when it sets the transform and then the
            // clip.
            state.setClip(graphics.getClip());
        }
    }

    private void setTextMatrix() {
        float[] ary = new float [6];
        for (int i=5; i>=0; i--)
            ary[i] = popFloat();
        // Tm replaces the text matrix outright instead of concatenating onto it.
        state.setTextMatrix(new AffineTransform(ary));
    }

    private void endText() {
        // ET resets the text matrix to identity.
        textAdvance = 0;
        state.setTextMatrix(new AffineTransform());
    }

    /**
     * Returns the decoded image for one cache slot of a PDFImage, decoding and caching it on a
     * miss. Slot 0 is used for scale values of 64 and over, slot 1 for 8 to 63, and below 8 each
     * tile gets its own slot from 2 upward by its row and column; a miss on slot 0 falls back to
     * slot 1.
     */
    private RenderedImage getTileImage(PDFImage image, int scale, Rectangle area) {
        applyOutputProfile(image);
        int idx;
        if (scale>=64) {         // Highest zoom takes precedence
            idx = 0;
        } else if (scale>=8) {   // 1/2 size for lowish-level zoom
            idx = 1;
        } else {                 // fit-in-tiles for lowest level zoom
            // area.x/tileWidth and area.y/tileHeight give the tile's column and row, so with the
            // default sizes an area starting at (2400, 2800) is column 1 of row 1.
            idx = 2 + (int)(Math.ceil(image.getWidth()/tileWidth)*(area.y/tileHeight) + area.x/tileWidth);
        }
        boolean isMask = image.isImageMask();
        RenderedImage retval = (RenderedImage)getCached(image, idx);
        if (retval==null && idx==0)
            retval = (RenderedImage)getCached(image, 1);
        if (retval==null) {
            try {
                Color fillcolor = null;
                // Image masks are decoded with the fill color, or black when the fill is not a
                // solid Color.
                if (isMask)
                    fillcolor = (state.getFillPaint() instanceof Color) ? (Color)state.getFillPaint() : Color.black;
                // Without graphics nothing is decoded and null is returned.
                if (graphics!=null) {
                    int imageWidth = (int)image.getWidth(), imageHeight=(int)image.getHeight();
                    int x1=(int)area.getMinX(), y1=(int)area.getMinY();
                    int x2=(int)area.getMaxX(), y2=(int)area.getMaxY();
                    try {
                        retval = image.decodeImage(fillcolor, convertToRgb, false, scale, x1, y1, x2, y2);
                        putCached(image, retval, idx);
                    } catch (OutOfMemoryError e) {
                        // Running out of memory is rethrown as an IOException naming the image's
                        // size, components, depth and filter; the catch below hands it to
                        // handleError like any other failure.
                        PDFColorSpace pdfcolorspace = (PDFColorSpace)image.getDict().get("ColorSpace");
                        int nc = pdfcolorspace.getComponents();
                        IOException ex = new IOException("OutOfMemoryError decompressing "+imageWidth+"x"+imageHeight+"x"+nc+" "+image.getDict().get("BitsPerComponent")+"bpp "+image.getDict().get("Filter")+" image ");
                        try {
                            ex.initCause(e);
                        } catch (Throwable tt) { }
                        throw ex;
                    }
                }
            } catch (Exception e) {
                PDF.handleError("SP2", "Unable to create image", e);
            }
        }
        return retval;
    }

    /**
     * Tf operands are the font resource name and then the size. The mapping result is cached under
     * the LoadedFont object. Type3 fonts are never mapped, because showText paints their glyph
     * procedures; they and fonts that fail to map get a null AWT font, with the size still stored.
     */
    private void setFont() {
        float fontsize = popFloat();
        String fontname = popName();
        LoadedFont pdffont = LoadedFont.fromFont((PDFFont)findResource("Font", fontname));
        // While the PDF font is null, showText pops its operands but draws nothing and leaves
        // textAdvance unchanged.
        if (pdffont==null) {
            state.setFont(null, fontsize, false);
            PDF.reportWarning("SP1", "Missing Font "+fontname);
        } else {
            FontMapper.FontResult result = (FontMapper.FontResult)getCached(pdffont, -1);
            if (result==null && pdffont!=null) {
                applyOutputProfile(pdffont);
                if (fontLoader!=null && (!pdffont.getName("Subtype").equals("Type3"))) {
                    try {
                        result = fontLoader.mapFont(pdffont);
                    } catch (Exception e) {
                        PDF.handleError("SP1", "Invalid Font \""+fontname+"\"", e);
                    }
                }
                if (result!=null) {
                    putCached(pdffont, result, -1);
                }
            }
            if (result!=null) {
                state.setFont(result.getFont(), fontsize, result.isEmbedded());
            } else {
                state.setFont(null, fontsize, false);
            }
        }
        // The PDF font is stored even when null, since showText takes encodings and widths from it
        // rather than from the AWT font.
        state.setPdfFont(pdffont);
    }

    // Show a string, or an array of strings and position adjustments
    private void showText() {
        // Each string is split into codes by the font's encoding; every code is drawn at x =
        // textAdvance in text space, and textAdvance then moves on by the glyph width plus
        // spacing, while the text matrix itself stays unchanged.
        float fontSize = state.getFontSize();
        float horizScale = state.getHorizScale();
        PDFFont pdfFont = state.getPdfFont();
        Font font = state.getFont();
        // An identity, antialiased, fractional-metrics context: glyph vectors are built in the
        // font's own units and placed by the graphics transform.
        FontRenderContext rc = new FontRenderContext(new AffineTransform(), true, true);
        // Text-space-to-device transform fixed at the start of the operator, used only for the
        // boxes handed to the page extractor.
        AffineTransform finalTran = new AffineTransform(state.getTransform());
        finalTran.concatenate(state.getTextMatrix());
        boolean vertical = state.isFontVertical();
        ListStack tmpstack = new ListStack(operandStack.size());
        ByteBuffer token;
        // Popping into tmpstack reverses the operands, so popping tmpstack gives the TJ array in
        // written order: [(A) -250 (B)] yields (A), -250, (B).
        if (!(token=popOperand()).equals("]")) {
            tmpstack.push(token);
        } else {
            // Stops at "[" or at an empty stack, so a "]" without a matching "[" cannot pop past
            // the bottom.
            while (!operandStack.isEmpty() && !(token=popOperand()).equals("[")) {
                tmpstack.push(token);
            }
        }
        if (pdfFont!=null) {
            boolean isType3 = (pdfFont.getName("Subtype").equals("Type3"));
            FontEncoding encoding = pdfFont.getEncoding();
            while (!tmpstack.isEmpty()) {
                token = (ByteBuffer)tmpstack.pop();
                if (token.charAt(0)!='(' && token.charAt(0)!='<') {
                    // A number in a TJ array moves the position back, in thousandths of an em
                    float adjustment = token.parseFloat();
                    // With fontSize 12 and horizScale 1, -250 adds 3 to textAdvance and 250 takes
                    // 3 away.
                    textAdvance += -adjustment * fontSize * horizScale / 1000;
                    continue;
                }
                PDFString pdfString = PDFString.parse(token);
                byte data[] = pdfString.getDecodedBytes();
                // For each string, advancePoints records where each glyph with Unicode text ends,
                // for the extractor's charSpacing fractions.
                ArrayList advancePoints = (pageExtractor==null) ? null : new ArrayList(data.length);
                float startAdvance = textAdvance;
                for (int i=0; i<data.length;) {
                    int code = 0;
                    int len = 0;
                    while (true) {
                        // Bytes are added to code one at a time until the encoding reports a
                        // complete code or the string runs out; in a two-byte encoding, 0x01
                        // followed by 0x41 gives code 0x0141 with len 2.
                        code = (code<<8) + (data[i + len++] & 0xff);
                        if (!encoding.isCompleteCode(code, len) && i+len<data.length)
                            continue;
                        // cid selects the glyph, utf16 gives the text, glyphName names a Type3
                        // procedure or a CFF glyph, and the width in thousandths gives the
                        // advance: width 500 at size 12 is 6 units.
                        int cid = encoding.mapCode(code);
                        String utf16 = encoding.codeToUnicode(code, pageExtractor!=null);
                        String glyphName = (encoding.hasNames()) ? encoding.glyphName(cid) : null;
                        int charWidth = pdfFont.getEncodedWidth(code);
                        float charAdvance = charWidth * fontSize * horizScale / 1000;
                        if (logGlyphs) {
                            System.out.print(indent+"% Font="+(isType3 ? "<Type3>" : pdfFont.getName("BaseFont").toString())+" awtfont=");
                            if (font==null) {
                                System.out.print("null");
                            } else if (font instanceof EmbeddedFont) {
                                System.out.print("<TrueTypeFont>");
                            } else if (font instanceof CFFAwtFont) {
                                System.out.print("<CompactFont>");
                            } else {
                                System.out.print(font.getFontName());
                            }
                            System.out.println(" code=0x"+Integer.toHexString(code)+" cid="+cid+" name="+glyphName+" uni="+
                                    (utf16==null ? "null" : (utf16.length()==1 && (utf16.charAt(0)>0x7f || utf16.charAt(0)<=0x20)) ? ("0x"+Integer.toHexString(utf16.charAt(0))) : utf16)+
                                    " width="+charWidth);
                        }
                        if (isType3) {
                            if (glyphName!=null) {
                                // Each Type3 glyph runs in its own saved state whose transform is
                                // CTM × text matrix × advance offset × FontMatrix scaled by the
                                // font size; restoreState afterwards puts graphics back.
                                saveState();
                                AffineTransform tran = new AffineTransform(state.getTransform());
                                tran.concatenate(state.getTextMatrix());
                                tran.translate(textAdvance, 0);
                                AffineTransform m = new AffineTransform(pdfFont.getArray("FontMatrix").toFloats(null));
                                m.scale(fontSize, fontSize);
                                tran.concatenate(m);
                                if (graphics!=null)
                                    graphics.setTransform(tran);
                                state.setTransform(tran);
                                PDFStream charproc = pdfFont.getDictionary("CharProcs").getStream(glyphName);
                                if (charproc!=null) {
                                    String streamKey = null;
                                    // The child gets an "objnum/gen" cache key when the procedure
                                    // is in the xref, so inline images inside it are cached across
                                    // repaints; otherwise they are decoded every time.
                                    if (charproc.getDocument().getXref()!=null) {
                                        XRefTable.XRefEntry entry = charproc.getDocument().getXref().findEntry(charproc);
                                        if (entry!=null)
                                            streamKey = entry.getObjNum()+"/"+entry.getGen();
                                    }
                                    ContentProcessor cc = new ContentProcessor(this, streamKey);
                                    InputStream in = charproc.getDecodedStream();
                                    try {
                                        // The procedure paints onto the same graphics; an
                                        // IOException only skips this glyph with a warning, and
                                        // textAdvance still moves past it.
                                        cc.paintStream(in, this.graphics);
                                    } catch (IOException e) {
                                        PDF.reportWarning("SP3", "Type3 \""+glyphName+"\" failed: "+e.getMessage());
                                    } finally {
                                        try { in.close(); } catch (IOException e) { }
                                    }
                                }
                                restoreState();
                            } else {
                                // A Type3 code with no glyph name draws nothing but still
                                // advances.
                                recordFeature(OutputProfile.Feature.FontWithMissingGlyphs);
                            }
                        } else if (font!=null) {
                            GlyphVector vector;
                            // Vertical fonts, and codes without Unicode, are drawn by glyph id
                            // cid; CFF fonts try the glyph by name first and use the Unicode text
                            // when the name gives index 0.
                            if (vertical) {
                                vector = font.createGlyphVector(rc, new int[] { cid });
                            } else if (font instanceof CFFAwtFont && glyphName!=null) {
                                int glyph = ((CFFAwtFont)font).glyphIndex(glyphName);
                                if (glyph!=0) {
                                    vector = font.createGlyphVector(rc, new int[] { glyph });
                                } else {
                                    vector = font.createGlyphVector(rc, utf16);
                                }
                            } else if (utf16!=null) {
                                vector = font.createGlyphVector(rc, utf16);
                            } else {
                                vector = font.createGlyphVector(rc, new int[] { cid });
                            }
                            float adjustmentFactor = 1.0f;
                            // Advance of the AWT glyph, sign-corrected for negative font sizes.
                            float gvw = vector.getGlyphMetrics(0).getAdvance()*(fontSize<0 ? -1 : 1);
                            if (gvw>0) {
                                // adjustmentFactor is the PDF advance over the AWT advance, capped
                                // at 1.2: 6 against 5 gives 1.2, and 6 against 6.5 gives about
                                // 0.92.
                                adjustmentFactor = Math.min(1.20f, charAdvance/gvw);
                            }
                            int textmode = state.getTextMode();
                            // Embedded and CFF fonts never use drawString; they always take the
                            // GlyphVector or outline route below.
                            if (utf16!=null &&                          // Only actually attempt to draw text if we've been able to resolve it
                                        (!shapeText) &&                 // The user can set this to always use shapes
                                        !(fontSize<0) &&                // Upside-down text is drawn as shapes
                                        !(adjustmentFactor<0.98) &&     // Text is squashed
                                        !(adjustmentFactor>1.02) &&     // Text is stretched
                                        !(font instanceof CFFAwtFont) &&
                                        !(font instanceof EmbeddedFont) &&
                                        textmode==0)                    // We're not clipping or outlining with this text
                            {
                                if (graphics!=null) {
                                    this.graphics.setFont(font);
                                    this.graphics.setPaint(convertPaintToRgb(state.getFillPaint()));
                                    AffineTransform oldtran = graphics.getTransform();
                                    AffineTransform tran = new AffineTransform(oldtran);
                                    tran.concatenate(state.getTextMatrix());
                                    if (PDF.javaMajorVersion!=3) {  // Flip the y axis of the text space
                                        // Negating the second column flips y, turning y-up text
                                        // space into the y-down orientation in which AWT draws
                                        // glyphs.
                                        tran = new AffineTransform(tran.getScaleX(), tran.getShearY(), -tran.getShearX(), -tran.getScaleY(), tran.getTranslateX(), tran.getTranslateY());
                                    }
                                    this.graphics.setTransform(tran);
                                    // x is the accumulated advance and y the text rise, both in
                                    // text space.
                                    this.graphics.drawString(utf16, textAdvance, state.getTextRise());
                                    this.graphics.setTransform(oldtran);
                                }
                            } else if (this.drawGlyphVector && textmode==0) { // No clipping or outlining, we can draw quickly
                                if (graphics!=null) {
                                    AffineTransform oldtran = graphics.getTransform();
                                    AffineTransform tran = new AffineTransform(oldtran);
                                    tran.concatenate(state.getTextMatrix());
                                    if (PDF.javaMajorVersion!=3) {
                                    }
                                    this.graphics.setPaint(convertPaintToRgb(state.getFillPaint()));
                                    this.graphics.setTransform(tran);
                                    // The glyph transform stretches the glyph by adjustmentFactor
                                    // and flips it upright, leaving y unflipped for negative font
                                    // sizes.
                                    vector.setGlyphTransform(0, new AffineTransform(adjustmentFactor, 0, 0, (fontSize<0) ? 1 : -1, 0, 0));
                                    graphics.drawGlyphVector(vector, textAdvance, state.getTextRise());
                                    this.graphics.setTransform(oldtran);
                                }
                            } else {
                                vector.setGlyphTransform(0, new AffineTransform(adjustmentFactor, 0, 0, (fontSize<0) ? 1 : -1, 0, 0));
                                // The outline is moved to the current advance and rise, then
                                // appended through the text matrix into user space, replacing any
                                // path under construction.
                                Shape outline = AffineTransform.getTranslateInstance(textAdvance, state.getTextRise()).createTransformedShape(vector.getGlyphOutline(0));
                                path = new GeneralPath();
                                path.moveTo(0f, 0f);
                                path.append(outline.getPathIterator(state.getTextMatrix()), false);
                                path.closePath();
                                int textMode = state.getTextMode();
                                // For example mode 0 gives 1 (fill), 2 gives 3 (fill and stroke),
                                // 3 gives 0 (invisible), 4 gives 5 (fill then clip) and 7 gives 4
                                // (clip only).
                                int drawMode = (textMode==3) ? 0 : (textMode==7) ? 4 : textMode+1;   // Drawing code: 1=fill, 2=stroke, 4=clip
                                paintPath(false, (drawMode&1)!=0, (drawMode&2)!=0, (drawMode&4)!=0);
                            }
                        }
                        // Advance plus character spacing, scaled horizontally; a single-byte code
                        // 0x20 also gets word spacing. At size 12 with width 500, Tc 1 and Tw 2, a
                        // space adds 6+1+2 = 9.
                        float displacement = charAdvance + (state.getCharSpacing() * horizScale);
                        if (code==0x20 && len==1)
                          displacement += (state.getWordSpacing() * horizScale);
                        textAdvance += displacement;
                        if (utf16!=null) {
                            if (advancePoints!=null) {
                                advancePoints.add(new Float(textAdvance-startAdvance));
                            }
                        }
                        // i moves past the bytes this code used; the break leaves the inner loop
                        // so the next code starts fresh.
                        i += len;
                        break;
                    }
                }
                if (pageExtractor!=null) {
                    // The extractor gets the whole string decoded at once, a box from 0.2 em below
                    // to 0.8 em above the baseline spanning the string's advance, and each glyph's
                    // end point as a fraction of that width.
                    String text = pdfString.decode(encoding);
                    if (text.length()>0) {
                        float charSpacing[] = new float[advancePoints.size()];
                        float textWidth = textAdvance - startAdvance;
                        for (int p=0; p<charSpacing.length; p++)
                            charSpacing[p] = ((Float)advancePoints.get(p)).floatValue() / textWidth;
                        // With fontSize 10 the box runs from y=-2 to y=8 in text space; its four
                        // corners go through finalTran into device space.
                        float downHill = -0.2f*fontSize;
                        float upHill = 0.8f*fontSize;
                        float p[] = new float[] { startAdvance,downHill, startAdvance,upHill, textAdvance,upHill, textAdvance,downHill };
                        float f[] = new float[8];
                        finalTran.transform(p, 0, f, 0, 4);
                        // The reported size multiplies the font size by the transform's linear
                        // scale: a uniform scale of 2 turns size 10 into 20.
                        float size = fontSize * (float)Math.sqrt(Math.abs(finalTran.getDeterminant()));
                        pageExtractor.addText(text, f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], size, pdfFont, state.getFillPaint(), charSpacing);
                    }
                }
            }
        }
    }

    /**
     * Pops one operand per component of the space, last component first, adjusts them for Indexed
     * and Lab spaces, clamps each to 0..1 and builds a Color.
     */
    private Color readColor(ColorSpace model) {
        int components = model.getNumComponents();
        float[] comps = new float[components];
        for (int i=components-1; i>=0; i--) {
            comps[i] = popFloat();
        }
        // Indexed spaces take the palette index as their one component, passed to Color as
        // index/256, so index 128 becomes 0.5; Lab values are normalized by the space itself.
        if (model instanceof IndexedColorSpace) {
            // The index is stored as a fraction
            comps[0] /= 256f;
        } else if (model instanceof LabColorSpace) {
            ((LabColorSpace)model).normalize(comps);
        }
        for (int i=0; i<components; i++)
            comps[i] = Math.max(Math.min(comps[i], 1f), 0f); // make sure it's within range
        Color retval;
        // sRGB uses the float RGB constructor; other spaces build a Color in that space, converted
        // to sRGB straight away when convertToRgb is set.
        if (model==PDFColorSpace.SRGB) {
            retval = new Color(comps[0], comps[1], comps[2]);
        } else {
            retval = new Color(model, comps, 1);
            if (convertToRgb) {
                float[] component = retval.getRGBColorComponents(null);
                retval = new Color(component[0], component[1], component[2]);
            }
        }
        return retval;
    }

    /**
     * Applies a named ExtGState resource to the current state and records profile features on the
     * way. CA and ca set stroke and fill alpha; LW, LC, LJ, ML and D set the stroke; HT, TR, TR2,
     * HTP and RI are only recorded, and other keys are ignored.
     */
    private void applyExtGState(String name) {
        PDFDictionary extGState = (PDFDictionary)findResource("ExtGState", name);
        if (extGState!=null) {
            if (debug)
                System.err.print(" %");
            PDFDictionary.EntryCursor it = extGState.cursor();
            while (it.next()) {
                String key = it.getKey();
                if (key.equals("CA")) {
                    float aval = it.getNumber().getFloat();
                    state.setStrokeAlpha(aval);
                    if (aval!=1.0f)
                        recordFeature(OutputProfile.Feature.Transparency);
                    if (debug)
                        System.err.print(" linealpha="+aval);
                } else if (key.equals("ca")) {
                    float aval = it.getNumber().getFloat();
                    state.setFillAlpha(aval);
                    if (aval!=1.0f)
                        recordFeature(OutputProfile.Feature.Transparency);
                    if (debug)
                        System.err.print(" fillalpha="+aval);
                } else if (key.equals("LW")) {
                    float aval = it.getNumber().getFloat();
                    state.setStrokeWidth(aval);
                    if (debug)
                        System.err.print("linewidth="+aval);
                } else if (key.equals("LC")) {
                    int aval = it.getNumber().getInt();
                    state.setLineCap(aval);
                    if (debug)
                        System.err.print(" linecap="+aval);
                } else if (key.equals("LJ")) {
                    int aval = it.getNumber().getInt();
                    state.setLineJoin(aval);
                    if (debug)
                        System.err.print(" linejoin="+aval);
                } else if (key.equals("ML")) {
                    float aval = it.getNumber().getFloat();
                    state.setMiterLimit(aval);
                } else if (key.equals("HT")) {
                    PDFObject obj = it.getObject();
                    if (obj instanceof PDFStream)
                        obj = ((PDFStream)obj).getDict();
                    // A halftone given as a stream is examined through its dictionary; the name
                    // Default is skipped.
                    if (!obj.equals("Default")) {
                        if (((PDFDictionary)obj).containsKey("HalftoneName")) {
                            recordFeature(OutputProfile.Feature.HalftoneName);
                        } else {
                            int type = ((PDFDictionary)obj).getNumber("HalftoneType").getInt();
                            if (type!=1 && type!=5) {
                                recordFeature(OutputProfile.Feature.HalftoneNot1or5);
                            }
                        }
                    }
                } else if (key.equals("TR") || key.equals("TR2") || key.equals("HTP")) {
                    recordFeature(OutputProfile.Feature.TransferFunction);
                    PDFObject obj = it.getObject();
                    if (obj.equals("Default")) {
                        recordFeature(OutputProfile.Feature.TransferFunctionIsDefault);
                    } else if (obj.equals("Identity")) {
                        recordFeature(OutputProfile.Feature.TransferFunctionIsIdentity);
                    } else {
                        recordFeature(OutputProfile.Feature.TransferFunctionIsOther);
                    }
                } else if (key.equals("RI")) {
                    recordFeature(OutputProfile.Feature.RenderingIntent);
                    PDFName aval = it.getName();
                    if (!aval.equals("RelativeColorimetric") && !aval.equals("AbsoluteColorimetric") && !aval.equals("Saturation") && !aval.equals("Perceptual")) {
                        recordFeature(OutputProfile.Feature.RenderingIntentUnknown);
                    }
                    if (debug)
                        System.err.print(" intent="+aval);
                } else if (key.equals("D")) {
                    try {
                        // D is [dashArray phase]. A zero or negative dash entry sets the array to
                        // null, which also ends the loop, so the dash is then set with a null
                        // pattern; a D that can't be read is ignored.
                        PDFArray dash = it.getArray().getArray(0);
                        float floffset = it.getArray().getNumber(1).getFloat();
                        float aval[] = new float[dash.size()];
                        for (int i=0; aval!=null && i<aval.length; i++) {
                            aval[i] = dash.getNumber(i).getFloat();
                            if (aval[i]<=0)
                                aval = null;
                        }
                        state.setDashPattern(aval, floffset);
                        if (debug)
                            System.err.print(" dash="+dash);
                    } catch (Exception e) { }
                }
            }
        } else {
            PDF.reportWarning("SP4", "Missing ExtGState "+name);
        }
    }

    // Path ops

    private void moveTo() {
        // m always starts a new subpath, creating the path if needed; its operands are popped even
        // without graphics.
        float y = popFloat();
        float x = popFloat();
        if (graphics==null)
            return;
        if (path == null) {
            path = new GeneralPath();
        }
        path.moveTo(x,y);
    }

    /**
     * v uses the current point as the first control point, so only the second control point and
     * the end point are operands.
     */
    private void curveToV() {
        float y3 = popFloat();
        float x3 = popFloat();
        float y2 = popFloat();
        float x2 = popFloat();
        if (graphics==null)
            return;
        if (path == null) {
            path = new GeneralPath();
            path.moveTo(x3,y3);
        } else {
            path.curveTo((float)path.getCurrentPoint().getX(), (float)path.getCurrentPoint().getY(), x2,y2, x3,y3);
        }
    }

    /**
     * y uses the end point as the second control point as well.
     */
    private void curveToY() {
        float y3 = popFloat();
        float x3 = popFloat();
        float y1 = popFloat();
        float x1 = popFloat();
        if (graphics==null)
            return;
        if (path == null) {
            path = new GeneralPath();
            path.moveTo(x3,y3);
        } else {
            path.curveTo(x1,y1, x3,y3, x3,y3);
        }
    }

    // Fill and/or stroke the path
    // eofill - true to use the even-odd winding rule
    // fill - true to fill with the currently-active fill paint
    // stroke - true to stroke with the currently-active stroke paint
    // clip - true to clip to the path afterwards
    private void paintPath(boolean eofill, boolean fill, boolean stroke, boolean clip) {
        // Fill comes before stroke so the stroke lands on top, and clipping comes last so it
        // doesn't cut the painting of this path; the new clip is stored in state so that Q can
        // restore the old one.
        if (graphics!=null && path!=null) {
            // The winding rule is set on the path object, so it governs both the fill and the clip
            // made below.
            path.setWindingRule(eofill ? PathIterator.WIND_EVEN_ODD : PathIterator.WIND_NON_ZERO);
            if (fill) {
                this.graphics.setPaint(convertPaintToRgb(state.getFillPaint()));
                this.graphics.fill(path);
            }
            if (stroke) {
                this.graphics.setPaint(convertPaintToRgb(state.getStrokePaint()));
                this.graphics.setStroke(state.createStroke());
                this.graphics.draw(path);
            }
            if (clip) {
                this.graphics.clip(path);
                state.setClip(this.graphics.getClip());
            }
        }
        // Path and pending clip are cleared even without graphics, so the next path starts empty.
        pendingClip = null;
        this.path = null;
    }

    /**
     * Handles Do by Subtype: images are drawn when they are PDFImage objects, plain forms are
     * painted inside a saved state, and PostScript and reference forms are only recorded.
     */
    private void drawXObject(PDFStream xobj) throws IOException {
        PDFName subtype = xobj.getDict().getName("Subtype");
        if (xobj.getDict().containsKey("OPI"))
            recordFeature(OutputProfile.Feature.OPI);
        if (subtype.equals("Image")) {
            if (xobj instanceof PDFImage) {
                drawImage((PDFImage)xobj);
            }
        } else if (subtype.equals("Form")) {
            if (xobj.getDict().containsKey("Subtype2") && xobj.getDict().get("Subtype2").equals("PS")) {
                recordFeature(OutputProfile.Feature.PostScriptXObject);
            } else if (xobj.getDict().containsKey("Ref")) {
                recordFeature(OutputProfile.Feature.ReferenceXObject);
            } else {
                // The save and restore around the form undo its Matrix, its BBox clip and the
                // transform changes drawForm makes on graphics.
                saveState();
                drawForm(xobj);
                restoreState();
                recordFeature(OutputProfile.Feature.StreamContainsFormXObject);
            }
        } else if (subtype.equals("PS")) {
            recordFeature(OutputProfile.Feature.PostScriptXObject);
        }
    }


    /**
     * Paints a form XObject through a child processor using the form's Resources, after
     * concatenating its Matrix and clipping to its slightly padded BBox. A form with a Group
     * dictionary is painted into a translucent offscreen buffer at a resolution near the device's,
     * faded by the current fill alpha and drawn back; other forms paint straight onto graphics.
     */
    private void drawForm(PDFStream form) throws IOException {
        AffineTransform tr = new AffineTransform();
        if (form.getDict().containsKey("Matrix"))
            tr = new AffineTransform(form.getDict().getArray("Matrix").toFloats(null));
        if (debug) {
            XRefTable.XRefEntry entry = form.getDocument().getXref().findEntry(form);
            System.err.print(" % form "+entry.getObjNum()+"/"+entry.getGen()+":"+
                "  m="+transformToString(tr)+" box="+form.getDict().get("BBox")+
                " tran="+(form.getDict().getDictionary("Group")==null || form.getDict().getDictionary("Group").getName("S")==null || !form.getDict().getDictionary("Group").getName("S").equals("Transparency") ? "no" : "[isol="+form.getDict().getDictionary("Group").getBoolean("I")+" k/out="+form.getDict().getDictionary("Group").getBoolean("K")+"]"));
        }
        state.concatenateTransform(tr);
        if (graphics!=null)
            graphics.transform(tr);
        PDFArray rect = form.getDict().getArray("BBox");
        float x1=0, y1=0, x2=0, y2=0;
        if (rect!=null) {
            x1 = rect.getNumber(0).getFloat();
            y1 = rect.getNumber(1).getFloat();
            x2 = rect.getNumber(2).getFloat();
            y2 = rect.getNumber(3).getFloat();
            // Swapping accepts a BBox with its corners in either order, leaving x1,y1 as the lower
            // corner.
            if (x2<x1) {
                float y=x1; x1=x2; x2=y;
            }
            if (y2<y1) {
                float y=y1; y1=y2; y2=y;
            }
            // Clip to the BBox plus a small padding, by default 0.1%, which can be
            // set as a percentage with the "CanvasPadding" property.
            String cp = PDF.getPropertyManager().getProperty("CanvasPadding");
            double cpval=0.001;
            if (cp!=null) {
                try {
                    // CanvasPadding is a percentage, so "1" means 0.01; an unparsable value keeps
                    // the default.
                    cpval = Double.parseDouble(cp)/100;
                } catch (Exception e) { }
            }
            // With the default 0.1%, a box 200 units wide gets 0.2 units of padding, half on each
            // side.
            double paddingX = (x2-x1)*cpval;
            double paddingY = (y2-y1)*cpval;
            Rectangle2D.Double rect2D = new Rectangle2D.Double(x1-paddingX/2, y1-paddingY/2, x2-x1+paddingX, y2-y1+paddingY);
            if (this.graphics!=null) {
                this.graphics.clip(rect2D);
                state.setClip(this.graphics.getClip());
            }
        }
        ContentProcessor painter2 = new ContentProcessor(this, null);
        painter2.setResources(form.getDict().getDictionary("Resources"));
        painter2.setPageExtractor(pageExtractor);
        InputStream in;
        // The form is painted while holding the form object's lock, so two processors never paint
        // the same form at once.
        synchronized(form) {
            if (form.getDict().getDictionary("Group") != null && this.graphics!=null) { // Transparency Group - render to offscreen Image
                // With no BBox the corners stay 0, so the buffer created below is 1 by 1 pixel.
                float width = Math.abs(x2-x1);
                float height = Math.abs(y2-y1);
                AffineTransform ctm = this.graphics.getTransform();
                if (this.graphics instanceof GraphicsWrapper)
                    ctm = ((GraphicsWrapper)this.graphics).getWrappedGraphics().getTransform();
                // printScale is the linear scale of the device transform, taken from the wrapped
                // graphics when there is one and capped at 9; when it isn't 1 it is also limited
                // to twice the larger device-to-box ratio. For a 200×100 box on a 1000×800 device
                // that limit is max(5, 8)×2 = 16, so a scale of 2 stays 2 and the buffer is
                // 400×200.
                double printScale = Math.min(Math.sqrt(Math.abs(ctm.getDeterminant())), 9);
                Rectangle maxsize = this.graphics.getDeviceConfiguration().getBounds();
                double maxScale = Math.max(maxsize.getWidth()/width, maxsize.getHeight()/height)*2;
                if (printScale!=1) {
                    printScale = Math.min(printScale, maxScale); // never go much bigger than the device
                } else if (maxScale<=1/256d) {
                    printScale = 1/256d;
                } else if (maxScale<=1/32d) {
                    printScale = 1/32d;
                } else if (maxScale<=1/8d) {
                    printScale = 1/8d;
                }
                BufferedImage buffer = this.graphics.getDeviceConfiguration().createCompatibleImage(Math.max(1, (int)Math.round(width * printScale)), Math.max(1, (int)Math.round(height * printScale)), Transparency.TRANSLUCENT);
                Graphics2D g2 = buffer.createGraphics();
                g2.setRenderingHints(this.graphics.getRenderingHints());
                g2.transform(AffineTransform.getScaleInstance(printScale, printScale));
                // loc is the BBox's lower corner after the Matrix; translating g2 by -loc puts
                // that corner at the buffer's origin.
                Point2D loc = tr.transform(new Point2D.Float(x1,y1), null);
                g2.transform(AffineTransform.getTranslateInstance(-loc.getX(), -loc.getY()));
                g2.transform(tr);
                // The group's contents are painted fully opaque; the group's fill alpha is applied
                // once to the whole buffer below.
                painter2.state.setFillAlpha(1f);
                painter2.state.setStrokeAlpha(1f);
                in = form.getDecodedStream();
                try {
                    painter2.paintStream(in, g2);
                } finally {
                    in.close();
                    g2.dispose();
                }
                WritableRaster r = buffer.getAlphaRaster();
                if (r!=null && state.getFillAlpha()<1f) {
                    float alpha1 = state.getFillAlpha();
                    int width1 = buffer.getWidth();
                    int height1 = buffer.getHeight();
                    for (int x=0; x<width1; x++) {
                        for (int y=0; y<height1; y++) {
                            // Alpha samples are scaled in place: with fill alpha 0.5 an opaque 255
                            // becomes 127.
                            r.setSample(x , y, 0, (int)(r.getSample(x , y, 0)*alpha1));
                        }
                    }
                }
                // These steps counter the -loc offset and the Matrix that g2 used, and the buffer
                // is then drawn scaled by 1/printScale back to user units; drawXObject's
                // restoreState resets the graphics transform afterwards.
                this.graphics.transform(AffineTransform.getTranslateInstance(loc.getX(), loc.getY()));
                try { this.graphics.transform(tr.createInverse()); } catch (Exception e) { }
                this.graphics.drawRenderedImage(buffer, AffineTransform.getScaleInstance(1/printScale, 1/printScale));
            } else { // Draw it straight/direct to the output
                in = form.getDecodedStream();
                try {
                    painter2.paintStream(in, this.graphics);
                } finally {
                    in.close();
                }
            }
        }
    }




    /**
     * Draws an image XObject into the unit square of user space, decoding it tile by tile when its
     * scale value is below 8 and skipping tiles outside the clip; the image's corner quad is given
     * to the page extractor first.
     */
    private void drawImage(PDFImage image) throws IOException {
        if (debug) {
            XRefTable.XRefEntry entry = image.getDocument().getXref().findEntry(image);
            System.err.print(" % image "+entry.getObjNum()+"/"+entry.getGen()+":"+
                "  "+image.getPixelWidth()+"x"+image.getPixelHeight()+
                " cs="+image.getImageColorSpace());
        }
        int imageWidth = image.getPixelWidth();
        int imageHeight = image.getPixelHeight();
        AffineTransform ctm = state.getTransform();
        // scft maps pixel space to the unit square with y flipped: pixel (0,0) goes to (0,1) and
        // (width,height) to (1,0), so the first row is drawn at the top.
        AffineTransform scft = new AffineTransform(1d/imageWidth, 0, 0, -1d/imageHeight, 0, 1);

        if (pageExtractor!=null) {
            AffineTransform tran = (AffineTransform)ctm.clone();
            // This version doesn't flip y, so corners (0,0), (0,h), (w,h), (w,0) go to (0,0),
            // (0,1), (1,1), (1,0) before the CTM applies.
            AffineTransform scft2 = new AffineTransform(1d/imageWidth, 0, 0, 1d/imageHeight, 0, 0);
            tran.concatenate(scft2);
            float p[] = new float[] { 0,0, 0,imageHeight, imageWidth,imageHeight, imageWidth,0 };
            float f[] = new float[8];
            tran.transform(p, 0, f, 0, 4);
            Color c = null;
            if (image.isImageMask()) {
                // Image masks paint in the fill color; only a solid
                // color is passed on, otherwise black.
                if (state.getFillPaint() instanceof Color)
                    c = (Color)state.getFillPaint();
                else
                    c = Color.black;
            }
            pageExtractor.addImage(image, c, f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7]);
        }

        if (graphics!=null) {
            // Reading the clip under identity gives its bounds in device space, matching the
            // device-space tile shapes tested below.
            graphics.setTransform(new AffineTransform()); // get the clip bounds in device space
            Rectangle clipBounds = (graphics.getClip()==null) ? null : graphics.getClip().getBounds();
            AffineTransform tran = new AffineTransform(ctm);
            tran.concatenate(scft);
            graphics.setTransform(tran);
            AffineTransform tran2 = tran; // use the wrapped graphics' transform if there is one
            if (graphics instanceof GraphicsWrapper)
                tran2 = ((GraphicsWrapper)graphics).getWrappedGraphics().getTransform();
            // pixelSize is image pixels per device pixel: an image 3000 pixels square drawn 100
            // device pixels square gives 30, so scale 30 selects cache slot 1 and one tile for the
            // whole image.
            double pixelSize = 1.0 / Math.sqrt(Math.abs(tran2.getDeterminant())); // note that this assumes we're using "pixels" units
            // Directly copyable images always use scale 1 and a single tile.
            boolean direct = image.canCopyDirectly();
            int scale = (direct) ? 1 : (int)pixelSize;
            int tw = (scale<8 && !direct) ? tileWidth : image.getPixelWidth();
            int th = (scale<8 && !direct) ? tileHeight : image.getPixelHeight();
            // Draw the image base
            for (int j=0; j<imageHeight; j+=th) {
                for (int i=0; i<imageWidth; i+=tw) {
                    int tw2 = (imageWidth<i+tw) ? imageWidth : i+tw;
                    int th2 = (imageHeight<j+th) ? imageHeight : j+th;
                    Rectangle subarea = new Rectangle(i, j, tw2-i, th2-j);
                    Shape shape = tran.createTransformedShape(subarea);
                    // A tile is decoded only while no interrupt has arrived and only if it touches
                    // the clip bounds, so a zoomed-in view decodes just the visible tiles.
                    if (!interrupted && (clipBounds==null || shape.intersects(clipBounds))) {
                        RenderedImage buf = getTileImage(image, scale, subarea);
                        if (buf!=null) {
                            // The decoded tile may be smaller than its area; tran3 stretches it
                            // over the tile's pixel rectangle at (i, j).
                            AffineTransform tran3 = new AffineTransform((float)(tw2-i)/buf.getWidth(), 0, 0, (float)(th2-j)/buf.getHeight(), i, j);
                            graphics.drawRenderedImage(buf, tran3);
                        } else {
                            Paint p = graphics.getPaint();
                            graphics.setPaint(Color.lightGray);
                            // A tile that couldn't be decoded is shown as a light gray block, and
                            // the previous paint is put back.
                            graphics.fillRect(i, j, tw2-i, th2-j);
                            graphics.setPaint(p);
                        }
                    }
                }
            }
            // Restores the CTM, since reading the device clip and drawing the image both changed
            // the graphics transform.
            graphics.setTransform(ctm);
        }
    }


    /**
     * Wraps a shading stream or dictionary in a ShadingPaint; any exception while building it is
     * reported and plain gray is returned instead.
     */
    Paint createPaint(PDFObject shading) throws IOException {

        Paint retval = Color.gray;
        try {
            if (shading instanceof PDFStream) {
                retval = new ShadingPaint((PDFStream)shading);
            } else {
                retval = new ShadingPaint((PDFDictionary)shading);
            }
        } catch (Exception e) {
            PDF.reportWarning("SP2", e.getMessage());
        }
        return retval;
    }


    /**
     * Builds a Paint for a pattern object. A tiling pattern (a stream) has its content painted by
     * a child processor into a translucent buffer the size of its BBox times a scale, which
     * becomes a TexturePaint scaled back down; a shading pattern (a dictionary) becomes the paint
     * of its Shading. The state is saved and restored around this because its transform is
     * overwritten.
     */
    Paint createPatternPaint(PDFObject pdo) throws IOException {
        Paint retval = null;
        // This local Graphics2D for the tile buffer hides the field; it stays null when the field
        // is null, and the child then paints without graphics.
        Graphics2D graphics = null; // graphics2D for tiles
        saveState();

        if (pdo instanceof PDFStream) {
            PDFStream pattern = (PDFStream)pdo;
            int paintType = pattern.getDict().getNumber("PaintType").getInt();
            AffineTransform ctm = state.getTransform();
            if (this.graphics instanceof GraphicsWrapper)
                ctm = ((GraphicsWrapper)this.graphics).getWrappedGraphics().getTransform();
            // The scale is the CTM's linear scale clamped to 1..9, then limited to twice the
            // smaller device-to-box ratio: a 10×10 tile under a CTM scale of 4 gives a 40×40
            // buffer.
            double scale = Math.max(Math.min(Math.sqrt(Math.abs(ctm.getDeterminant())), 9), 1); //  (can be -ve for weird stuff)
            PDFArray bbox = pattern.getDict().getArray("BBox");
            float w = bbox.getNumber(2).getFloat() - bbox.getNumber(0).getFloat();
            float h = bbox.getNumber(3).getFloat() - bbox.getNumber(1).getFloat();
            if (this.graphics!=null) {
                Rectangle maxsize = this.graphics.getDeviceConfiguration().getBounds();
                double maxScale = Math.min(maxsize.getWidth()/Math.abs(w), maxsize.getHeight()/Math.abs(h))*2;
                scale = Math.min(scale, maxScale); // never go much bigger than the device
            }
            // Starts from the scale and a shift by minus the BBox origin, and the pattern's own
            // Matrix is applied after them.
            AffineTransform tran = new AffineTransform(scale,0,0,scale,-bbox.getNumber(0).getFloat(),-bbox.getNumber(1).getFloat());
            PDFArray matrix = pattern.getDict().getArray("Matrix");
            if (matrix!=null)
                tran.concatenate(new AffineTransform(matrix.toFloats(new float[6])));
            state.setTransform(tran);
            BufferedImage buffer = null;
            if (this.graphics!=null) {
                buffer = this.graphics.getDeviceConfiguration().createCompatibleImage((int)(w*scale), (int)(h*scale), Transparency.TRANSLUCENT);
                graphics = buffer.createGraphics();
                graphics.setRenderingHints(this.graphics.getRenderingHints());
                graphics.setClip(new Rectangle(0,0,buffer.getWidth(),buffer.getHeight()));
                graphics.setTransform(tran);
            }
            ContentProcessor painter2 = new ContentProcessor(this, null);
            painter2.setResources(pattern.getDict().getDictionary("Resources"));
            // PaintType 2 is an uncolored pattern; with inStencil set, the color operators that
            // check it throw IllegalStateException inside its content.
            if (paintType==2)
                painter2.inStencil = true;
            InputStream in;
            synchronized(pattern) {
                in = pattern.getDecodedStream();
                try {
                    painter2.paintStream(in, graphics);
                } finally {
                    in.close();
                }
            }
            if (this.graphics!=null) {
                graphics.setTransform(new AffineTransform());
                TexturePaint texpaint = new TexturePaint(buffer, new Rectangle(0,0,buffer.getWidth(), buffer.getHeight()));
                // The texture covers the buffer in pixel units; ScaledTexturePaint shrinks it by
                // scale so that one tile again spans w by h user units.
                retval = new ScaledTexturePaint(texpaint, scale);
            }
        } else if (pdo instanceof PDFDictionary) {
            retval = createPaint(((PDFDictionary)pdo).get("Shading"));
        }
        restoreState();
        return retval;
    }

    /**
     * Paint wrapper that scales the device transform by 1/scale before asking the wrapped paint
     * for its context, so a texture rendered at scale pixels per unit is laid out in user units.
     */
    private static class ScaledTexturePaint implements Paint {
        private final Paint paint;
        private final double scale;
        ScaledTexturePaint(Paint paint, double scale) {
            this.paint = paint;
            this.scale = scale;
        }
        public int getTransparency() {
            return paint.getTransparency();
        }
        public PaintContext createContext(ColorModel colorModel, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
            AffineTransform xform2 = new AffineTransform(xform); // don't modify the original
            // With scale 4, a 40-pixel texture tile spans 10 units.
            xform2.scale(1/scale, 1/scale);
            return paint.createContext(colorModel, deviceBounds, userBounds, xform2, hints);
        }
    }

    // Transform a paint into its RGB components if we're in RGB-only mode
    private Paint convertPaintToRgb(Paint paint) {
        // Only Colors in a non-sRGB space are converted; patterns, shadings and sRGB colors pass
        // through unchanged, and alpha is kept.
        if (convertToRgb && paint instanceof Color && ((Color)paint).getColorSpace()!=PDFColorSpace.SRGB) {
            float components[] = ((Color)paint).getRGBComponents(null);
            return new Color(components[0], components[1], components[2], components[3]);
        } else {
            return paint;
        }
    }

    // Record that we're using this feature, if there is an OutputProfile to record it to
    void recordFeature(OutputProfile.Feature feature) {
        // Without a profile, recording a feature does nothing.
        if (outputProfile!=null)
            outputProfile.set(feature);
    }

    // This applies to PDFFont, PDFColorSpace and PDFImage only
    void applyOutputProfile(PDFObject object) {
        // Each of the three types reports its own features through its own method; any other
        // object is ignored.
        if (outputProfile!=null) {
            if (object instanceof PDFColorSpace) {
                ((PDFColorSpace)object).addFeatures(outputProfile);
            } else if (object instanceof PDFFont) {
                ((PDFFont)object).checkProfile(outputProfile);
            } else if (object instanceof PDFImage) {
                ((PDFImage)object).addOutputFeatures(outputProfile);
            }
        }
    }

    /**
     * Debug text for a transform; null when given null, as in a paintStream call without graphics.
     */
    private static final String transformToString(AffineTransform transform) {
        return (transform==null) ? null :
            ("["+PDFNumber.formatDouble(transform.getScaleX())+" "+
                 PDFNumber.formatDouble(transform.getShearX())+" "+
                 PDFNumber.formatDouble(transform.getShearY())+" "+
                 PDFNumber.formatDouble(transform.getScaleY())+" "+
                 PDFNumber.formatDouble(transform.getTranslateX())+" "+
                 PDFNumber.formatDouble(transform.getTranslateY())+"]");
    }
}
