package org.galteza.pdf2;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

import org.galteza.util.ListStack;

/**
 * Responsible for turning 1 Type 2 glyph in a CFFFont into a GeneralPath
 * somehow.
 */
class Type2Glyph {
    private final CFFFont font;
    private final int glyphIndex;
    private float width;
    private GeneralPath path;
    private final boolean debug = PDF.hasProperty("Type2FontOutline");
    private static final int MAX_SUBR_DEPTH = 10;
    private int subrDepth;
    
    Type2Glyph(CFFFont font, int glyphIndex) {
        this.font = font;
        this.glyphIndex = glyphIndex;
    }
    
    GeneralPath getPath() {
        if (path == null)
            interpret();
        return path;
    }
    
    float getWidth() {
        if (path == null)
            interpret();
        return width;
    }
    
    private void interpret() {
        path = new GeneralPath();
        path.moveTo(0, 0);

        float[] fwidth = { Float.NaN };
        String what = null;
        if (debug) {
            what = "T2 ( " + new DecimalFormat("0000").format(glyphIndex) + ")> ";
        }
        runCharString(font.getCharString(glyphIndex), path, new ListStack(), fwidth, 0, what);
        if (fwidth[0] != fwidth[0]) // NaN
            width = font.getDefaultWidth();
        else if (font.getNominalWidth() == 0.0f)
            width = fwidth[0];
        else
            width = fwidth[0] + font.getNominalWidth();
    }
    
    private static final String operatorNames[] = new String[] {
        null, "hstem", null, "vstem", "vmoveto", "rlineto", "hlineto", "vlineto",
        "rrcurveto", null, "callsubr", "return", "escape", null, "endchar", null,
        null, null, "hstemhm", "hintmask", "cntrmask", "rmoveto", "hmoveto", "vstemhm",
        "rcurveline", "rlinecurve", "vvcurveto", "hhcurveto", null, "callgsubr", "vhcurveto", "hvcurveto"        
    };
    private static final String escapeOperatorNames[] = new String[] {
        "noop", null, null, "and", "or", "not", null, null,
        null, "abs","add", "sub", "div", null, "neg", "eq", 
        null, null,"drop", null, "put", "get", "ifslse", "random", 
        "mul", null, "sqrt","dup", "exch", "index", "roll", null,
        null, null, "hflex", "flex", "hflex1", "flex1"        
    };
        
    private static final String operatorName(int c) {
        if (c >= 0 && c < operatorNames.length && operatorNames[c] != null) {
            return operatorNames[c] + "(" + c + ")";
        } else if (c >= 0xc00 && c < 0xc00 + escapeOperatorNames.length) {
            return "esc " + escapeOperatorNames[c&0xff] + " (12 " + (c&0xff) + ")";
        }
        return null;
    }
    
