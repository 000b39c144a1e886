/*
 * Implements an operator that pops two numbers and pushes the angle atan2(first, second) in
 * degrees, shifted into the range 0 up to 360.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

class Atan2Operator extends Operator {
    Atan2Operator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        double n2=ctx.popNumber();
        double n1=ctx.popNumber();
        // The second operand popped is the y argument of atan2. For example, 1 and -1 give 135,
        // while -1 and 0 give -90.
        double a=Math.atan2(n1,n2)/Math.PI*180;
        // A negative result gets 360 added, so -90 is pushed as 270.
        ctx.push(a<0?a+360:a);
    }
}
