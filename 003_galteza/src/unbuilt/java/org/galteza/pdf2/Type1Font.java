/*
 * Parses a Type 1 font program with a PostScript interpreter and turns its charstrings into Java2D
 * glyph outlines. The constructor detects and unwraps PFB segments, runs a preamble and then the
 * font program, keeps the first defined Font resource, and reads lenIV, the CharStrings glyph
 * names and the FontMatrix. getGlyphShape decrypts and interprets a glyph's charstring on first
 * request, caches the transformed shape and fills the bounds array that getGlyphBounds returns.
 * Nested subroutine and seac calls share one operand stack, one current point and the flexing and
 * callDepth fields. FontExtension supplies resource lookups and eexec decryption to the parser.
 */
package org.galteza.pdf2;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.galteza.util.BackedInputStream;
import org.galteza.util.SeekableInputStream;
import org.galteza.util.SemiSeekableInputStream;

/**
 * <p>Class representing a Type 1 font.
 */
class Type1Font {

    /**
     * Key of the first entry in the parser's Font resources, taken as this font's name.
     */
    private final String fontName;
    /**
     * Font dictionary read for Private, CharStrings, FontMatrix, Encoding and FontInfo.
     */
    private final Map fontDict;
    /**
     * Number of leading bytes dropped from each decrypted charstring; 4 unless Private sets lenIV.
     */
    private final int lenIV;
    /**
     * Parser context reused when interpreting callothersubr and pop; it is left unset if parsing
     * threw but a Font resource had already been defined.
     */
    private PostScript.Context context;
    /**
     * Per-glyph cache, parallel to glyphNames, filled lazily by getGlyphShape.
     */
    private Shape[] glyphShapes;
    /**
     * Four values per glyph in untransformed units: [0] side bearing x, [1] minimum y, [2] advance
     * width, [3] maximum y.
     */
    private int[][] glyphBounds;
    /**
     * Glyph index order follows the iteration order of the CharStrings key set.
     */
    private String[] glyphNames;
    private final AffineTransform fontMatrix;
    /**
     * When set, interpret logs each operator with the stack and current point.
     */
    private boolean debug = PDF.isDebug("Type1");
    // Type 1 charstrings permit subroutine nesting to a depth of 10
    private static final int MAX_CALL_DEPTH = 10;
    /**
     * Current nesting of callsubr and seac, raised before each nested build and lowered in a
     * finally block so an exception cannot leave it raised.
     */
    private int callDepth;

