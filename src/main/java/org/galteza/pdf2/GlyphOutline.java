/*
 * Decodes one glyph's Type 2 charstring into a java.awt GeneralPath and an advance width, doing
 * the work on the first getPath or getWidth call and caching the result. decode starts a path at
 * the origin, then runCharString reads the byte stream, pushes operands onto a list and hands each
 * operator to a helper. Each helper pops its operands from the front of that list and appends
 * segments relative to the path's current point. The stem count is passed back through return
 * values so hintmask knows how many mask bytes to skip. Subroutine calls and accented endchar
 * recurse into runCharString, limited by subrDepth and inSeac.
 */
package org.galteza.pdf2;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Parse, cache, and convert a Type2/CFF glyph outline to a GeneralPath.
 */
class GlyphOutline {

    /**
     * When set, decode builds a per-glyph prefix and runCharString logs every operator with its
     * pending operands.
     */
    private final boolean debug = PDF.isDebugEnabled("Type2FontOutline");
    private final CFFFont font;
    private final int glyphIndex;
    private float width;
    /**
     * Null until the first decode; both getters use it as the "not yet decoded" flag, so decode
     * runs once per instance.
     */
    private GeneralPath path;
    /**
     * Current callSubr nesting level, shared by every runCharString call on this instance; endchar
     * resets it to zero for each accent component and restores it afterwards.
     */
    private int subrDepth;
    /**
     * True only while endchar is running the base and accent charstrings, so an accented endchar
     * inside either one throws.
     */
    private boolean inSeac;

    /**
     * Maximum subroutine nesting depth allowed by the Type 2 charstring format.
     */
    private static final int MAX_SUBR_DEPTH = 10;

    GlyphOutline(final CFFFont font, final int index) {
        this.font = font;
        this.glyphIndex = index;
    }

    /**
     * Later calls return the same cached GeneralPath object, so changes a caller makes to it show
     * up in every later result.
     */
    GeneralPath getPath() {
        if (path == null) {
            decode();
        }
        return path;
    }
    
    /**
     * The width is only set by decode, so the path check here forces decoding before the width is
     * read.
     */
    float getWidth() {
        if (path == null) {
            decode();
        }
        return width;
    }

    private void decode() {
        // Starting with moveTo(0,0) means getCurrentPoint is never null, and every relative
        // operator helper depends on that.
        path = new GeneralPath();
        path.moveTo(0,0);
        // One-slot out-parameter shared with nested runCharString and callSubr calls; it stays NaN
        // unless some operator removes an extra leading width operand.
        float[] declaredwidth = new float[] { Float.NaN };
        String mydebug = null;
        if (debug) {
            // For glyph 42 this gives "T2 ( 0042)> "; callSubr rewrites the parenthesised part to
            // name the subroutine being run.
            mydebug = "T2 ( " + new DecimalFormat("0000").format(glyphIndex) + ")> ";
        }
        // runCharString closes the stream itself, and only an IOException is caught inside it, so
        // bad operands or subroutine errors propagate out of decode.
        runCharString(font.getCharString(glyphIndex), path, new ArrayList(), declaredwidth, 0, mydebug);         
        float nominal = declaredwidth[0];
        // No width operand was seen, so the font's default width for this glyph is used.
        if (Float.isNaN(nominal)) {
            this.width = font.getDefaultWidth(glyphIndex);
            return;
        }
        // A zero nominal width leaves the width operand as the width.
        // Otherwise the operand is a delta from the nominal width.
        if (font.getNominalWidth(glyphIndex) == 0) {
            this.width = nominal;
        } else {
            // The operand is added to the font's nominal width; for example, operand -20 with
            // nominal 500 gives 480.
            this.width = nominal + font.getNominalWidth(glyphIndex);
        }
    }   

