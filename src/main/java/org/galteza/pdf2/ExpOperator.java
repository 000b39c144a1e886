package org.galteza.pdf2;

/**
 * <PRE>
 *   base exponent exp ans
 * </PRE>
 * <P>
 * Operator for /exp
 */
class ExpOperator extends PostScript.Operator {
    private final CoreExtension owner;
    ExpOperator(CoreExtension owner, String name) {
        super(name);
        this.owner = owner;
    }

    public void run(final PostScript.Context ctx) {
        // The exponent is on top, so it is popped first. For example, 2 3 exp gives 8.0.
        final double b = ctx.popNumber();
        final double a = ctx.popNumber();
        ctx.push(Math.pow(a,b));
    }
}
