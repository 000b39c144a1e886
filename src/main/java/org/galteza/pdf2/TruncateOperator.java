/*
 * Pops a number from the PostScript context and pushes it truncated toward zero, so -2.7 becomes
 * -2.0.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

class TruncateOperator extends Operator {
    TruncateOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        double n=ctx.popNumber();
        // round towards zero
        ctx.push(n>0?Math.floor(n):Math.ceil(n));
    }
}