    private int runCharString(InputStream in, GeneralPath path, ListStack stack, float fwidth[], int stemCount, String what) {
        try {
            int c;
            while ((c=in.read()) >= 0) {
                if (c >= 32 && c <= 246) {
                    stack.push(new Integer(c - 139));
                } else if (c >= 247 && c <= 250) {
                    stack.push(new Integer((c - 247) * 256 + in.read() + 108));
                } else if (c >= 251 && c <= 254) {
                    stack.push(new Integer(-(c - 251) * 256 - in.read() - 108));
                } else if (c == 0x1c) {
                    stack.push(new Integer((short)((in.read()<<8) + in.read())));
                } else if (c == 0xff) {
                    stack.push(new Double((in.read()<<8) + in.read() + ((in.read()<<8) + in.read())/65536.0f));
                } else {
                    if (c == 0x0c) {
                        c = 0xc00+in.read();
                    }
                    if (debug) {
                        System.out.println(what + stack + " " + operatorName(c));
                    }
                        
                    switch(c) {
                    case 1: // hstem (3 implicit versions below)
                        if (stack.size() % 2 == 1)
                            fwidth[0] = shiftFloat(stack);
                        stemCount += countHStems(stack);
                        break;
                    case 3: // vstem (3 implicit versions below)
                        if (stack.size() % 2 == 1)
                            fwidth[0] = shiftFloat(stack);
                        stemCount += countVStems(stack);
                        break;
                    case 4: // vmoveto
                        if (stack.size() == 2)
                            fwidth[0] = shiftFloat(stack);
                        vmoveto(stack, path);
                        break;
                    case 5: // rlineto
                        rlineto(stack, path);
                        break;
                    case 6: // hlineto
                        hlineto(stack, path);
                        break;
                    case 7: // vlineto:
                        vlineto(stack, path);
                        break;
                    case 8: // rrcurveto
                        rrcurveto(stack, path);
                        break;
                    case 10: // callsubr (Local Subroutine)
                        stemCount = callSubroutine(stack, path, false, fwidth, stemCount, what);
                        break;
                    case 11: // return
                        return stemCount;
                    case 14: // endchar
                        if (stack.size() == 1 || stack.size() == 5)
                            fwidth[0] = shiftFloat(stack);
                        endChar(stack, path, stemCount);
                        break;
                    case 18: // hstemhm (incorrect, same as hstem)
                        if (stack.size() % 2 == 1)
                            fwidth[0] = shiftFloat(stack);
                        stemCount += countHStems(stack);
                        break;
                    case 19: // hintmask
                        if (stack.size() >= 2) {
                            if (stack.size() % 2 == 1)
                                fwidth[0] = shiftFloat(stack);
                            if (debug)
                                System.out.println(what + stack + " " + operatorName(3) + " (implied)");
                            stemCount += countVStems(stack);
                        } else if (stack.size() == 1) {
                            fwidth[0] = shiftFloat(stack);
                        }
                        skipHintMask(in, stemCount, stack);
                        break;
                    case 20: // cntrmask
                        if (stack.size() >= 2) {
                            if (stack.size() % 2 == 1)
                                fwidth[0] = shiftFloat(stack);
                            if (debug)
                                System.out.println(what + stack + " " + operatorName(3) + " (implied)");
                            stemCount += countVStems(stack);
                        } else if (stack.size() == 1) {
                            fwidth[0] = shiftFloat(stack);
                        }
                        skipHintMask(in, stemCount, stack);
                        break;
                    case 21: // rmoveto
                        if (stack.size() == 3)
                            fwidth[0] = shiftFloat(stack);
                        rmoveto(stack, path);
                        break;
                    case 22: // hmoveto
                        if (stack.size() == 2)
                            fwidth[0] = shiftFloat(stack);
                        hmoveto(stack, path);
                        break;
                    case 23: // vstemhm (incorrect, same as vstem)
                        if (stack.size() % 2 == 1)
                            fwidth[0] = shiftFloat(stack);
                        stemCount += countVStems(stack);
                        break;
                    case 24: // rcurveline
                        rcurveline(stack, path);
                        break;
                    case 25: // rlinecurve
                        rlinecurve(stack, path);
                        break;
                    case 26: // vvcurveto:
                        vvcurveto(stack, path);
                        break;
                    case 27: // hhcurveto
                        hhcurveto(stack, path);
                        break;
                    case 29: // callgsubr (Global Subroutine)
                        stemCount = callSubroutine(stack, path, true, fwidth, stemCount, what);
                        break;
                    case 30: // vhcurveto
                    case 31: // hvcurveto
                        alternatingCurveto(stack, path, c);
                        break;
                    case 0xc00: // dotsection (deprecated); ignore
                        break;
                    case 0xc22: // hflex
                        hflex(stack, path);
                        break;
                    case 0xc23: // flex
                        flex(stack, path);
                        break;
                    case 0xc24: // hflex1
                        hflex1(stack, path);
                        break;
                    case 0xc25: // flex1
                        flex1(stack, path);
                        break;
                    case 0xc03: // and, or, not, abs, add...et al, not implemented
                    default:
                        if (operatorName(c) != null) {
                            System.out.println("WARNING: Unimplemented Type2 Operator " + operatorName(c) + "\"");
                        }
                        break;
                    }
                }
            }
        } catch(IOException e) {
            PDF.handleError("T22", "Invalid Type 2 outline", e);
        } finally {
            try {
                in.close();
            } catch(IOException e) {}
        }
        return stemCount;
    }
    
