/*
 * Implements subtraction. It pops two numbers and pushes the lower operand minus the top one.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

class SubOperator extends Operator {
    SubOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        double n2=ctx.popNumber();
        double n1=ctx.popNumber();
        // For example, operands 5 then 3 give 5-3=2.
        ctx.push(n1-n2);
    }
}