    /**
     * Reads the whole font program from in; fails only if parsing fails and no Font resource was
     * defined.
     */
    Type1Font(InputStream in) throws IOException {
        PostScript ps = new PostScript();
        ps.addExtension(new FontExtension());
        // Peeking needs mark and reset, so streams without mark support are wrapped first.
        if (!in.markSupported())
            in = new SemiSeekableInputStream(in);
        // A PFB file starts with byte 0x80 followed by segment type 1 or 2; the two bytes are
        // peeked and then pushed back.
        in.mark(2);
        int c1 = in.read();
        int c2 = in.read();
        in.reset();
        if (c1 == 0x80 && (c2 == 1 || c2 == 2))
            in = unwrapPfb(in);
        // The preamble is parsed into the same interpreter first, so its definitions are in place
        // for the font program.
        ps.parse(getClass().getResource("resources/Type1Preamble.ps"));
        // A parse error is tolerated if a Font resource was already defined, so a font whose
        // definition completed before the error is still usable.
        try {
            context = ps.parse(in);
        } catch (Exception e) {
            Map m = ps.getResources("Font");
            if (m == null || m.isEmpty()) {
                // Below PDF level 4, or when the cause is not an IOException, the error is
                // wrapped; otherwise the underlying IOException is rethrown as is.
                if (PDF.level<4 || !(e.getCause() instanceof IOException)) {
                    throw PdfFunction.wrap(e);
                }
                throw (IOException)e.getCause();
            }
        }
        // Only the first Font resource is used; if the program defines several, the choice depends
        // on the map's iteration order.
        Map.Entry resource = (Map.Entry)ps.getResources("Font").entrySet().iterator().next();
        fontName = (String)resource.getKey();
        fontDict = (Map)resource.getValue();

        // Default number of skipped bytes when the Private dictionary has no lenIV entry.
        int lenIVTemp = 4;
        if (fontDict.containsKey("Private")) {
            Map privateDict = (Map)fontDict.get("Private");
            if (privateDict.containsKey("lenIV"))
                lenIVTemp = ((Integer)privateDict.get("lenIV")).intValue();
        }
        lenIV = lenIVTemp;

        Set charStrings = ((Map)fontDict.get("CharStrings")).keySet();
        glyphNames = new String[charStrings.size()];
        int count = 0;
        for (Iterator i=charStrings.iterator(); i.hasNext(); )
            glyphNames[count++] = (String)i.next();

        glyphShapes = new Shape[glyphNames.length];
        glyphBounds = new int[glyphNames.length][];

        // Without FontMatrix, a scale of 0.001 maps 1000-unit glyph space to text space, e.g. a
        // point at x=500 becomes 0.5.
        List fontMatrixList = (List)fontDict.get("FontMatrix");
        if (fontMatrixList == null) {
            fontMatrix = AffineTransform.getScaleInstance(1/1000.0d, 1/1000.0d);
        } else {
            // PostScript order [a b c d tx ty] matches the AffineTransform constructor order m00
            // m10 m01 m11 m02 m12.
            double m0 = ((Number)fontMatrixList.get(0)).doubleValue();
            double m1 = ((Number)fontMatrixList.get(1)).doubleValue();
            double m2 = ((Number)fontMatrixList.get(2)).doubleValue();
            double m3 = ((Number)fontMatrixList.get(3)).doubleValue();
            double m4 = ((Number)fontMatrixList.get(4)).doubleValue();
            double m5 = ((Number)fontMatrixList.get(5)).doubleValue();
            fontMatrix = new AffineTransform(m0, m1, m2, m3, m4, m5);
        }
    }

    int glyphCount() {
        return glyphNames.length;
    }

    /**
     * Returns the internal array, so changes by the caller alter this font's names.
     */
    String[] getGlyphNames() {
        return glyphNames;
    }

    String getGlyphName(int i) {
        return glyphNames[i];
    }

    /**
     * Return a 256-element array of glyph names, where null represents ".notdef"
     */
    String[] getEncoding() {
        // Encoding is either the name of a predefined encoding or an explicit array of glyph
        // names.
        Object enc = fontDict.get("Encoding");
        String[] out;
        if (enc.equals("StandardEncoding")) {
            // The predefined encodings return shared arrays from FontEncoding rather than copies.
            out = FontEncoding.STANDARD;
        } else if (enc.equals("WinAnsiEncoding")) {
            out = FontEncoding.WIN_ANSI;
        } else if (enc.equals("MacRomanEncoding")) {
            out = FontEncoding.MAC_ROMAN;
        } else if (enc instanceof List) {
            // The explicit array must have at least 256 entries; ".notdef" entries become null to
            // match the convention of the other encodings.
            out = new String[256];
            for (int i=0;i<256;i++) {
                String s = (String)((List)enc).get(i);
                out[i] = ".notdef".equals(s) ? null : s;
            }
        } else {
            throw new IllegalStateException("No Encoding");
        }
        return out;
    }

    boolean isFixedPitch() {
        // FontInfo must be present; isFixedPitch may be a Boolean or a string.
        Object o = ((Map)fontDict.get("FontInfo")).get("isFixedPitch");
        if (o instanceof Boolean)
            return ((Boolean)o).booleanValue();
        // The string form counts as true for "true" in any case or for "1"; anything else gives
        // false.
        String val = fontInfo("isFixedPitch");
        return ("true".equalsIgnoreCase(val) || "1".equals(val));
    }