    private float shiftFloat(ListStack stack) {
        return ((Number)stack.remove(0)).floatValue();
    }
    
    private float popFloat(ListStack stack) {
        return ((Number)stack.pop()).floatValue();
    }
    
    private void checkArguments(boolean fail, String op) {
        if (fail) {
            PDF.reportWarning("T21","Type 2 operator \"" + op + "\" has bad arguments");
        }
    }
    
    private void clearStack(ListStack stack) {
        stack.clear();
    }
    
    /**
     * rmoveto
     *   dx1 dy1 rmoveto (21)
     * The rmoveto operator moves the current point to a position at 
     * the relative coordinates (dx1, dy1).
     */
    private void rmoveto(ListStack stack, GeneralPath path) {
        java.awt.geom.Point2D cp = path.getCurrentPoint();
        path.moveTo((float)cp.getX()+shiftFloat(stack), (float)cp.getY() + shiftFloat(stack));
        clearStack(stack);
    }
    
    /**
     * hmoveto
     *   dx1 hmoveto (22)
     * The hmoveto operator takes one argument. It moves the 
     * current point a distance dx1 in the horizontal direction.
     */
    private void hmoveto(ListStack stack, GeneralPath path) {
        java.awt.geom.Point2D cp = path.getCurrentPoint();
        path.moveTo((float)cp.getX()+shiftFloat(stack), (float)cp.getY());
        clearStack(stack);
    }
    
    /**
     * vmoveto
     *   dy1 vmoveto (4)
     * The vmoveto operator takes one argument. It moves the 
     * current point a distance dy1 in the vertical direction.
     */
    private void vmoveto(ListStack stack, GeneralPath path) {
        java.awt.geom.Point2D cp = path.getCurrentPoint();
        float f = (float)cp.getY()+shiftFloat(stack);
        path.moveTo((float)cp.getX(), f);
        clearStack(stack);
    }
    
    /**
     * rlineto
     *   {dxa dya}+ rlineto (5)
     * The rlineto operator appends a line from the current point to a 
     * position at the relative coordinates (dxa, dya). Additional 
     * rlineto operations are performed for all further arguments on 
     * the Type 2 stack.  The number of lines is determined from the 
     * number of arguments on the stack divided by two.
     */
    private void rlineto(ListStack stack, GeneralPath path) {
        checkArguments(stack.size() % 2 != 0,"rlineto");
        while (stack.size() >= 2) {
            java.awt.geom.Point2D cp = path.getCurrentPoint();
            path.lineTo((float)cp.getX()+shiftFloat(stack), (float)cp.getY() + shiftFloat(stack));
        }
        clearStack(stack);
    }
    
    /**
     * hlineto
     *   dxa {dya dxb}* hlineto (6)
     *   dxa {dxb dya}+ hlineto (6)
     * The hlineto operator takes one or more arguments and appends 
     * a horizontal line of the specified length from the current point. 
     * If there is an odd number of arguments, then the first argument 
     * is a horizontal offset. The argument(s) that follow are treated 
     * as a series of alternating vertical and horizontal coordinates.  
     */
    private void hlineto(ListStack stack, GeneralPath path) {
        boolean vertical = false;
        java.awt.geom.Point2D cp = path.getCurrentPoint();
        if (stack.size() % 2 == 1) {
            vertical = true;
            path.lineTo((float)cp.getX()+shiftFloat(stack), (float)cp.getY());
        }
        while (!stack.isEmpty()) {
            cp = path.getCurrentPoint();
            float f1,f2;
            boolean useFirst = (stack.size() % 2 == 0) == vertical;
            if (useFirst) {
                f2 = (float)cp.getY()+shiftFloat(stack);
                f1 = (float)cp.getX();
            } else {
                f1 = (float)cp.getX()+shiftFloat(stack);
                f2 = (float)cp.getY();
            }
            path.lineTo(f1, f2);
        }
    }
    