    /**
     * Indexed directly by the one-byte operator code; null marks codes that have no name here.
     */
    private static final String[] operatorNames = new String[] { null, "hstem", null, "vstem", "vmoveto", "rlineto", "hlineto", "vlineto", "rrcurveto", // 0-8
                                                                null, "callsubr", "return", "escape", null, "endchar", null, // 9-15
                                                                null, null, "hstemhm", "hintmask", "cntrmask", // 16-20
                                                                "rmoveto", "hmoveto", "vstemhm", "rcurveline", "rlinecurve", "vvcurveto", "hhcurveto", // 21-27
                                                                null, "callgsubr", "vhcurveto", "hvcurveto" }; // 28-31
    /**
     * Indexed by the byte after escape code 12; entries 34 to 37 are the four flex operators
     * dispatched in runCharString.
     */
    private static final String[] escapeNames = new String[] { "noop", null, null, "and", "or", "not", null, null, null, "abs", "add", "sub", "div", null, // 0-13
                                                               "neg", "eq", null, null, "drop", null, "put", "get", "ifslse", "random", "mul", null, // 14-25
                                                               "sqrt", "dup", "exch", "index", "roll", null, null, null, "hflex", "flex", "hflex1", "flex1" }; // 26-37

    /**
     * Escaped operators are passed as 0x0c00 plus the second byte, so 0x0c23 yields "esc flex (12
     * 35)"; any escaped code inside the table's range gets a string, even where the entry is null.
     */
    private static final String operatorName(final int byte1) {
        if (byte1 >= 0 && byte1 < operatorNames.length && operatorNames[byte1] != null) {
            return operatorNames[byte1] + "(" + byte1 + ")";
        }
        if (byte1 >= 0x0c00 && byte1 < 0x0c00+escapeNames.length) {
            return "esc " + escapeNames[byte1 & 0xff] + " (12 "+(byte1 & 0xff)+")";
        }
        return null;
    }

