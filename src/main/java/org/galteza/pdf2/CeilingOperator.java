package org.galteza.pdf2;

/**
 * Round a number up
 */

class CeilingOperator extends PostScript.Operator {
    private final CoreExtension owner;
    CeilingOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    /**
     * Integer or real operand; Math.ceil decides the pushed int result.
     */
    public void run(PostScript.Context ctx) { ctx.push((int)Math.ceil(ctx.popNumber())); }
}