    /**
     * ItalicAngle may be stored as a number or as a string. An unparsable or missing value gives
     * 0.
     */
    float getItalicAngle() {
        Object angle = ((Map)fontDict.get("FontInfo")).get("ItalicAngle");
        if (angle instanceof Number) {
            return ((Number)angle).floatValue();
        } else if (angle instanceof byte[]) {
            // Byte-string form is decoded then parsed, e.g. "-12.5" gives -12.5f.
            String s = PdfFunction.decodeString((byte[])angle);
            try {
                return Float.parseFloat(s);
            } catch (Exception e) {
                // ignore
            }
        }
        return 0f;
    }

    private String fontInfo(String key) {
        // Expects the FontInfo entry to be a byte string.
        return PdfFunction.decodeString((byte[])((Map)fontDict.get("FontInfo")).get(key));
    }

    String getFontName() {
        return fontName;
    }

    /**
     * <p>Return the glyph at index <tt>index</tt>, as will be drawn given the font's FontMatrix.
     */
    synchronized Shape getGlyphShape(int index) {
        // The method is synchronized because it fills the caches and the interpreter keeps its
        // flexing and callDepth state in shared instance fields.
        if (glyphShapes[index]==null) {
            // Bounds are allocated before interpretation so hsbw or sbw can write slots 0 and 2
            // and buildPath can write slots 1 and 3.
            glyphBounds[index] = new int[4];
            // A fresh operand stack per glyph, so values left over from one glyph cannot affect
            // another.
            OperandStack stack = new OperandStack();
            GeneralPath p = buildPath(charStringStream(glyphNames[index]), glyphBounds[index], context, stack);
            // The outline is built in glyph units and transformed by FontMatrix only when cached;
            // the bounds stay in glyph units.
            glyphShapes[index] = p.createTransformedShape(fontMatrix);
        }
        return glyphShapes[index];
    }

    /**
     * <p>Return the bounds of the glyph at the specified index.</p>
     */
    int[] getGlyphBounds(int index) {
        // Called for its side effect of building the glyph and filling its bounds.
        getGlyphShape(index);
        return glyphBounds[index];
    }

    // Implementation //////////////////////////////////////////////////////////////////

    private SeekableInputStream charStringStream(String glyphName) {
        // Returns null when the name has no charstring; seac relies on this to reject missing
        // components.
        byte[] charString = (byte[])((Map)fontDict.get("CharStrings")).get(glyphName);
        if (charString != null)
            return new SemiSeekableInputStream(decrypt(BackedInputStream.getInstance(charString), 4330, lenIV, false));
        return null;
    }

    private GeneralPath buildPath(SeekableInputStream in, int[] out, PostScript.Context context, OperandStack stack) {
        // Each top-level build starts with the current point at the origin.
        return buildPath(new Point(0, 0), in, out, context, stack);
    }

    private GeneralPath buildPath(Point cp, SeekableInputStream in, int[] out, PostScript.Context context, OperandStack stack) {
        GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
        // GeneralPath requires a moveTo before any lineTo or curveTo, so the path starts with one
        // at the origin.
        path.moveTo(0, 0);
        interpret(path, cp, in, out, context, stack);
        // Only the vertical extents come from the path; the horizontal values come from hsbw or
        // sbw.
        Rectangle rect = path.getBounds();
        // seac components pass a null array, so only the outer glyph records bounds.
        if (out != null) {
            out[1] = rect.y;
            out[3] = rect.y + rect.height;
        }
        return path;
    }