    /**
     * The interpreter loop. Operands pile up in args until an operator consumes them, and args is
     * the caller's own list when this runs a subroutine. Reaching endchar does not stop the loop;
     * it ends at end of stream, at return, or on an IOException. The returned stem count lets
     * callers keep counting hints across subroutine boundaries.
     */
    private int runCharString(InputStream in, GeneralPath pt, List<Number> args, float[] declaredwidth, int stemcount, String debug) {
        try {
            for (;;) {
                int b0 = in.read();
                if (b0 < 0) {
                    break; // return quietly!
                }
                // One-byte integers cover -107..107; byte 139 encodes 0.
                if (b0 >= 32 && b0 <= 246) {
                    args.add(b0-139);
                } else if (b0 >= 247 && b0 <= 250) {
                    // Two-byte positive integers cover 108..1131; bytes 247,0 give 108 and 250,255
                    // give 1131.
                    args.add((b0-247)*256+in.read()+108);
                } else if (b0 >= 251 && b0 <= 254) {
                    // Negative mirror of the previous form: bytes 251,0 give -108 and 254,255 give
                    // -1131.
                    args.add(-(b0-251)*256-in.read()-108);
                } else if (b0 == 28) {
                    // Casting to short sign-extends the 16-bit big-endian value, so bytes
                    // 0xFF,0xFE give -2.
                    args.add((int)(short)((in.read() << 8) + in.read()));
                } else if (b0 == 255) {
                    // A 16.16 fixed-point number stored as a Double; bytes 00 01 80 00 give 1.5.
                    args.add((double)((float)((in.read() << 24) + (in.read() << 16) + (in.read() << 8) + in.read()) / 65536f));
                } else {
                    if (b0 == 12) {
                        // Both bytes are folded into one code, so 12 35 becomes 0x0c23 and matches
                        // the flex case below.
                        b0 = 0x0c00 + in.read();
                    }
                    if (debug !=null) {
                        PDF.logger.debug("Type2FontOutline", debug + args + " " + operatorName(b0));
                    }
                    switch (b0) {
  
                        // Escaped cases: 0x0c22 to 0x0c25 are escape bytes 34 to 37.
                        case 0x0c00+0x22: // hflex
                            hflex(args, pt);
                            break;
                        case 0x0c00+0x23: // flex
                            flex(args, pt);
                            break;
                        case 0x0c00+0x22+2: // hflex1
                            hflex1(args, pt);
                            break;
                        case 0x0c00+0x22+3: // flex1
                            flex1(args, pt);
                            break;
                            
                        case 1:  // hstem
                        case 18: // hstemhm
                            // Stem hints take operand pairs, so an odd count means a leading width
                            // operand; for example, [50, 10, 20] gives width 50 and one stem at
                            // 10,20.
                            if ((args.size()&1) == 1) {
                                declaredwidth[0] = popFirst(args);
                            }
                            // Stem totals build up across hstem and vstem calls, including calls
                            // made inside subroutines, because stemcount flows through the return
                            // values.
                            stemcount += hstem(args);
                            break;
                        case 3:  // vstem
                        case 23: // vstemhm
                            if ((args.size()&1) == 1) {
                                declaredwidth[0] = popFirst(args);
                            }
                            stemcount += vstem(args);
                            break;
                        case 19: // hintmask
                        case 20: // cntrmask
                            // Operands still pending before a mask are treated as an implied vstem
                            // list, with any odd extra taken as the width. A single operand can
                            // only be the width.
                            if (args.size() >= 2) {
                                if ((args.size()&1) == 1) {
                                    declaredwidth[0] = popFirst(args);
                                }
                                if (debug!=null) {
                                    PDF.logger.debug("Type2FontOutline", debug + args + " " + operatorName(3) + " (implied)");
                                }
                                stemcount += vstem(args);
                            } else if (args.size() == 1) {
                                declaredwidth[0] = popFirst(args);
                            }    
                            // The mask bytes follow the operator in the stream and must be skipped
                            // so they are not read as operands.
                            hintmask(in, stemcount, args);
                            break;
                        case 21: // rmoveto 
                            // rmoveto takes two operands, so three means a width came first;
                            // hmoveto and vmoveto below take one, so two means the same.
                            if (args.size() == 3) {
                                declaredwidth[0] = popFirst(args);
                            }
                            rmoveto(args, pt);                
                            break;
                        case 22: // hmoveto
                            if (args.size() == 2) {
                                declaredwidth[0] = popFirst(args);
                            }
                            hmoveto(args, pt);                
                            break;
                        case 4:  // vmoveto
                            if (args.size() == 2) {
                                declaredwidth[0] = popFirst(args);
                            }
                            vmoveto(args, pt);
                            break;
                        case 5: // rlineto
                            rlineto(args, pt);
                            break;
                        case 6: // hlineto
                            hlineto(args, pt);
                            break;
                        case 7: // vlineto
                            vlineto(args, pt);
                            break;
                        case 24: // rcurveline
                            rcurveline(args, pt);
                            break;
                        case 25: // rlinecurve
                            rlinecurve(args, pt);
                            break;
                        case 26: // vvcurveto 
                            vvcurveto(args, pt);
                            break;
                        case 27: // hhcurveto
                            hhcurveto(args, pt);
                            break;
                        case 30: // vhcurveto
                        case 31: // hvcurveto
                            // The operator code is passed on so the helper knows whether the first
                            // curve starts vertically (30) or horizontally (31).
                            curveAlternating(args, pt, b0);
                            break;
                        case 8: //  rrcurveto
                            rrcurveto(args, pt);
                            break;
                        case 14: // endchar
                            // endchar takes zero or four operands, so one or five means a leading
                            // width.
                            if (args.size() == 1 || args.size() == 5) {
                                declaredwidth[0] = popFirst(args);
                            }
                            endchar(args, pt, stemcount);
                            break;
                        case 29: // global subr
                            // The subroutine shares this level's args, path and width slot, and
                            // the stem count it returns replaces the local one.
                            stemcount = callSubr(args, pt, true, declaredwidth, stemcount, debug);
                            break;
                        case 10: // local subr
                            stemcount = callSubr(args, pt, false, declaredwidth, stemcount, debug);
                            break;
                        case 11: // return
                            // Ends only this level, handing the stem count back to callSubr; the
                            // finally block still closes the subroutine stream.
                            return stemcount;
                        case 0x0c00:  // noop
                            // noop consumes nothing, so any pending operands stay for the next
                            // operator.
                            continue;
                        default:
                            // Arithmetic and other unhandled operators do nothing except log at
                            // debug level, and their operands stay in args.
                            if (operatorName(b0) != null) {
                                PDF.logger.debug("Type2FontOutline", "WARNING: Unimplemented Type2 Operator "+operatorName(b0) + "\"");
                            }
                    }
                }
            }
        } catch (IOException e) {
            // Decoding stops but the path built so far is kept, and the current stem count is
            // returned.
            PDF.logger.warning("T22", "Invalid Type 2 outline", e);
        } finally {
            try {
                // Runs on every exit, including return, end of stream and exceptions thrown by the
                // helpers.
                in.close();
            } catch (IOException e) {
                // Don't care
            }
        }
        return stemcount;
    }