    /**
     * vlineto
     *   dya {dxa dyb}* vlineto (7)
     *   dya {dxa dyb}* vlineto (7)
     * The vlineto operator takes one or more arguments and appends 
     * a vertical line of the specified length from the current point. 
     * If there is an odd number of arguments, then the first argument 
     * is a vertical offset. The argument(s) that follow are treated 
     * as a series of alternating vertical and horizontal coordinates.  
     */    
    private void vlineto(ListStack stack, GeneralPath path) {
        boolean horizontal = false;
        java.awt.geom.Point2D cp = path.getCurrentPoint();
        if (stack.size() % 2 == 1) {
            horizontal = true;
            float f1 = shiftFloat(stack);
            path.lineTo((float)cp.getX(), (float)cp.getY()+f1);
        }
        while (!stack.isEmpty()) {
            cp = path.getCurrentPoint();
            float f1,f2;
            boolean useFirst = (stack.size() % 2 == 0) == horizontal;
            if (useFirst) {
                f1 = (float)cp.getX()+shiftFloat(stack);
                f2 = (float)cp.getY();
            } else {
                f2 = (float)cp.getY()+shiftFloat(stack);
                f1 = (float)cp.getX();
            }
            path.lineTo(f1, f2);
        }
    }
    
    /**
     * rrcurveto
     *   {dxa dya dxb dyb dxc dyc}+ rrcurveto (8)
     * The rrcurveto operator takes multiples of six arguments. Each 
     * set of six arguments is interpreted as the coordinates of three 
     * points dxa dya, dxb, dyb, dxc dyc, which are produced by 
     * performing a series of rcurveto operations. Additional 
     * rrcurveto operations are performed until all arguments on 
     * the Type 2 stack have been consumed.  
     */        
    private void rrcurveto(ListStack stack, GeneralPath path) {
        checkArguments(stack.size() % 6 != 0,"rrcurveto");
        while (stack.size() >= 6) {
            java.awt.geom.Point2D cp = path.getCurrentPoint();
            float f[] = { (float)cp.getX()+shiftFloat(stack), (float)cp.getY()+shiftFloat(stack), 0, 0, 0, 0 };
            f[2] = f[0] + shiftFloat(stack);
            f[3] = f[1] + shiftFloat(stack);
            f[4] = f[2] + shiftFloat(stack);
            f[5] = f[3] + shiftFloat(stack);
            path.curveTo(f[0], f[1], f[2], f[3], f[4], f[5]);
        }
        clearStack(stack);
    }

    /**
     * hhcurveto
     *   dy1? {dxa dxb dyb dxc}+ hhcurveto (27) 
     * The first dy1 is present if the total number of arguments is odd.
     */
    private void hhcurveto(ListStack stack, GeneralPath path) {
        checkArguments(stack.size() % 4 != 0 && stack.size() % 4 != 1,"hhcurveto");
        while (stack.size() >= 4) {
            java.awt.geom.Point2D cp = path.getCurrentPoint();
            float f[] = { (float)cp.getY() + (stack.size() % 4 == 1 ? shiftFloat(stack) : 0), (float)cp.getX()+shiftFloat(stack), 0, 0, 0, 0 };
            f[2] = f[1] + shiftFloat(stack);
            f[3] = f[0] + shiftFloat(stack);
            f[5] = f[3];
            f[4] = f[2] + shiftFloat(stack);
            path.curveTo(f[1], f[0], f[2], f[3], f[4], f[5]);
        }
        clearStack(stack);
    }