    /**
     * Debug names indexed by single-byte operator codes 0 to 31; codes without a name here are
     * null.
     */
    private static final String[] OPERATOR_NAMES = new String[] { null, "hstem", null, "vstem", "vmoveto", "rlineto", "hlineto", "vlineto", "rrcurveto", "closepath", "callsubr", "return", null, "hsbw", "endchar", null, null, null, null, null, null, "rmoveto", "hmoveto", null, null, null, null, null, null, null, "vhcurveto", "hvcurveto" };

    /**
     * Reads bytes until the stream ends or a return operator appears. Numbers are pushed and
     * operators pop their operands, so one stack carries values across nested subroutines.
     */
    private void interpret(GeneralPath path, Point cp, SeekableInputStream in, int[] out, PostScript.Context context, OperandStack stack) {
        int c, icount = 0;
        try {
		    while ((c = in.read()) >= 0) {
		        // Single-byte number: 139 gives 0, 32 gives -107 and 246 gives 107.
		        if (c>=32 && c<=246) {
                    stack.push(c-139);
		        } else if (c>=247 && c<=250) {
                    // Two-byte positive number: 247 followed by 0 gives 108, and 250 followed by
                    // 255 gives 3*256+255+108 = 1131.
                    stack.push((c-247)*256+in.read()+108);
		        } else if (c>=251 && c<=254) {
                    // Two-byte negative number: 251 followed by 0 gives -108, and 254 followed by
                    // 255 gives -1131.
                    stack.push(-((c-251)*256)-in.read()-108);
		        } else if (c==255) {
                    // Byte 255 introduces a four-byte integer read with readInt.
                    stack.push(in.readInt());
		        } else if (c==12) {
		            icount++;
                    // Byte 12 is an escape whose next byte selects the operator.
                    int o1 = in.read();
                    if (debug) {
                        String debugstr = null;
                        if (o1 == 6)
                            debugstr = "seac";
                        else if (o1 == 7)
                            debugstr = "sbw";
                        else if (o1 == 0)
                            debugstr = "dotsection";
                        else if (o1 == 3)
                            debugstr = "hstem3";
                        else if (o1 == 1)
                            debugstr = "vstem3";
                        else if (o1 == 12)
                            debugstr = "div";
                        else if (o1 == 16)
                            debugstr = "callothersubr";
                        else if (o1 == 17)
                            debugstr = "pop";
                        else if (o1 == 33)
                            debugstr = "setcurrentpoint";
                        PDF.logger.debug("Type1", icount+" "+stack+": "+debugstr+"("+o1+") cp=("+cp.x+","+cp.y+")");
                    }
                    // Escape codes not listed below are ignored and pop nothing.
                    if (o1 == 6)
                        seac(stack, path, context);
                    else if (o1 == 7)
                        sbw(stack, out, cp);
                    else if (o1 == 0)
                        dotsection(stack);
                    else if (o1 == 2)
                        vstem3(stack);
                    else if (o1 == 1)
                        hstem3(stack);
                    else if (o1 == 12)
                        div(stack);
                    else if (o1 == 16)
                        callOtherSubr(stack, context);
                    else if (o1 == 17)
                        pop(stack, context);
                    else if (o1 == 33)
                        setCurrentPoint(stack, path, cp);
		        } else {
		            icount++;
                    if (debug) {
                        PDF.logger.debug("Type1", icount+" "+stack+": "+OPERATOR_NAMES[c]+"("+c+") cp=("+cp.x+","+cp.y+")");
                    }
                    // Single-byte operators; codes not matched below are ignored and leave the
                    // stack untouched.
                    if (c==14)
                        endchar(stack);
                    else
                    if (c==13)
                        hsbw(stack, out, cp);
                    else
                    if (c==9)
                        closePath(stack, path, cp);
                    else
                    if (c==6)
                        hlineto(stack, path, cp);
                    else
                    if (c==22)
                        hmoveto(stack, path, cp);
                    else
                    if (c==31)
                        hvcurveto(stack, path, cp);
                    else
                    if (c==5)
                        rlineto(stack, path, cp);
                    else
                    if (c==21)
                        rmoveto(stack, path, cp);
                    else
                    if (c==8)
                        rrcurveto(stack, path, cp);
                    else
                    if (c==30)
                        vhcurveto(stack, path, cp);
                    else
                    if (c==7)
                        vlineto(stack, path, cp);
                    else
                    if (c==4)
                        vmoveto(stack, path, cp);
                    else
                    if (c==1)
                        hstem(stack);
                    else
		            if (c==3)
                        vstem(stack);
                    else
		            if (c==10)
                        callSubr(path, stack, context, cp);
                    else
                    if (c==11) {
                        // Return ends only this nested interpret; the caller continues with the
                        // same stack and current point.
                        returnFromSubr(stack);
                        return;
                    }
		        }
		    }
        } catch (IOException e) {
            // IOExceptions from the stream are rethrown through PdfFunction.wrap.
            throw PdfFunction.wrap(e);
        }
    }