    /**
     * Operands are read from the front, in the order they were pushed; an empty list makes
     * ArrayList throw IndexOutOfBoundsException, which runCharString does not catch.
     */
    private float popFirst(List<Number> args) {
        return args.remove(0).floatValue();
    }

    /**
     * Used only for the subroutine number, which is pushed last, so operands pushed earlier stay
     * in place for the subroutine.
     */
    private float popLast(List<Number> args) {
        return args.remove(args.size()-1).floatValue();
    }

    /**
     * Only logs a warning; the operator still runs with whatever operands are present.
     */
    private void checkArgs(boolean bad, String operator) {
        if (bad) {
            PDF.logger.warning("T21", "Type 2 operator \""+operator+"\" has bad arguments");
        }
    }

    /**
     * Discards any leftover operands so they cannot be taken by the next operator.
     */
    private void clearArgs(List<Number> args) {
        args.clear();
    }

    private void rmoveto(List<Number> args, GeneralPath pt) { // rmoveto 
        java.awt.geom.Point2D cur = pt.getCurrentPoint();
        // Java evaluates the arguments left to right, so dx is popped before dy.
        pt.moveTo((float)cur.getX()+popFirst(args), (float)cur.getY()+popFirst(args));
        clearArgs(args);
    }
  
    private void hmoveto(List<Number> args, GeneralPath pt) { // hmoveto 
        java.awt.geom.Point2D cur = pt.getCurrentPoint();
        pt.moveTo((float)cur.getX()+popFirst(args), (float)cur.getY());
        clearArgs(args);
    }                

    private void vmoveto(List<Number> args, GeneralPath pt) { // vmoveto
        java.awt.geom.Point2D cur = pt.getCurrentPoint();
        // The single operand is a y offset; x stays where it was.
        float y = (float)cur.getY()+popFirst(args);
        pt.moveTo((float)cur.getX(), y);
        clearArgs(args);
    }                        

    private void rlineto(List<Number> args, GeneralPath pt) { // rlineto
        // Each pair draws one relative line; an odd trailing operand is dropped by clearArgs.
        checkArgs((args.size()&1) != 0, "rlineto");
        while (args.size() >= 2) {
            java.awt.geom.Point2D cur = pt.getCurrentPoint();
            pt.lineTo((float)cur.getX()+popFirst(args), (float)cur.getY()+popFirst(args));
        }
        clearArgs(args);
    }  
             

    private void hlineto(List<Number> args, GeneralPath pt) { // hlineto
        // Lines alternate horizontal and vertical, starting horizontal. With [10, 20, 30] the path
        // goes right 10, up 20, right 30; with [10, 20] it goes right 10, up 20. The loop empties
        // args, so no clear is needed.
        boolean lastingx = false;
        java.awt.geom.Point2D cur = pt.getCurrentPoint();
        if ((args.size()&1) == 1) {
            pt.lineTo((float)cur.getX()+popFirst(args), (float)cur.getY());
            lastingx = true;
        }
        while (!args.isEmpty()) {
            cur = pt.getCurrentPoint();
            float x, y;
            // direction alternates with the parity of the remaining arguments
            if (((args.size() % 2) == 0) == lastingx) {
                x = (float)cur.getX();
                y = (float)cur.getY()+popFirst(args);
            } else {
                x = (float)cur.getX()+popFirst(args);
                y = (float)cur.getY();
            }
            pt.lineTo(x, y);
        }
    } 
             
    private void vlineto(List<Number> args, GeneralPath pt) { // vlineto 
        // Mirror of hlineto starting vertical: [10, 20, 30] goes up 10, right 20, up 30.
        boolean lastingy = false;
        java.awt.geom.Point2D cur = pt.getCurrentPoint();
        if ((args.size()&1) == 1) {
            pt.lineTo((float)cur.getX(), (float)cur.getY()+popFirst(args));
            lastingy = true;
        }
        while (!args.isEmpty()) {
            cur = pt.getCurrentPoint();
            float x, y;
            // direction alternates with the parity of the remaining arguments
            if (((args.size() % 2) == 0) == lastingy) {
                x = (float)cur.getX()+popFirst(args);
                y = (float)cur.getY();
            } else {
                x = (float)cur.getX();
                y = (float)cur.getY()+popFirst(args);
            }
            pt.lineTo(x, y);
        }
    }  
             