    /**
     * vhcurveto
     *   dy1 dx2 dy2 dx3 {dxa dxb dyb dyc}+ vhcurveto (30)
     *                    {dya dxb dyb dxc}+ vhcurveto (30)
     * This operator alternates between vertical tangent and 
     * horizontal tangent as a starting and ending point.
     */
    private void alternatingCurveto(ListStack stack, GeneralPath path, int c) {
        checkArguments(stack.size() < 4 || stack.size() % 4 > 1, c == 30 ? "vhcurveto" : "hvcurveto");
        boolean vTangent = false;
        while (stack.size() >= 4) {
            java.awt.geom.Point2D cp = path.getCurrentPoint();
            float f[] = { 0, 0, 0, 0, 0, 0 };
            boolean hasLast = (stack.size() < 8 && stack.size() != 4);
            if (c == 30) {
                if (!vTangent) {
                    f[0] = (float)cp.getX();
                    f[1] = (float)cp.getY()+shiftFloat(stack);
                    f[2] = f[0] + shiftFloat(stack);
                    f[3] = f[1] + shiftFloat(stack);
                    f[4] = f[2] + shiftFloat(stack);
                    f[5] = hasLast ? f[3]+shiftFloat(stack) : f[3];
                    vTangent = true;
                } else {
                    f[0] = (float)cp.getX()+shiftFloat(stack);
                    f[1] = (float)cp.getY();
                    f[2] = f[0] + shiftFloat(stack);
                    f[3] = f[1] + shiftFloat(stack);
                    f[5] = f[3] + shiftFloat(stack);
                    f[4] = hasLast ? f[2]+shiftFloat(stack) : f[2];
                    vTangent = false;
                }
            } else {
                if (!vTangent) {
                    f[0] = (float)cp.getX()+shiftFloat(stack);
                    f[1] = (float)cp.getY();
                    f[2] = f[0] + shiftFloat(stack);
                    f[3] = f[1] + shiftFloat(stack);
                    f[5] = f[3] + shiftFloat(stack);
                    f[4] = stack.size() == 1 ? f[2]+shiftFloat(stack) : f[2];
                    vTangent = true;
                } else {
                    f[0] = (float)cp.getX();
                    f[1] = (float)cp.getY()+shiftFloat(stack);
                    f[2] = f[0] + shiftFloat(stack);
                    f[3] = f[1] + shiftFloat(stack);
                    f[4] = f[2]+shiftFloat(stack);
                    f[5] = stack.size() == 1 ? f[3]+shiftFloat(stack) : f[3];
                    vTangent = false;
                }
            }
            path.curveTo(f[0], f[1], f[2], f[3], f[4], f[5]);
        }
        clearStack(stack);
    }

    /**
     * rcurveline
     *   {dxa dya dxb dyb dxc dyc}+ dxd dyd rcurveline (24)
     * The rcurveline operator takes two or more sets of arguments. 
     * This is a linking operator that takes a number of argument 
     * sets, each (except the last) treated as if there had been 
     * an rrcurveto operator, and the last treated as if there had 
     * been an rlineto operator.  
     */
    private void rcurveline(ListStack stack, GeneralPath path) {
        checkArguments(stack.size() % 6 != 2, "rcurveline");
        while (stack.size() >= 6) {
            java.awt.geom.Point2D cp = path.getCurrentPoint();
            float f[] = { (float)cp.getX()+shiftFloat(stack), (float)cp.getY()+shiftFloat(stack), 0, 0, 0, 0 };
            f[2] = f[0] + shiftFloat(stack);
            f[3] = f[1] + shiftFloat(stack);
            f[4] = f[2] + shiftFloat(stack);
            f[5] = f[3] + shiftFloat(stack);
            path.curveTo(f[0], f[1], f[2], f[3], f[4], f[5]);
        }
        java.awt.geom.Point2D cp = path.getCurrentPoint();
        path.lineTo((float)cp.getX()+shiftFloat(stack), (float)cp.getY()+shiftFloat(stack));
        clearStack(stack);
    }
    
    /**
     * rlinecurve
     *   {dxa dya}+ dxb dyb dxc dyc dxd dyd rlinecurve  (25)
     * The rlinecurve operator takes two or more sets of arguments. 
     * This is a linking operator that takes a number of argument 
     * sets, each (except the last) treated as if there had been 
     * an rlineto operator, and the last treated as if there had 
     * been an rcurveto operator. 
     */
    private void rlinecurve(ListStack stack, GeneralPath path) {
        checkArguments(stack.size() < 8 || stack.size() % 2 != 0, "rlinecurve");
        while (stack.size() > 6) {
            java.awt.geom.Point2D cp = path.getCurrentPoint();
            path.lineTo((float)cp.getX()+shiftFloat(stack), (float)cp.getY() + shiftFloat(stack));
        }
        java.awt.geom.Point2D cp = path.getCurrentPoint();
        float f[] = { (float)cp.getX()+shiftFloat(stack), (float)cp.getY()+shiftFloat(stack), 0, 0, 0, 0 };
        f[2] = f[0] + shiftFloat(stack);
        f[3] = f[1] + shiftFloat(stack);
        f[4] = f[2] + shiftFloat(stack);
        f[5] = f[3] + shiftFloat(stack);
        path.curveTo(f[0], f[1], f[2], f[3], f[4], f[5]);
        clearStack(stack);
    }