    /**
     * Does nothing, so interpretation continues with any bytes that follow in the stream.
     */
    private void endchar(OperandStack stack) {
    }

    private void hsbw(OperandStack stack, int[] out, Point cp) {
        // Operands are side bearing then width, so the width is on top; e.g. "50 600 hsbw" gives
        // lsb 50, advance 600 and current point (50,0).
        int advance = stack.pop();
        int lsb = stack.pop();
        if (out != null) {
            out[0] = lsb;
            out[2] = advance;
        }
        // hsbw positions the pen at the left side bearing, sbw at the side bearing point.
        cp.x = lsb;
        cp.y = 0;
    }

    /**
     * Operands are asb adx ady bchar achar, with achar on top.
     */
    private void seac(OperandStack stack, GeneralPath path, PostScript.Context context) {
        int achar = stack.pop();
        int bchar = stack.pop();
        int ady = stack.pop();
        int adx = stack.pop();
        // The accent's side bearing is popped and not used.
        stack.pop();
        // Both codes index standard encoding names and must name glyphs present in CharStrings.
        if (achar < 0 || achar >= StandardEncoding.NAMES.length || bchar < 0 || bchar >= StandardEncoding.NAMES.length)
            throw new IllegalStateException("Invalid seac character code");
        String adef = StandardEncoding.NAMES[achar];
        String bdef = StandardEncoding.NAMES[bchar];
        SeekableInputStream ain = adef == null ? null : charStringStream(adef);
        SeekableInputStream bin = bdef == null ? null : charStringStream(bdef);
        if (ain == null || bin == null)
            throw new IllegalStateException("Invalid seac component");
        if (callDepth >= MAX_CALL_DEPTH)
            throw new IllegalStateException("Charstring nesting too deep");
        GeneralPath apath, bpath;
        callDepth++;
        try {
            // Each component is built from its own origin with a null bounds array, sharing this
            // glyph's stack and context.
            apath = buildPath(ain, null, context, stack);
            bpath = buildPath(bin, null, context, stack);
        } finally {
            callDepth--;
        }
        // The base is appended unmoved and the accent shifted by (adx, ady); e.g. with adx=100 and
        // ady=200, an accent point at (10,0) lands at (110,200).
        path.append(bpath, false);
        path.append(apath.createTransformedShape(AffineTransform.getTranslateInstance(adx, ady)), false);
    }

    /**
     * Operands are sbx sby wx wy; the vertical advance wy is discarded and only the horizontal
     * values reach the bounds.
     */
    private void sbw(OperandStack stack, int[] out, Point cp) {
        stack.pop(); // wy
        int advance = stack.pop();
        int sby = stack.pop();
        int lsb = stack.pop();
        if (out != null) {
            out[0] = lsb;
            out[2] = advance;
        }
        cp.x = lsb;
        cp.y = sby;
    }

