package org.galteza.pdf2;

/**
 * Round a number to the nearest integer
 */

class RoundOperator extends PostScript.Operator {
    private final CoreExtension owner;
    RoundOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    /**
     * Math.round converts the popped value, which is replaced by the int result.
     */
    public void run(PostScript.Context ctx) { ctx.push((int)Math.round(ctx.popNumber())); }
}
