package org.galteza.pdf2;

/**
 * Round a number
 */

class RoundNumberOperator extends PostScript.Operator {
    private final CoreExtension owner;
    RoundNumberOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    /**
     * Integer or real operand; roundNumber decides the pushed result.
     */
    public void run(PostScript.Context ctx) { ctx.push((int)Math.ceil(ctx.popNumber())); }
}