    /**
     * Set after othersubr 0, 1 or 2; the next move then becomes a lineTo joining the current
     * subpath, after which the flag clears.
     */
    private boolean flexing;
    private void moveOrLineTo(GeneralPath path, int x, int y, Point cp) {
        if (flexing) {
            path.lineTo(x, y);
            flexing = false;
        } else {
            path.moveTo(x, y);
        }
        cp.x = x;
        cp.y = y;
    }

    private void lineTo(GeneralPath path, int x, int y, Point cp) {
        path.lineTo(x, y);
        cp.x = x;
        cp.y = y;
    }

    private void curveTo(GeneralPath path, int x1, int y1, int x2, int y2, int x3, int y3, Point cp) {
        path.curveTo(x1, y1, x2, y2, x3, y3);
        cp.x = x3;
        cp.y = y3;
    }

    private void closePath(OperandStack stack, GeneralPath path, Point cp) {
        // closePath returns the Java path to the subpath start, so a move back to cp keeps the
        // path's position in step with cp.
        path.closePath();
        moveOrLineTo(path, cp.x, cp.y, cp);
        flexing = false;
    }

    private void hlineto(OperandStack stack, GeneralPath path, Point cp) {
        int dx = stack.pop();
        lineTo(path, cp.x+dx, cp.y, cp);
    }

    private void hmoveto(OperandStack stack, GeneralPath path, Point cp) {
        int dx = stack.pop();
        moveOrLineTo(path, cp.x+dx, cp.y, cp);
    }

    private void hvcurveto(OperandStack stack, GeneralPath path, Point cp) {
        // Operands are dx1 dx2 dy2 dy3, with dy3 on top; e.g. from (0,0), "10 20 30 40" gives
        // controls (10,0) and (30,30) and end (30,70).
        int a = stack.pop();
        int b = stack.pop();
        int c = stack.pop();
        int d = stack.pop();
        int x1 = cp.x;
        int y1 = cp.y;
        int x2 = x1+d;
        int y2 = y1;
        int x3 = x2+c;
        int y3 = y2+b;
        int x4 = x3;
        int y4 = y3+a;
        curveTo(path, x2, y2, x3, y3, x4, y4, cp);
    }

    private void rlineto(OperandStack stack, GeneralPath path, Point cp) {
        int dy = stack.pop();
        int dx = stack.pop();
        lineTo(path, cp.x+dx, cp.y+dy, cp);
    }

    private void rmoveto(OperandStack stack, GeneralPath path, Point cp) {
        int dy = stack.pop();
        int dx = stack.pop();
        moveOrLineTo(path, cp.x+dx, cp.y+dy, cp);
    }

    private void rrcurveto(OperandStack stack, GeneralPath path, Point cp) {
        // Six operands dx1 dy1 dx2 dy2 dx3 dy3, each relative to the previous point, with dy3 on
        // top.
        int a = stack.pop();
        int b = stack.pop();
        int c = stack.pop();
        int d = stack.pop();
        int e = stack.pop();
        int f = stack.pop();
        int x1 = cp.x;
        int y1 = cp.y;
        int x2 = x1+f;
        int y2 = y1+e;
        int x3 = x2+d;
        int y3 = y2+c;
        int x4 = x3+b;
        int y4 = y3+a;
        curveTo(path, x2, y2, x3, y3, x4, y4, cp);
    }

    private void vhcurveto(OperandStack stack, GeneralPath path, Point cp) {
        // Operands are dy1 dx2 dy2 dx3: the curve leaves vertically and arrives horizontally.
        int a = stack.pop();
        int b = stack.pop();
        int c = stack.pop();
        int d = stack.pop();
        int x1 = cp.x;
        int y1 = cp.y;
        int x2 = x1;
        int y2 = y1+d;
        int x3 = x2+c;
        int y3 = y2+b;
        int x4 = x3+a;
        int y4 = y3;
        curveTo(path, x2, y2, x3, y3, x4, y4, cp);
    }