    /**
     * Each group of six operands is one Bezier curve whose points are chained offsets; from (0,0),
     * operands 10 0 10 10 0 10 give control points (10,0), (20,10) and end point (20,20).
     */
    private void rrcurveto(List<Number> args, GeneralPath pt) { // rrcurveto
        checkArgs((args.size() % 6) != 0, "rrcurveto");
        while (args.size() >= 6) {
            java.awt.geom.Point2D cur = pt.getCurrentPoint();            
            float a, b, c, d, e, f;
            a = (float)cur.getX() +popFirst(args);
            b = (float)cur.getY()+popFirst(args);
            c = a+popFirst(args);
            d = b+popFirst(args);
            e = c+popFirst(args);
            f = d+popFirst(args);
            pt.curveTo(a,b,c,d,e,f);
        }
        clearArgs(args);     
    }           

    private void hhcurveto(List<Number> args, GeneralPath pt) { // hhcurveto
        // Groups of four operands, with an optional leading dy1 when the count is 4n+1. The y
        // value is computed first so that dy1 is popped before dx1. For [5, 10, 20, 30, 40]:
        // b=y+5, a=x+10, c=a+20, d=b+30, e=c+40, f=d.
        checkArgs(!((args.size() % 4) == 0 || (args.size() % 4) == 1), "hhcurveto");
        while (args.size() >= 4) {
            java.awt.geom.Point2D cur = pt.getCurrentPoint();
            float a, b, c, d, e, f;
            b = (float)cur.getY() +(((args.size() % 4) == 1) ? popFirst(args) : 0);
            a = (float)cur.getX() +popFirst(args);
            c = a+popFirst(args);
            d = b+popFirst(args);
            e = c+popFirst(args);
            f = d;
            pt.curveTo(a,b,c,d,e,f);
        }
        clearArgs(args);
    }           

    /**
     * Consecutive curves switch between starting vertical and starting horizontal, and the last
     * curve may take a fifth operand that gives the offset along the other axis for its end point.
     */
    private void curveAlternating(List<Number> args, GeneralPath pt, int opr) { // vhcurveto hvcurveto
        boolean alternate = false; // true when the next curve is the second of a pair
        checkArgs(!(args.size() >= 4 && (args.size() % 4) <= 1), opr==31?"hhcurveto":"vhcurveto");
        while (args.size() >= 4) {
            java.awt.geom.Point2D cur = pt.getCurrentPoint();
            float a, b, c, d, e, f;
            // True only when five to seven operands remain, which marks the last curve as having
            // the extra operand. For vhcurveto [10, 20, 30, 40, 5] the result is a=x, b=y+10,
            // c=a+20, d=b+30, e=c+40, f=d+5.
            boolean finalvalue = (args.size() < 8) && (args.size() != 4);
            if (opr == 30) {
                if (!alternate) { // move in y away from curve
                    a = (float)cur.getX();
                    b = (float)cur.getY()+popFirst(args);
                    c = a+popFirst(args);
                    d = b+popFirst(args);
                    e = c+popFirst(args);
                    f = finalvalue ? d+popFirst(args) : d;
                    alternate = true;
                } else { // move in x away from curve
                    a = (float)cur.getX()+popFirst(args);
                    b = (float)cur.getY();
                    c = a+popFirst(args);
                    d = b+popFirst(args);
                    // f is popped before the optional e because, in a curve that starts
                    // horizontally, the end dy comes before the optional end dx.
                    f = d+popFirst(args);
                    e = finalvalue ? c+popFirst(args) : c;
                    alternate = false;
                }
            } else if (!alternate) { // move in x away from curve 
                a = (float)cur.getX()+popFirst(args);
                b = (float)cur.getY();
                c = a+popFirst(args);
                d = b+popFirst(args);
                f = d+popFirst(args);
                // The hvcurveto branches find the optional last operand by checking that exactly
                // one operand is left after the four pops, which matches finalvalue when five
                // remain.
                e = (args.size() == 1) ? c+popFirst(args) : c;
                alternate = true;
            } else { // move in y away from curve
                a = (float)cur.getX();
                b = (float)cur.getY()+popFirst(args);
                c = a+popFirst(args);
                d = b+popFirst(args);
                e = c+popFirst(args);
                f = (args.size() == 1) ? d+popFirst(args) : d;
                alternate = false;
            }
            pt.curveTo(a,b,c,d,e,f);
        }
        clearArgs(args);
    }                      

