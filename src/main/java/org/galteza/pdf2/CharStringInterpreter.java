/*
 * Turns one CFF glyph's Type 2 charstring into a GeneralPath and an advance width. getPath and
 * getWidth both call decodeGlyph once, on first use. decodeGlyph runs interpret over the glyph's
 * byte stream. interpret pushes operands onto a list and sends each operator to a drawing helper,
 * which adds segments relative to the path's current point. callSubr re-enters interpret on
 * subroutine streams with the same stack, width holder and stem count. endchar re-enters it for
 * the glyphs of a composite. The instance field subrDepth is shared by all these nested calls and
 * caps how deep subroutine calls may nest.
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
 * An interpreter used to interpret Type2 charstrings and produce a
 * corresponding vector shape
 */
class CharStringInterpreter {

    private final CFFFont font;
    private final int glyphIndex;
    /**
     * Valid only after decodeGlyph has run; getWidth makes sure it has.
     */
    private float width;
    /**
     * Stays null until the first getPath or getWidth call, so a non-null path is the marker that
     * the glyph has already been decoded.
     */
    private GeneralPath path;
    private final boolean debugEnabled;
    /**
     * Number of callSubr frames now active, across all nested interpret calls for this instance,
     * including those started by endchar composites.
     */
    private int subrDepth;

    /**
     * The maximum subroutine nesting depth allowed by the Type 2 charstring format
     */
    private static final int MAX_SUBR_DEPTH = 10;

    /**
     * Create a new Type2 charstring interpreter.
     *
     * @param font the font containing the charstrings
     * @param glyphIndex the glyph index to interpret
     */
    CharStringInterpreter(final CFFFont font, final int glyphIndex) {
        // Read once, so one interpreter logs either every operator or none.
        debugEnabled=PDF.isDebugEnabled("Type2FontOutline");
        this.font=font;
        this.glyphIndex=glyphIndex;
    }

    /**
     * Get the general path for this glyph.
     *
     * @return the path for this glyph
     */
    GeneralPath getPath() {
        // Decoding is lazy and happens at most once, because decodeGlyph leaves path non-null.
        if (path==null) {
            decodeGlyph();
        }
        return path;
    }
    
    /**
     * Get the width of the glyph.
     * 
     * @return the width
     */
    float getWidth() {
        // Width is a by-product of decoding the outline, so asking for it alone still builds the
        // whole path.
        if (path==null) {
            decodeGlyph();
        }
        return width;
    }
    
    /**
     * Builds the path and then derives the width from whatever width operand interpret found.
     */
    private void decodeGlyph() {
        path=new GeneralPath();
        // A starting moveTo gives the path a current point, which every relative operator reads
        // through getCurrentPoint before adding its offsets.
        path.moveTo(0,0);
        
        // A one-element array lets interpret, and every subroutine it calls, write the width
        // operand back here. NaN means that no operator supplied a width.
        float[] widthDelta = new float[] { Float.NaN };
        String debugprefix = null;
        if (debugEnabled) {
            debugprefix= "T2 ("+new DecimalFormat("0000").format(glyphIndex)+")> ";
        }
        interpret(font.getCharString(glyphIndex), path, new ArrayList<Number>(), widthDelta, 0, debugprefix);
        // NaN is the only value not equal to itself, so this branch runs exactly when no width
        // operand was seen, and the font's default width is used. Otherwise the operand is added
        // to the nominal width. For example, nominal 500 and operand -20 give 480.
        if (widthDelta[0]!=widthDelta[0]) {
            width=font.getDefaultWidth(glyphIndex);
        } else if (font.getNominalWidth(glyphIndex)==0) {
            width=widthDelta[0];
        } else {
            width=font.getNominalWidth(glyphIndex)+widthDelta[0]; // nominal width + delta
        }
    }
    
    /**
     * Names of one-byte operators, indexed by their code, used only for debug and warning text. A
     * null entry means the code has no name here.
     */
    private static final String[] operatorNames = new String[] {
        null,"hstem", null,"vstem", "vmoveto","rlineto","hlineto","vlineto",
        "rrcurveto",null,"callsubr","return","escape",null,"endchar",null,
        null,null,"hstemhm","hintmask","cntrmask","rmoveto","hmoveto","vstemhm",
        "rcurveline","rlinecurve","vvcurveto","hhcurveto",null,"callgsubr","vhcurveto","hvcurveto"
    };