    private void vlineto(OperandStack stack, GeneralPath path, Point cp) {
        int dy = stack.pop();
        lineTo(path, cp.x, cp.y+dy, cp);
    }

    private void vmoveto(OperandStack stack, GeneralPath path, Point cp) {
        int dy = stack.pop();
        moveOrLineTo(path, cp.x, cp.y+dy, cp);
    }

    private void dotsection(OperandStack stack) {
    }

    private void hstem(OperandStack stack) {
        // Stem hints do not affect the outline; their operands are popped only to keep the stack
        // balanced.
        stack.pop();
        stack.pop();
    }

    private void vstem(OperandStack stack) {
        stack.pop();
        stack.pop();
    }

    private void hstem3(OperandStack stack) {
        stack.pop();
        stack.pop();
        stack.pop();
        stack.pop();
        stack.pop();
        stack.pop();
    }

    private void vstem3(OperandStack stack) {
        stack.pop();
        stack.pop();
        stack.pop();
        stack.pop();
        stack.pop();
        stack.pop();
    }

    private void div(OperandStack stack) {
        // Java integer division truncates toward zero: "7 2 div" gives 3 and "-7 2 div" gives -3;
        // a zero divisor throws ArithmeticException.
        int b = stack.pop();
        int a = stack.pop();
        stack.push(a/b);
    }

    private void callOtherSubr(OperandStack stack, PostScript.Context context) {
        // Operands are arg1 to argn, n, then the othersubr number on top.
        int otherSubrNo = stack.pop();
        int argCount = stack.pop();
        // Arguments move in pop order, so the last charstring argument ends deepest on the
        // PostScript stack and the first ends on top.
        for (int i=0;i<argCount;i++)
            context.push(stack.pop());
        PostScript.PSDict fontDict = (PostScript.PSDict)context.getResource("Font", fontName);
        PostScript.PSArray privateDict = (PostScript.PSArray)((PostScript.PSDict)fontDict.getExternal("Private")).getExternal("OtherSubrs");
        if (privateDict != null) {
            PostScript.PSObject argList = privateDict.get(otherSubrNo);
            // The procedure runs with systemdict and the font dictionary on the dictionary stack,
            // both removed afterwards; its results stay on the PostScript stack for pop.
            context.parse("systemdict begin");
            context.push(fontDict);
            context.parse("begin");
            context.execute(argList);
            context.parse("end end");
            if (otherSubrNo == 0 || otherSubrNo == 1 || otherSubrNo == 2)
                flexing = true;
        }
    }

    private void callSubr(GeneralPath path, OperandStack stack, PostScript.Context context, Point cp) {
        // The subroutine number is on top; Subrs must hold a charstring at that index.
        int subrNo = stack.pop();
        List subrs = (List)((Map)fontDict.get("Private")).get("Subrs");
        if (subrs == null || subrNo < 0 || subrNo >= subrs.size() || subrs.get(subrNo) == null)
            throw new IllegalStateException("Invalid subr "+subrNo);
        if (callDepth >= MAX_CALL_DEPTH)
            throw new IllegalStateException("Charstring nesting too deep");
        byte[] charStr = (byte[])subrs.get(subrNo);
        callDepth++;
        try {
            // The subroutine shares path, current point and stack with the caller, and gets a null
            // bounds array so hsbw inside it cannot overwrite the glyph's bounds.
            interpret(path, cp, new SemiSeekableInputStream(decrypt(BackedInputStream.getInstance(charStr), 4330, lenIV, false)), null, context, stack);
        } finally {
            callDepth--;
        }
    }
    private void pop(OperandStack stack, PostScript.Context context) {
        // Moves one integer result of a callothersubr from the PostScript stack back to the
        // charstring stack.
        stack.push(context.popInt());
    }

    /**
     * Does nothing; interpret itself returns after this call.
     */
    private void returnFromSubr(OperandStack stack) {
    }