    /**
     * Curves of six operands each, followed by one line from the last two, so the expected count
     * is 6n+2.
     */
    private void rcurveline(List<Number> args, GeneralPath pt) { // rcurveline
        checkArgs((args.size() % 6) != 2, "rcurveline");
        while (args.size() >= 6) {
            java.awt.geom.Point2D cur = pt.getCurrentPoint();
            float a, b, c, d, e, f;
            a = (float)cur.getX() +popFirst(args);
            b = (float)cur.getY()+popFirst(args);
            c = a+popFirst(args);
            d = b+popFirst(args);
            e = c+popFirst(args);
            f = d+popFirst(args);
            pt.curveTo(a, b, c, d, e, f);
        }
        // rlineto follows
        java.awt.geom.Point2D cur = pt.getCurrentPoint();
        // If fewer than two operands remain here, popFirst throws.
        pt.lineTo((float)cur.getX()+popFirst(args),(float)cur.getY()+popFirst(args));
        clearArgs(args);
    }                

    private void rlinecurve(List<Number> args, GeneralPath pt) { // rlinecurve
        // Lines are drawn while more than six operands remain, and the last six form one curve;
        // with eight operands that is one line and then one curve.
        checkArgs(args.size() < 8 || (args.size() & 1) != 0, "rlinecurve");
        while (args.size() > 6) {
            java.awt.geom.Point2D cur = pt.getCurrentPoint();
            pt.lineTo((float)cur.getX()+popFirst(args),(float)cur.getY()+popFirst(args));
        }
        // rrcurveto follows
        java.awt.geom.Point2D cur = pt.getCurrentPoint();
        float a, b, c, d, e, f;
        a = (float)cur.getX() +popFirst(args);
        b = (float)cur.getY()+popFirst(args);
        c = a+popFirst(args);
        d = b+popFirst(args);
        e = c+popFirst(args);
        f = d+popFirst(args);
        pt.curveTo(a, b, c, d, e, f);
        clearArgs(args);
    }             
   
    /**
     * Groups of four operands, with an optional leading dx1 when the count is 4n+1. Computing a
     * first pops dx1 before dya, and setting e=c makes each curve end vertical.
     */
    private void vvcurveto(List<Number> args, GeneralPath pt) { // vvcurveto
        checkArgs(!(args.size() >= 4 && (args.size() % 4) <= 1), "vvcurveto");
        while (args.size() >= 4) {
            java.awt.geom.Point2D cur = pt.getCurrentPoint();
            float a, b, c, d, e, f;
            a = (float)cur.getX() +(((args.size() % 4) == 1) ? popFirst(args) : 0);
            b = (float)cur.getY()+popFirst(args);
            c = a+popFirst(args);
            d = b+popFirst(args);
            e = c;
            f = d+popFirst(args);
            pt.curveTo(a,b,c,d,e,f);
        }
        clearArgs(args);
    }                   

    /**
     * Twelve chained offsets form two curves; the thirteenth operand is the flex depth, and the
     * path always draws the curves whatever that depth is.
     */
    private void flex(List<Number> args, GeneralPath pt) { // flex
        checkArgs(args.size() != 13, "flex");
        java.awt.geom.Point2D cur = pt.getCurrentPoint();
        float a, b, c, d, e, f, g, h, i, j, k, l;
        a = (float)cur.getX()+popFirst(args);
        b = (float)cur.getY()+popFirst(args);
        c = a+popFirst(args);
        d = b+popFirst(args);
        e = c+popFirst(args);
        f = d+popFirst(args);
        g = e+popFirst(args);
        h = f+popFirst(args);
        i = g+popFirst(args);
        j = h+popFirst(args);
        k = i+popFirst(args);
        l = j+popFirst(args);
        // Removes the flex depth so it is not left for clearArgs to hide.
        popFirst(args);
        pt.curveTo(a, b, c, d, e, f);
        pt.curveTo(g, h, i, j, k, l);
        clearArgs(args);
    }                
 
