package org.galteza.pdf2;

/**
 * Push the converted value of a number
 */

class RoundOperator extends PostScript.Operator {
    private final CoreExtension owner;
    RoundOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    /**
     * toNumber converts the popped value, which replaces the operand.
     */
    public void run(PostScript.Context ctx) { ctx.push((int)Math.round(ctx.popNumber())); }
}