    private void setCurrentPoint(OperandStack stack, GeneralPath path, Point cp) {
        // Consumes the x and y operands; the current point is not changed.
        stack.pop();
        stack.pop();
    }

    private static InputStream unwrapPfb(InputStream in) {
        return new PfbInputStream(in);
    }

    private static InputStream decrypt(InputStream in, int key, int n, boolean truncate) {
        // Drops n leading bytes after decryption; the truncate flag is passed through unchanged.
        return new DecryptingInputStream(key, in, n, truncate);
    }

    // Private classes /////////////////////////////////////////////////////

    // Operand stack for the charstring interpreter
    private static class OperandStack {
        /**
         * Fixed capacity of 40 values; a push beyond it or a pop on empty throws
         * IllegalStateException.
         */
        private int[] values = new int[40];
        private int size;

        /**
         * Formats the stack bottom first, e.g. "[1 2 3]", for debug logs.
         */
        public String toString() {
            if (size==0)
                return "[]";
            StringBuilder out = new StringBuilder();
            for (int i=0;i<size;i++)
                out.append((i==0 ? "[" : " ")+values[i]);
            out.append("]");
            return out.toString();
        }

        void push(int value) {
            if (size >= values.length)
                throw new IllegalStateException("Operand stack overflow");
            values[size++] = value;
        }

        int pop() {
            if (size <= 0)
                throw new IllegalStateException("Operand stack underflow");
            return values[--size];
        }
    }

    /**
     * Installs font resource operators into each new context and handles eexec and the standard
     * encoding.
     */
    private static class FontExtension extends PostScript.Extension {

        /**
         * Built once on first request and then shared by every later lookup through this
         * extension.
         */
        private PostScript.PSArray standardEncoding;

        public void init(PostScript.Context context) {
            super.init(context);
            // Maps findfont, definefont and related operators onto resource operators, so a
            // definefont registers the font where the constructor looks for Font resources.
            context.parse("systemdict /StandardEncoding { /StandardEncoding /Encoding findresource } def /ISOLatin1Encoding { /ISOLatin1Encoding /Encoding findresource }  def /findencoding { /Encoding findresource } def /findfont { /Font findresource } def /definefont { /Font defineresource } def /undefinefont { /Font undefineresource } def pop");
            // RD reads the given number of raw bytes after it into a string, which is how
            // charstrings and Subrs arrive; ND and NP define or store with noaccess.
            context.parse("userdict /RD {string currentfile exch readstring pop} executeonly put userdict /ND {noaccess def} executeonly put userdict /NP { noaccess put } executeonly put");
            // Replaces FlxProc in the internal dictionary with an empty procedure.
            context.parse("1183615869 systemdict /internaldict get exec /FlxProc { } executeonly put");
        }

        public void _eexec(PostScript.Context context) {
            // Pops the file operand and reads the rest of it through decryption with key 55665,
            // dropping the first 4 bytes.
            InputStream in = decrypt(context.popFile().getInputStream(), 55665, 4, true);
            context.parse("systemdict begin");
            context.parse(in);
            context.parse("end");
        }

        /**
         * Answers only the StandardEncoding Encoding resource and returns null for any other
         * request.
         */
        public synchronized PostScript.PSObject findResource(String category, String name, PostScript.Context context) {
            if ("Encoding".equals(category) && "StandardEncoding".equals(name)) {
                if (standardEncoding == null) {
                    // Built from StandardEncoding.NAMES; codes whose name is null are left unset
                    // in the array.
                    standardEncoding = new PostScript.PSArray(256);
                    for (int i=0;i<256;i++)
                        if (StandardEncoding.NAMES[i] != null)
                            standardEncoding.set(i, new PostScript.PSName(StandardEncoding.NAMES[i]));
                    standardEncoding.setAccess(1);
                }
                return standardEncoding;
            }
            return null;
        }
    }
}