    /**
     * Seven operands; the first curve ends at height y+dy2, and the second comes back to the
     * starting y.
     */
    private void hflex(List<Number> args, GeneralPath pt) { // hflex
        checkArgs(args.size() != 7, "hflex");
        java.awt.geom.Point2D cur = pt.getCurrentPoint();
        float a, b, c, d, e, f;
        a = (float)cur.getX()+popFirst(args);
        b = (float)cur.getY();
        c = a+popFirst(args);
        d = b+popFirst(args);
        e = c+popFirst(args);
        f = d;
        pt.curveTo(a, b, c, d, e, f);
        a = e+popFirst(args);
        b = f;
        c = a+popFirst(args);
        // Resetting to the starting y makes the second curve's control point and end point sit on
        // the original height.
        d = (float)cur.getY();
        e = c+popFirst(args);
        f = d;
        pt.curveTo(a, b, c, d, e, f);
        clearArgs(args);
    }      

    /**
     * Nine operands; each curve's first and last control segments are horizontal, and the second
     * curve ends at the starting y.
     */
    private void hflex1(List<Number> args, GeneralPath pt) { // hflex1
        checkArgs(args.size() != 9, "hflex1");
        java.awt.geom.Point2D cur = pt.getCurrentPoint();
        float a, b, c, d, e, f;
        a = (float)cur.getX()+popFirst(args);
        b = (float)cur.getY()+popFirst(args);
        c = a+popFirst(args);
        d = b+popFirst(args);
        e = c+popFirst(args);
        f = d;
        pt.curveTo(a, b, c, d, e, f);
        a = e+popFirst(args);
        b = f;
        c = a+popFirst(args);
        d = b+popFirst(args);
        e = c+popFirst(args);
        f = (float)cur.getY();
        pt.curveTo(a, b, c, d, e, f);
        clearArgs(args);
    }      
                       
    /**
     * Eleven operands: five chained offset points, then one value for the end point along a single
     * axis.
     */
    private void flex1(List<Number> args, GeneralPath pt) { // flex1
        checkArgs(args.size() != 11, "flex1");
        java.awt.geom.Point2D cur = pt.getCurrentPoint();
        float a, b, c, d, e, f, g, h, i, j, k, l;
        float x, y; 
        x = (float)cur.getX();
        y = (float)cur.getY();
        a = x+popFirst(args);
        b = y+popFirst(args);
        c = a+popFirst(args);
        d = b+popFirst(args);
        e = c+popFirst(args);
        f = d+popFirst(args);
        g = e+popFirst(args);
        h = f+popFirst(args);
        i = g+popFirst(args);
        j = h+popFirst(args);
        // the last argument applies along the axis of greater travel
        if (Math.abs(i-x) > Math.abs(j-y)) {
            k = i+popFirst(args);
            l = y;
        } else {
            k = x;
            l = j+popFirst(args);
        }
        pt.curveTo(a, b, c, d, e, f);
        pt.curveTo(g, h, i, j, k, l);
        clearArgs(args);
    }

    /**
     * Four operands (adx ady bchar achar) compose an accented glyph. bchar and achar are
     * standard-encoding codes mapped to glyph indexes. Each component runs with fresh args and a
     * throwaway width slot, so neither changes this glyph's width. The stem count returned is the
     * base component's.
     */
    private int endchar(List<Number> args, GeneralPath pt, int stemcount) {
        // endchar
        if (args.size() == 4) {
            // Sigh, endchar can be used for seac as well.
            float adx = popFirst(args);
            float ady = popFirst(args);
            // A code outside standardEncoding's bounds throws ArrayIndexOutOfBoundsException.
            int abase = font.getGlyphIndex(CFFFont.standardEncoding[(int)popFirst(args)]);
            int aaccent = font.getGlyphIndex(CFFFont.standardEncoding[(int)popFirst(args)]);
            // The check comes after the four pops; the exception is not caught by runCharString,
            // so the whole decode fails.
            if (inSeac) {
                throw new IllegalArgumentException("Type2 Font: nested accented character");
            }

            String mydebug = null;
            if (debug) {
                mydebug = "T2 (b" + new DecimalFormat("0000").format(abase) + ")> ";
            }
            GeneralPath basepath = new GeneralPath();
            basepath.moveTo(0,0);
            GeneralPath accentpath = new GeneralPath();
            accentpath.moveTo(0,0);
            // The caller's depth is saved and reset so each component starts with the full
            // subroutine budget; finally restores it and clears inSeac even if a component throws.
            int savedDepth = subrDepth;
            inSeac = true;
            try {
                subrDepth = 0;
                stemcount = runCharString(font.getCharString(abase), basepath, new ArrayList(), new float[1], 0, mydebug);  
                if (debug) {
                    mydebug = "T2 (a" + new DecimalFormat("0000").format(aaccent) + ")> ";
                }
                subrDepth = 0;
                runCharString(font.getCharString(aaccent), accentpath, new ArrayList(), new float[1], 0, mydebug);          
            } finally {
                subrDepth = savedDepth;
                inSeac = false;
            }
            // connect=false keeps the base and the translated accent as separate subpaths in this
            // glyph's path.
            pt.append(basepath, false);
            // The accent is shifted by (adx, ady) relative to the base origin.
            pt.append(AffineTransform.getTranslateInstance(adx, ady).createTransformedShape(accentpath), false);
        } else {
            checkArgs(args.size() != 0, "endchar");
            clearArgs(args);
        }
        // Runs for both forms of endchar, closing the current subpath.
        pt.closePath();
        return stemcount;
    }