    /**
     * Names of two-byte operators, indexed by the byte that follows the escape byte 12.
     */
    private static final String[] escapeOperatorNames = new String[] {
        "noop",null,null,"and","or","not",null,null,null,"abs","add","sub",
        "div",null,"neg","eq",null,null,"drop",null,"put","get",
            "ifslse","random","mul",null,"sqrt","dup","exch","index",
            "roll",null,null,null,"hflex","flex","hflex1","flex1"
    };

    /**
     * Two-byte operators arrive as 0xC00 plus their second byte, so op&0xff gets the index back.
     * For example, 0xC00+35 becomes "esc flex (12 35)". Codes outside both tables return null, and
     * the default branch of interpret then logs nothing.
     */
    private static final String operatorName(int op) {
        if (op>=0 && op<operatorNames.length && operatorNames[op]!=null) {
            return operatorNames[op]+"("+op+")";
        } else if (op>=0xC00 && op<(0xC00+escapeOperatorNames.length)) {
            return "esc "+escapeOperatorNames[op&0xff]+" (12 "+(op&0xff)+")";
        } else {
            return null;
        }
    }

    /**
     * Reads the stream until it ends or a return operator appears, and gives back the stem count,
     * including stems declared along the way, so that callers and subroutines share one running
     * total for hintmask.
     */
    private int interpret(InputStream in, GeneralPath path, List<Number> stack, float[] widthDelta, int stemCount, String debugprefix) {
        try {
            while (true) {
                int i=in.read();
                // The branches below decode operands per the Type 2 encoding. Byte 32–246 gives
                // i-139, a range of -107..107, so byte 139 is 0. Bytes 247–250 plus one more byte
                // give 108..1131, for example 247,0 is 108. Bytes 251–254 give the negative mirror
                // of that. Byte 28 gives a signed 16-bit integer. Byte 255 gives a 16.16
                // fixed-point value, stored as a Double.
                if (i<0)
                    break;
                else if (i>=32 && i<=246)
                    stack.add(i-139);
                else if (i>=247 && i<=250)
                    stack.add(((i-247)*256)+in.read()+108);
                else if (i>=251 && i<=254)
                    stack.add(-((i-251)*256)-in.read()-108);
                else if (i==28)
                    stack.add((int)(short)((in.read()<<8)+in.read()));
                else if (i==255)
                    stack.add((double)(((in.read()<<24)+(in.read()<<16)+(in.read()<<8)+in.read())/65536f));
                else {  // It's an operator
                    // The second byte is folded in as 0xC00+b, so escape operators share the
                    // switch below with one-byte codes.
                    if (i==12)
                        i=0xC00+in.read();
                    if (debugEnabled)
                        PDF.logger.debug("Type2FontOutline", debugprefix+stack+" "+operatorName(i));
                    // Stack-clearing operators can carry one leading operand, the width, beyond
                    // their normal count. Each case below spots it by the operand count and pops
                    // it from the bottom before the shape helper runs. Each time this happens,
                    // widthDelta is overwritten.
                    switch (i) {
                    case 1:
                        // hstem
                        if ((stack.size()&1)==1) // Odd number of args
                            widthDelta[0]=popFirst(stack);
                        // hstem returns how many stem pairs it read. The running total later tells
                        // hintmask how many mask bytes to skip.
                        stemCount+=hstem(stack);
                        break;
                    case 3:
                        // vstem
                        if ((stack.size()&1)==1) // Odd number of args
                            widthDelta[0]=popFirst(stack);
                        stemCount+=vstem(stack);
                        break;
                    case 4:
                        // vmoveto
                        if (stack.size()==2)
                            widthDelta[0]=popFirst(stack);
                        vmoveto(stack, path);
                        break;
                    case 5:
                        // rlineto
                        rlineto(stack, path);
                        break;
                    case 6:
                        // hlineto
                        hlineto(stack, path);
                        break;
                    case 7:
                        // vlineto
                        vlineto(stack, path);
                        break;
                    case 8:
                        // rrcurveto
                        rrcurveto(stack, path);
                        break;
                    case 10:
                        // callsubr
                        stemCount = callSubr(stack, path, false, widthDelta, stemCount, debugprefix);
                        break;
                    case 11:
                        // return
                        return stemCount;
                    case 14:
                        // endchar
                        if (stack.size()==1 || stack.size()==5)
                            widthDelta[0]=popFirst(stack);
                        // endchar does not end the loop. Bytes after it are still read until the
                        // stream runs out.
                        endchar(stack, path, stemCount);
                        break;
                    case 18:
                        // hstemhm
                        if ((stack.size()&1)==1) // Odd number of args
                            widthDelta[0]=popFirst(stack);
                        stemCount+=hstem(stack);
                        break;
                    case 19:
                        // hintmask
                        if (stack.size()<2) {
                            if (stack.size()==1)
                                widthDelta[0]=popFirst(stack);
                        } else {
                            // "Implied vstem"
                            if ((stack.size()&1)==1) // Odd number of args
                                widthDelta[0]=popFirst(stack);
                            if (debugEnabled)
                                PDF.logger.debug("Type2FontOutline", debugprefix+stack+" "+operatorName(3)+" (implied)");
                            stemCount+=vstem(stack);
                        }
                        // The mask bytes follow the operator inline in the stream, so they must be
                        // consumed here or they would be read as operands.
                        hintmask(in, stemCount, stack);
                        break;
                    case 20:
                        // cntrmask
                        if (stack.size()<2) {
                            // Same rules as hintmask: any pending operands are counted as vstems
                            // before the mask length is worked out.
                            if (stack.size()==1)
                                widthDelta[0]=popFirst(stack);
                        } else {
                            // "Implied vstem"
                            if ((stack.size()&1)==1) // Odd number of args
                                widthDelta[0]=popFirst(stack);
                            if (debugEnabled)
                                PDF.logger.debug("Type2FontOutline", debugprefix+stack+" "+operatorName(3)+" (implied)");
                            stemCount+=vstem(stack);
                        }
                        hintmask(in, stemCount, stack);
                        break;
                    case 21:
                        // rmoveto
                        if (stack.size()==3)
                            widthDelta[0]=popFirst(stack);
                        rmoveto(stack, path);
                        break;
                    case 22:
                        // hmoveto
                        if (stack.size()==2)
                            widthDelta[0]=popFirst(stack);
                        hmoveto(stack, path);
                        break;
                    case 23:
                        // vstemhm
                        if ((stack.size()&1)==1) // Odd number of args
                            widthDelta[0]=popFirst(stack);
                        stemCount+=vstem(stack);
                        break;
                    case 24:
                        // rcurveline
                        rcurveline(stack, path);
                        break;
                    case 25:
                        // rlinecurve
                        rlinecurve(stack, path);
                        break;
                    case 26:
                        // vvcurveto
                        vvcurveto(stack, path);
                        break;
                    case 27:
                        // hhcurveto
                        hhcurveto(stack, path);
                        break;
                    case 29: // callgsubr
                        // Same as callsubr but indexes the font-wide global subroutines.
                        stemCount = callSubr(stack, path, true, widthDelta, stemCount, debugprefix);
                        break;
                    case 30: // vhcurveto
                    case 31: // hvcurveto
                        // Alternate between curves
                        alternatingCurveTo(stack, path, i);
                        break;

                    /* Flex operators (Type 2) */
                    case (0xC00+34):
                        hflex(stack, path);
                        break;
                    case (0xC00+35):
                        flex(stack, path);
                        break;
                    case (0xC00+36):
                        hflex1(stack, path);
                        break;
                    case (0xC00+37):
                        flex1(stack, path);
                        break;

                    // Escape 0 does nothing and leaves the stack as it is.
                    case (0xC00+0): // Noop
                        break;
                    // Any other operator draws nothing and does not clear the stack, so its
                    // operands remain for the next operator. It is only logged when it has a name.
                    default:
                        String operatorName = operatorName(i);
                        if (operatorName!=null) {
                            PDF.logger.debug("Type2FontOutline", "WARNING: Unimplemented Type2 Operator "+operatorName+"\"");
                        }
                    }
                }
            }

        } catch(IOException e) {
            // A read error ends decoding with a warning. Segments already added stay in the path.
            PDF.logger.warning("T22", "Invalid Type 2 outline",e);
        } finally {
            // Runs on normal end, on an early return and on an error, so each subroutine or
            // component stream is closed by the call that read it.
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return stemCount;
    }
    
    /**
     * Type 2 operators read arguments in push order, so operands are taken from the bottom of the
     * list. On an empty list, remove throws IndexOutOfBoundsException, which interpret does not
     * catch.
     */
    private float popFirst(List<Number> stack) {
        return stack.remove(0).floatValue();
    }
    
    /**
     * Takes the most recently pushed operand, which for callsubr and callgsubr is the subroutine
     * number.
     */
    private float popLast(List<Number> stack) {
        return stack.remove(stack.size()-1).floatValue();
    }
    
    /**
     * Only logs. The operator still runs with whatever operands are there.
     */
    private void checkArgs(boolean b, String op) {
        if (b)
            PDF.logger.warning("T21", "Type 2 operator \""+op+"\" has bad arguments");
    }

    private void clearStack(List<Number> stack) {
        stack.clear();
    }

    /**
     * Java evaluates arguments left to right, so dx is popped before dy.
     */
    private void rmoveto(List<Number> stack, GeneralPath path) {
        Point2D current = path.getCurrentPoint();
        path.moveTo((float)current.getX()+popFirst(stack), (float)current.getY()+popFirst(stack));
        clearStack(stack);
    }

    private void hmoveto(List<Number> stack, GeneralPath path) {
        Point2D current = path.getCurrentPoint();
        path.moveTo((float)current.getX()+popFirst(stack), (float)current.getY());
        clearStack(stack);
    }

    /**
     * Moves only vertically, keeping the current x.
     */
    private void vmoveto(List<Number> stack, GeneralPath path) {
        Point2D current = path.getCurrentPoint();
        float y = (float)current.getY()+popFirst(stack);
        path.moveTo((float)current.getX(), y);
        clearStack(stack);
    }

    /**
     * Each pair is a line relative to the end of the previous one. An odd operand left over is
     * dropped by clearStack.
     */
    private void rlineto(List<Number> stack, GeneralPath path) {
        checkArgs((stack.size()&1)!=0, "rlineto");
        while (stack.size()>=2) {
            Point2D current = path.getCurrentPoint();
            path.lineTo((float)current.getX()+popFirst(stack), (float)current.getY()+popFirst(stack));
        }
        clearStack(stack);
    }

    /**
     * Lines alternate horizontal and vertical, starting horizontal. With an odd count the first
     * operand draws the opening horizontal line and y becomes true. After that, the parity of the
     * remaining count, compared with y, picks the axis. For 3 operands: horizontal, then vertical
     * (2 left), then horizontal (1 left). For 2: horizontal, then vertical. The loop empties the
     * stack, so no clear is needed.
     */
    private void hlineto(List<Number> stack, GeneralPath path) {
        float dx=0, dy=0;
        boolean y=false;
        Point2D current=path.getCurrentPoint();
        if ((stack.size()&1)==1) {
            dx=popFirst(stack);
            path.lineTo((float)current.getX()+dx,(float)current.getY()+dy);
            y=true;
        }
        while (!stack.isEmpty()) {
            current=path.getCurrentPoint();
            if ((stack.size()%2==0) == y) {
                dy=popFirst(stack);
                dx=0;
            } else {
                dx=popFirst(stack);
                dy=0;
            }
            path.lineTo((float)current.getX()+dx, (float)current.getY()+dy);
        }
    }

    /**
     * Mirror of hlineto: same parity scheme, but the first line is vertical.
     */
    private void vlineto(List<Number> stack, GeneralPath path) {
        float dx=0, dy=0;
        boolean y=false;
        Point2D current=path.getCurrentPoint();
        if ((stack.size() & 1)==1) {
            dy=popFirst(stack);
            path.lineTo((float)current.getX()+dx, (float)current.getY()+dy);
            y=true;
        }
        while (!stack.isEmpty()) {
            current=path.getCurrentPoint();
            if ((stack.size()%2==0) == y) {
                dx=popFirst(stack);
                dy=0;
            } else {
                dy=popFirst(stack);
                dx=0;
            }
            path.lineTo((float)current.getX()+dx, (float)current.getY()+dy);
        }
    }

    /**
     * Each group of six is one cubic curve, and each point is relative to the previous one. From
     * (0,0), operands 10 0 20 30 0 40 give control points (10,0) and (30,30) and end at (30,70).
     */
    private void rrcurveto(List<Number> stack, GeneralPath path) {
        checkArgs(stack.size()%6!=0, "rrcurveto");
        while (stack.size()>=6) {
            Point2D current=path.getCurrentPoint();
            float x1=(float)current.getX()+popFirst(stack);
            float y1=(float)current.getY()+popFirst(stack);
            float x2=x1+popFirst(stack);
            float y2=y1+popFirst(stack);
            float x3=x2+popFirst(stack);
            float y3=y2+popFirst(stack);
            path.curveTo(x1,y1,x2,y2,x3,y3);
        }
        clearStack(stack);
    }
    
    /**
     * Each curve uses four operands (dx1 dx2 dy2 dx3), and the end point keeps y2, so the curve
     * ends horizontal. A count of the form 4n+1 means a leading dy1 for the first curve only.
     * After it is popped, the rest is a multiple of four, so the check is true at most once.
     */
    private void hhcurveto(List<Number> stack, GeneralPath path) {
        checkArgs(stack.size()%4!=0 && stack.size()%4!=1, "hhcurveto");
        while (stack.size()>=4) {
            Point2D current=path.getCurrentPoint();
            float y1=(float)current.getY();
            if (stack.size()%4==1) {
                // Number of args is odd
                y1+=popFirst(stack);
            }
            float x1=(float)current.getX()+popFirst(stack);
            float x2=x1+popFirst(stack);
            float y2=y1+popFirst(stack);
            float x3=x2+popFirst(stack);
            float y3=y2;
            path.curveTo(x1,y1,x2,y2,x3,y3);
        }
        clearStack(stack);
    }

    /**
     * Curves alternate their starting tangent. For 30 the first is vertical, for 31 horizontal,
     * and mode flips after each curve.
     */
    private void alternatingCurveTo(List<Number> stack, GeneralPath path, int op) {
        checkArgs(stack.size()<4 || stack.size()%4>1, op==30?"vhcurveto":"hvcurveto");
        int mode=0;
        while (stack.size()>=4) {
            Point2D current=path.getCurrentPoint();
            float x1,x2,x3,y1,y2,y3;
            // True when 5, 6 or 7 operands remain. Then op 30 reads a fifth operand as the last
            // curve's free end coordinate. Otherwise that coordinate matches the previous point,
            // so the curve ends on an axis-aligned tangent. For example, 9 operands give one
            // 4-operand curve, then one 5-operand curve.
            boolean neg=(stack.size()<8 && stack.size()!=4);
            if (op==30) {
                if (mode==0) {
                    // Vertical
                    x1=(float)current.getX();
                    y1=(float)current.getY()+popFirst(stack);
                    x2=x1+popFirst(stack);
                    y2=y1+popFirst(stack);
                    x3=x2+popFirst(stack);
                    if (neg)
                        y3=y2+popFirst(stack);
                    else
                        y3=y2;
                    mode=1;
                } else {
                    // Horizontal
                    x1=(float)current.getX()+popFirst(stack);
                    y1=(float)current.getY();
                    x2=x1+popFirst(stack);
                    y2=y1+popFirst(stack);
                    y3=y2+popFirst(stack);
                    if (neg)
                        x3=x2+popFirst(stack);
                    else
                        x3=x2;
                    mode=0;
                }
            } else if (mode==0) {
                // Horizontal
                x1=(float)current.getX()+popFirst(stack);
                y1=(float)current.getY();
                x2=x1+popFirst(stack);
                y2=y1+popFirst(stack);
                y3=y2+popFirst(stack);
                // For op 31, the extra final operand is found by checking that exactly one operand
                // remains after the four are popped.
                if (stack.size()==1)
                    x3=x2+popFirst(stack);
                else
                    x3=x2;
                mode=1;
            } else {
                // Vertical
                x1=(float)current.getX();
                y1=(float)current.getY()+popFirst(stack);
                x2=x1+popFirst(stack);
                y2=y1+popFirst(stack);
                x3=x2+popFirst(stack);
                if (stack.size()==1)
                    y3=y2+popFirst(stack);
                else
                    y3=y2;
                mode=0;
            }
            path.curveTo(x1,y1,x2,y2,x3,y3);
        }
        clearStack(stack);
    }

    /**
     * One or more 6-operand curves, then one closing line from the last two operands. With 8
     * operands, the first six make a curve and the remaining pair makes the line.
     */
    private void rcurveline(List<Number> stack, GeneralPath path) {
        checkArgs(stack.size()%6!=2, "rcurveline");
        while (stack.size()>=6) {
            Point2D current=path.getCurrentPoint();
            float x1=(float)current.getX()+popFirst(stack);
            float y1=(float)current.getY()+popFirst(stack);
            float x2=x1+popFirst(stack);
            float y2=y1+popFirst(stack);
            float x3=x2+popFirst(stack);
            float y3=y2+popFirst(stack);
            path.curveTo(x1,y1,x2,y2,x3,y3);
        }
        Point2D current=path.getCurrentPoint();
        path.lineTo((float)current.getX()+popFirst(stack), (float)current.getY()+popFirst(stack));
        clearStack(stack);
    }
    
    
    /**
     * Draws lines until exactly six operands remain, then uses them for one curve. With 10
     * operands: two lines, then the curve.
     */
    private void rlinecurve(List<Number> stack, GeneralPath path) {
        checkArgs(stack.size()<8 || (stack.size()&1)!=0, "rlinecurve");
        while (stack.size()>6) {
            Point2D current=path.getCurrentPoint();
            path.lineTo((float)current.getX()+popFirst(stack), (float)current.getY()+popFirst(stack));
        }
        Point2D current=path.getCurrentPoint();
        float x1=(float)current.getX()+popFirst(stack);
        float y1=(float)current.getY()+popFirst(stack);
        float x2=x1+popFirst(stack);
        float y2=y1+popFirst(stack);
        float x3=x2+popFirst(stack);
        float y3=y2+popFirst(stack);
        path.curveTo(x1,y1,x2,y2,x3,y3);
        clearStack(stack);
    }
    
    /**
     * Curves that start and end vertical: x3 equals x2. A count of the form 4n+1 gives a leading
     * dx1 for the first curve only.
     */
    private void vvcurveto(List<Number> stack, GeneralPath path) {
        checkArgs(stack.size()<4 || stack.size()%4>1, "vvcurveto");
        while (stack.size()>=4) {
            Point2D current=path.getCurrentPoint();
            float x1=(float)current.getX();
            if (stack.size()%4==1) {
                // Number of args is odd
                x1+=popFirst(stack);
            }
            float y1=(float)current.getY()+popFirst(stack);
            float x2=x1+popFirst(stack);
            float y2=y1+popFirst(stack);
            float x3=x2;
            float y3=y2+popFirst(stack);
            path.curveTo(x1,y1,x2,y2,x3,y3);
        }
        clearStack(stack);
    }
    
    /**
     * Twelve relative coordinates make two chained curves. The thirteenth operand is popped and
     * discarded, so the pair is always drawn as curves.
     */
    private void flex(List<Number> stack, GeneralPath path) {
        checkArgs(stack.size()!=13, "flex");
        Point2D current=path.getCurrentPoint();
        float x1=(float)current.getX()+popFirst(stack);
        float y1=(float)current.getY()+popFirst(stack);
        float x2=x1+popFirst(stack);
        float y2=y1+popFirst(stack);
        float x3=x2+popFirst(stack);
        float y3=y2+popFirst(stack);
        float x4=x3+popFirst(stack);
        float y4=y3+popFirst(stack);
        float x5=x4+popFirst(stack);
        float y5=y4+popFirst(stack);
        float x6=x5+popFirst(stack);
        float y6=y5+popFirst(stack);
        popFirst(stack); // the final argument is not used
        path.curveTo(x1,y1,x2,y2,x3,y3);
        path.curveTo(x4,y4,x5,y5,x6,y6);
        clearStack(stack);
    }

    /**
     * Seven operands: dx1 dx2 dy2 dx3 dx4 dx5 dx6. The joint (x3,y3) is raised by dy2. y5 and y6
     * go back to the starting y, so both outer ends lie at the height where the flex began.
     */
    private void hflex(List<Number> stack, GeneralPath path) {
        checkArgs(stack.size()!=7, "hflex");
        Point2D current=path.getCurrentPoint();
        float x1=(float)current.getX()+popFirst(stack);
        float y1=(float)current.getY();
        float x2=x1+popFirst(stack);
        float y2=y1+popFirst(stack);
        float x3=x2+popFirst(stack);
        float y3=y2;
        path.curveTo(x1,y1,x2,y2,x3,y3);
        float x4=x3+popFirst(stack);
        float y4=y3;
        float x5=x4+popFirst(stack);
        float y5=y1;
        float x6=x5+popFirst(stack);
        float y6=y5;
        path.curveTo(x4,y4,x5,y5,x6,y6);
        clearStack(stack);
    }
    
    /**
     * Nine operands. The first curve ends flat at y2, and the second keeps that height until its
     * last control point. Its end point is forced back to the starting y, taken from current.
     */
    private void hflex1(List<Number> stack, GeneralPath path) {
        checkArgs(stack.size()!=9, "hflex1");
        Point2D current=path.getCurrentPoint();
        float x1=(float)current.getX()+popFirst(stack);
        float y1=(float)current.getY()+popFirst(stack);
        float x2=x1+popFirst(stack);
        float y2=y1+popFirst(stack);
        float x3=x2+popFirst(stack);
        float y3=y2;
        path.curveTo(x1,y1,x2,y2,x3,y3);
        float x4=x3+popFirst(stack);
        float y4=y3;
        float x5=x4+popFirst(stack);
        float y5=y4+popFirst(stack);
        float x6=x5+popFirst(stack);
        float y6=(float)current.getY();
        path.curveTo(x4,y4,x5,y5,x6,y6);
        clearStack(stack);
    }
    
    /**
     * Eleven operands. The last one is applied along the axis with the larger total displacement
     * from the start to the fifth point, and the other coordinate goes back to the start. From
     * (0,0), a fifth point at (100,10) gives x6 = x5 + last and y6 = 0.
     */
    private void flex1(List<Number> stack, GeneralPath path) {
        checkArgs(stack.size()!=11, "flex1");
        Point2D current=path.getCurrentPoint();
        float x1=(float)current.getX()+popFirst(stack);
        float y1=(float)current.getY()+popFirst(stack);
        float x2=x1+popFirst(stack);
        float y2=y1+popFirst(stack);
        float x3=x2+popFirst(stack);
        float y3=y2+popFirst(stack);
        path.curveTo(x1,y1,x2,y2,x3,y3);
        float x4=x3+popFirst(stack);
        float y4=y3+popFirst(stack);
        float x5=x4+popFirst(stack);
        float y5=y4+popFirst(stack);
        float x6,y6;
        if (Math.abs(x5-(float)current.getX())>Math.abs(y5-(float)current.getY())) {
            x6=x5+popFirst(stack);
            y6=(float)current.getY();
        } else {
            x6=(float)current.getX();
            y6=y5+popFirst(stack);
        }
        path.curveTo(x4,y4,x5,y5,x6,y6);
        clearStack(stack);
    }
    
    /**
     * After any width is removed, four operands mean a composite built from two glyphs. Each
     * operand is looked up through standardEncoding and then getGlyphIndex. Each component is
     * interpreted into its own path, with a fresh stack and width holder, so the widths of the
     * parts do not change this glyph's width.
     */
    private int endchar(List<Number> stack, GeneralPath path, int stemCount) {
        if (stack.size()==4) {
            // accented character
            float x=popFirst(stack);
            float y=popFirst(stack);
            // The third operand picks b, whose outline is appended in place. The fourth picks a,
            // whose outline is shifted by (x,y).
            int b=font.getGlyphIndex(CFFFont.standardEncoding[(int)popFirst(stack)]);
            int a=font.getGlyphIndex(CFFFont.standardEncoding[(int)popFirst(stack)]);
            
            String debugprefix=null;
            if (debugEnabled) {
                debugprefix= "T2 (b"+new DecimalFormat("0000").format(b)+")> ";
            }
            GeneralPath accent=new GeneralPath();
            accent.moveTo(0,0);
            // Only b's stem count is passed back to the caller.
            stemCount=interpret(font.getCharString(b), accent, new ArrayList<Number>(), new float[1], 0, debugprefix);
            if (debugEnabled) {
                debugprefix= "T2 (a"+new DecimalFormat("0000").format(a)+")> ";
            }
            GeneralPath base=new GeneralPath();
            base.moveTo(0,0);
            interpret(font.getCharString(a), base, new ArrayList<Number>(), new float[1], 0, debugprefix);
            path.append(accent,false);
            path.append(AffineTransform.getTranslateInstance(x,y).createTransformedShape(base),false);
        } else {
            checkArgs(stack.size()!=0, "endchar");
            clearStack(stack);
        }
        // Closes the current subpath whether or not a composite was appended.
        path.closePath();
        return stemCount;
    }

    /**
     * Counts stem pairs. For example, six operands give 3. An odd count only logs a warning, and
     * clearStack drops the extra operand. Fewer than two operands make popFirst throw.
     */
    private int hstem(List<Number> stack) {
        checkArgs((stack.size()&1)!=0, "hstem");
        int stemCount=1;
        float y=popFirst(stack)+popFirst(stack);
        while (stack.size()>=2) {
            y+=popFirst(stack)+popFirst(stack);
            stemCount++;
        }
        clearStack(stack);
        return stemCount;
    }
    
    /**
     * Same pair counting as hstem. The loop test >1 is equivalent to >=2.
     */
    private int vstem(List<Number> stack) {
        checkArgs((stack.size()&1)!=0, "vstem");        
        int stemCount=1;
        float x=popFirst(stack)+popFirst(stack);
        while (stack.size()>1) {
            x+=popFirst(stack)+popFirst(stack);
            stemCount++;
        }
        clearStack(stack);
        return stemCount;
    }

    /**
     * Skips one mask byte per started group of 8 stems. 9 stems skip 2 bytes, and a count of 0
     * skips none.
     */
    private void hintmask(InputStream in, int stemCount, List<Number> stack) throws IOException {
        checkArgs(stemCount==0, "hintmask|cntrmask (stemcount==0)");
        // skip one mask byte per 8 stems
        for (int i=0;i<stemCount;i=i+8)
            in.read();
    }

    /**
     * Works out the biased subroutine index, checks its range and the nesting depth, then
     * interprets the subroutine's stream on the shared state.
     */
    private int callSubr(List<Number> stack, GeneralPath path, boolean global, float[] widthDelta, int stemCount, String debugprefix) {
        int subrs=global?font.getGlobalSubrCount():font.getLocalSubrCount(glyphIndex);
        int subrindex=(int)popLast(stack);
        // subroutine bias depends on the number of subroutines
        if (subrs<1240)
            subrindex+=107;
        else if (subrs<33900)
            subrindex+=1131;
        else
            subrindex+=32768;
        // Both errors are IllegalArgumentException, which interpret does not catch, so they
        // propagate out of getPath or getWidth.
        if (subrindex<0 || subrindex>=subrs) {
            throw new IllegalArgumentException("Type2 Font: "+(global?"global":"local")+" subroutine "+subrindex+" out of range");
        }
        // Checked before the increment, so at most MAX_SUBR_DEPTH subroutine frames can be active
        // at once.
        if (subrDepth>=MAX_SUBR_DEPTH) {
            throw new IllegalArgumentException("Type2 Font: "+(global?"global":"local")+" subroutine "+subrindex+" nested too deeply");
        }
        InputStream in=global?font.getGlobalSubr(subrindex):font.getLocalSubr(glyphIndex, subrindex);
        
        if (debugEnabled)
            debugprefix=debugprefix.replaceAll("\\(.[0-9][0-9][0-9][0-9]\\)>","("+(global?"g":"l")+new DecimalFormat("0000").format(subrindex)+")> ");
        subrDepth++;
        try {
            return interpret(in, path, stack, widthDelta, stemCount, debugprefix);
        } finally {
            // Restores the depth even when the nested call throws.
            subrDepth--;
        }
    }

}
