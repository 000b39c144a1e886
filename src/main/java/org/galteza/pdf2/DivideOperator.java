/*
 * Pops the divisor and then the dividend, and pushes their double quotient, so 7 2 gives 3.5. A
 * zero divisor yields infinity or NaN under Java double division.
 */
package org.galteza.pdf2;

/**
 * Divide two numbers 
 */

class DivideOperator extends PostScript.Operator {
    private final CoreExtension owner;
    DivideOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        double d1 = ctx.popNumber();
        ctx.push(ctx.popNumber() / d1);
    }

}
