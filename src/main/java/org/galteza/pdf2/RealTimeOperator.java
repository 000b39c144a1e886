/*
 * Pushes the millisecond clock cast to int, so the value wraps and can be negative.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

class RealTimeOperator extends Operator {
    RealTimeOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        ctx.push((int)(System.currentTimeMillis()));
    }
}
