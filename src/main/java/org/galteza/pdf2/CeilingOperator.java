package org.galteza.pdf2;

/**
 * Round a number
 */

class CeilingOperator extends PostScript.Operator {
    private final CoreExtension owner;
    CeilingOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    /**
     * Integer or real operand; roundNumber decides the pushed result.
     */
    public void run(PostScript.Context ctx) { ctx.push((int)Math.ceil(ctx.popNumber())); }
}