    /**
     * vvcurveto
     *   dx1? {dya dxb dyb dyc}+ vvcurveto (26)
     * The vvcurveto operator takes four or five arguments. If there 
     * are five arguments, the first is a value for the initial dx of 
     * the first of the pair of Bezier curves. If there are four 
     * arguments, the differential x is taken to be zero. The first, 
     * third, and fourth arguments are the dy (differential y) values 
     * of the initial point, first control point of the second Bezier 
     * curve, and second control point of the second curve respectively. 
     * The differential y value of the initial point for the first Bezier 
     * curve is taken to be zero. Additional vvcurveto operations are 
     * performed until all but one or none of the arguments on the Type 2 
     * stack have been consumed. 
     */
    private void vvcurveto(ListStack stack, GeneralPath path) {
        checkArguments(stack.size() < 4 || stack.size() % 4 > 1, "vvcurveto");
        while (stack.size() >= 4) {
            java.awt.geom.Point2D cp = path.getCurrentPoint();
            float f[] = { (float)cp.getX() + (stack.size() % 4 == 1 ? shiftFloat(stack) : 0), (float)cp.getY()+shiftFloat(stack), 0, 0, 0, 0 };
            f[2] = f[0] + shiftFloat(stack);
            f[3] = f[1] + shiftFloat(stack);
            f[4] = f[2];
            f[5] = f[3] + shiftFloat(stack);
            path.curveTo(f[0], f[1], f[2], f[3], f[4], f[5]);
        }
        clearStack(stack);
    }

    /**
     * flex
     *   dx1 dy1 dx2 dy2 dx3 dy3 dx4 dy4 dx5 dy5 dx6 dy6 fd flex (12 35)
     * The flex operator causes two curves to be rendered as if they 
     * were one Bezier curve. Marks the end of a sequence of two Bezier
     * curves.
     */
    private void flex(ListStack stack, GeneralPath path) {
        checkArguments(stack.size() != 13,"flex");
        java.awt.geom.Point2D cp = path.getCurrentPoint();
        float f[] = { (float)cp.getX() + shiftFloat(stack), (float)cp.getY()+shiftFloat(stack), 0, 0, 0, 0,
                           0, 0, 0, 0, 0, 0 };
        f[2] = f[0] + shiftFloat(stack);
        f[3] = f[1] + shiftFloat(stack);
        f[4] = f[2] + shiftFloat(stack);
        f[5] = f[3] + shiftFloat(stack);
        f[6] = f[4] + shiftFloat(stack);
        f[7] = f[5] + shiftFloat(stack);
        f[8] = f[6] + shiftFloat(stack);
        f[9] = f[7] + shiftFloat(stack);
        f[10] = f[8] + shiftFloat(stack);
        f[11] = f[9] + shiftFloat(stack);
        shiftFloat(stack);
        path.curveTo(f[0],f[1],f[2],f[3],f[4],f[5]);
        path.curveTo(f[6],f[7],f[8],f[9],f[10],f[11]);
        clearStack(stack);
    }