    /**
     * Only the number of stem pairs matters to the caller; six operands give 3. Fewer than two
     * operands make popFirst throw.
     */
    private int hstem(List<Number> args) { // hstem or hstemhm: y dy {dya dyb}* hstem 
        checkArgs((args.size()&1) != 0, "hstem");
        float y = popFirst(args)+popFirst(args);
        int stemcount = 1;
        while (args.size() >= 2) {
            y += popFirst(args) + popFirst(args);
            stemcount++;
        }
        clearArgs(args);
        return stemcount;
    }

    /**
     * Same pair counting as hstem, for vertical stems.
     */
    private int vstem(List<Number> args) { // vstemhm or vstem: x dx {dxa dxb}* vstem
        checkArgs((args.size()&1) != 0, "vstem");
        float x = popFirst(args)+popFirst(args);
        int stemcount = 1;
        while (args.size() >= 2) {
            x += popFirst(args) + popFirst(args);
            stemcount++;
        }
        clearArgs(args);
        return stemcount;
    }

    /**
     * The mask holds one bit per stem, rounded up to whole bytes; 9 stems give i=0 and 8, so two
     * bytes are skipped. With zero stems nothing is read, and only a warning is logged.
     */
    private void hintmask(InputStream in, int stemcount, List<Number> args) throws IOException {    
        checkArgs(stemcount == 0, "hintmask|cntrmask (stemcount==0)");
        for (int i=0;i<stemcount;i+=8) { // one mask byte per 8 stems
            in.read();
        }
    }

    /**
     * Applies the Type 2 subroutine bias chosen by subroutine count: under 1240 adds 107, under
     * 33900 adds 1131, otherwise 32768. With 500 subroutines, operand -107 selects index 0. The
     * range check is done on the biased number.
     */
    private int callSubr(List<Number> args, GeneralPath pt, boolean global, float[] declaredwidth, int stemcount, String debug) {
        int max = global ? font.getGlobalSubrCount() : font.getLocalSubrCount(glyphIndex); 
        int subrno = (int)popLast(args);
        if (max < 1240) { // bias is actually based on count, not max number
            subrno += 107;
        } else if (max < 33900) {
            subrno += 1131;
        } else {
            subrno += 32768;
        }
        if (subrno < 0 || subrno >= max) {
            throw new IllegalArgumentException("Type2 Font: "+(global?"global":"local")+" subroutine "+subrno+" out of range");
        }
        // The stream is opened before the depth check, so it is closed by hand when the limit is
        // reached.
        InputStream in = global ? font.getGlobalSubr(subrno) : font.getLocalSubr(glyphIndex, subrno);
        if (debug!=null) {
            // Relabels the log prefix to name the subroutine, e.g. "T2 ( 0042)> " becomes "T2
            // (g0005)> ".
            debug = debug.replaceAll("\\(.[0-9][0-9][0-9][0-9]\\)>", "("+(global?"g":"l")+new DecimalFormat("0000").format(subrno)+")> ");
        }
        if (subrDepth >= MAX_SUBR_DEPTH) {
            try {
                in.close();
            } catch (IOException e) {
                // Don't care
            }
            throw new IllegalArgumentException("Type2 Font: subroutine nesting exceeds " + MAX_SUBR_DEPTH);
        }
        // The depth is raised only around the nested run, and the finally block lowers it again
        // even when the subroutine throws.
        subrDepth++;
        try {
            return runCharString(in, pt, args, declaredwidth, stemcount, debug);
        } finally {
            subrDepth--;
        }
    }
}
