/*
 * Implements xor for either two booleans or two integers. The type of the top operand decides
 * which kind of operands are popped.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

class XorOperator extends Operator {
    XorOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        Object str=ctx.peekType(0);
        // For integers, 6 and 3 give 6^3=5. For booleans, true and true give false.
        if(str=="booleantype")
            ctx.push(ctx.popBoolean()^ctx.popBoolean());
        else
            ctx.push(ctx.popInt()^ctx.popInt());
    }
}