    /**
     * hflex
     *   dx1 dx2 dy2 dx3 dx4 dx5 dx6 hflex (12 34)
     * The flex operator causes two curves to be rendered as if they 
     * were one Bezier curve. Only works for a flat curve.
     */
    private void hflex(ListStack stack, GeneralPath path) {
        checkArguments(stack.size() != 7, "hflex");
        java.awt.geom.Point2D cp = path.getCurrentPoint();
        float f[] = { (float)cp.getX() + shiftFloat(stack), (float)cp.getY(), 0, 0, 0, 0,
                           0, 0, 0, 0, 0, 0 };
        f[2] = f[0] + shiftFloat(stack);
        f[3] = f[1] + shiftFloat(stack);
        f[4] = f[2] + shiftFloat(stack);
        f[5] = f[3];
        path.curveTo(f[0],f[1],f[2],f[3],f[4],f[5]);

        f[6] = f[4] + shiftFloat(stack);
        f[7] = f[5];
        f[8] = f[6] + shiftFloat(stack);
        f[9] = f[1];
        f[10] = f[8] + shiftFloat(stack);
        f[11] = f[9];
        path.curveTo(f[6],f[7],f[8],f[9],f[10],f[11]);
        clearStack(stack);
    }

    /**
     * hflex1
     *   dx1 dy1 dx2 dy2 dx3 dx4 dx5 dy5 dx6 hflex1 (12 36)
     * The flex operator causes two curves to be rendered as if they 
     * were one Bezier curve. Only works for a flat curve.
     */
    private void hflex1(ListStack stack, GeneralPath path) {
        checkArguments(stack.size() != 9, "hflex1");
        java.awt.geom.Point2D cp = path.getCurrentPoint();
        float f[] = { (float)cp.getX() + shiftFloat(stack), (float)cp.getY()+shiftFloat(stack), 0, 0, 0, 0,
                           0, 0, 0, 0, 0, 0 };
        f[2] = f[0] + shiftFloat(stack);
        f[3] = f[1] + shiftFloat(stack);
        f[4] = f[2] + shiftFloat(stack);
        f[5] = f[3];
        path.curveTo(f[0],f[1],f[2],f[3],f[4],f[5]);

        f[6] = f[4] + shiftFloat(stack);
        f[7] = f[5];
        f[8] = f[6] + shiftFloat(stack);
        f[9] = f[7] + shiftFloat(stack);
        f[10] = f[8] + shiftFloat(stack);
        f[11] = (float)cp.getY();
        path.curveTo(f[6],f[7],f[8],f[9],f[10],f[11]);
        clearStack(stack);
    }


    /**
     * flex1
     *   dx1 dy1 dx2 dy2 dx3 dy3 dx4 dy4 dx5 dy5 d6 flex1 (12 37)
     * The flex operator causes two curves to be rendered as if they 
     * were one Bezier curve. The final d6 is applied horizontally if the
     * curve spans further horizontally than vertically, otherwise vertically.
     */
    private void flex1(ListStack stack, GeneralPath path) {
        checkArguments(stack.size() != 11,"flex1");
        java.awt.geom.Point2D cp = path.getCurrentPoint();
        float f[] = { (float)cp.getX() + shiftFloat(stack), (float)cp.getY()+shiftFloat(stack), 0, 0, 0, 0,
                           0,0,0,0,0,0 };
        f[2] = f[0] + shiftFloat(stack);
        f[3] = f[1] + shiftFloat(stack);
        f[4] = f[2] + shiftFloat(stack);
        f[5] = f[3] + shiftFloat(stack);
        path.curveTo(f[0],f[1],f[2],f[3],f[4],f[5]);

        f[6] = f[4] + shiftFloat(stack);
        f[7] = f[5] + shiftFloat(stack);
        f[8] = f[6] + shiftFloat(stack);
        f[9] = f[7] + shiftFloat(stack);
        if (Math.abs(f[8] - (float)cp.getX()) > Math.abs(f[9] - (float)cp.getY())) {
            f[10] = f[8] + shiftFloat(stack);
            f[11] = (float)cp.getY();
        } else {
            f[10] = (float)cp.getX();
            f[11] = f[9] + shiftFloat(stack);
        }
        path.curveTo(f[6],f[7],f[8],f[9],f[10],f[11]);
        clearStack(stack);
    }

    /**
     * endchar
     *   {adx ady bchar achar}? endchar (14)
     * @return stemcount
     */
    private int endChar(ListStack stack, GeneralPath path, int stemCount) {
        if (stack.size() == 4) {
            float dx1 = shiftFloat(stack);
            float dy1 = shiftFloat(stack);
            int bchar = font.getGlyphIndex(CFFFont.standardEncoding[(int)shiftFloat(stack)]);
            int achar = font.getGlyphIndex(CFFFont.standardEncoding[(int)shiftFloat(stack)]);
            String what = null;
            if (debug) {
                what = "T2 (b" + new DecimalFormat("0000").format(bchar) + ")> ";
            }
            GeneralPath basepath = new GeneralPath();
            basepath.moveTo(0,0);
            stemCount = runCharString(font.getCharString(bchar), basepath, new ListStack(), new float[1], 0, what);
            if (debug) {
                what = "T2 (a" + new DecimalFormat("0000").format(achar) + ")> ";
            }
            GeneralPath accentpath = new GeneralPath();
            accentpath.moveTo(0,0);
            runCharString(font.getCharString(achar), accentpath, new ListStack(), new float[1], 0, what);
            path.append(basepath, false);
            path.append(AffineTransform.getTranslateInstance(dx1, dy1).createTransformedShape(accentpath), false);
        } else {
            checkArguments(stack.size() != 0,"endchar");
            clearStack(stack);
        }
        path.closePath();
        return stemCount;
    }
    
    /**
     * hstem
     *   y dy {dya dyb}* hstem (1)
     * @return stemcount
     */
    private int countHStems(ListStack stack) {
        checkArguments(stack.size() % 2 != 0,"hstem");
        float f = shiftFloat(stack) + shiftFloat(stack);
        int stemCount = 1;
        while (stack.size() >= 2) {
            f += shiftFloat(stack) + shiftFloat(stack);
            stemCount += 1;
        }
        clearStack(stack);
        return stemCount;
    }

    /**
     * vstem
     *   x dx {dxa dxb}* vstem (3)
     * @return stemcount
     */
    private int countVStems(ListStack stack) {
        checkArguments(stack.size() % 2 != 0,"vstem");
        float f = shiftFloat(stack) + shiftFloat(stack);
        int stemCount = 1;
        while (stack.size() >= 2) {
            f += shiftFloat(stack) + shiftFloat(stack);
            stemCount += 1;
        }
        clearStack(stack);
        return stemCount;
    }

    /**
     * hintmask
     *   << stem stem >> 19
     * @param stemCount
     */
    private void skipHintMask(InputStream in, int stemCount, ListStack stack) throws IOException {
        checkArguments(stemCount == 0,"hintmask|cntrmask (stemcount==0)");
        for (int j = 0 ; j < stemCount ; j += 8) {
            in.read();
        }
    }

    /**
     * callgsubr (global) or callsubr (local), number (29 / 10)
     */
    private int callSubroutine(ListStack stack, GeneralPath path, boolean isGlobal, float fwidth[], int stemCount, String what) {
        int bias;
        int length = isGlobal ? font.getGlobalSubrCount() : font.getLocalSubrCount();
        int index = (int)popFloat(stack);
        if (length < 1240) {
            bias = 107;
        } else if (length < 33900) {
            bias = 1131;
        } else {
            bias = 32768;
        }
        index += bias;
        if (index >= 0 && index < length) {
            if (subrDepth >= MAX_SUBR_DEPTH) {
                throw new IllegalArgumentException("Type2 Font: " + (isGlobal ? "global" : "local") + " subroutine " + index + " nested too deeply");
            }
            InputStream in = isGlobal ? font.getGlobalSubr(index) : font.getLocalSubr(index);
            if (debug) {
                what = what.replaceAll("\\(.[0-9][0-9][0-9][0-9]\\)>", "(" + (isGlobal ? "g":"l") + new DecimalFormat("0000").format(index) + ")> ");
            }
            subrDepth++;
            try {
                return runCharString(in, path, stack, fwidth, stemCount, what);
            } finally {
                subrDepth--;
            }
        } else { 
            throw new IllegalArgumentException("Type2 Font: " + (isGlobal ? "global" : "local") + " subroutine " + index + " out of range");
        }
    }

}
