/*
 * Pops an angle in degrees, converts it to radians by multiplying by pi over 180, and pushes the
 * cosine, so 60 gives about 0.5.
 */
package org.galteza.pdf2;

/**
 * Return cosine of angle
 */

class CosineOperator extends PostScript.Operator {
    private final CoreExtension owner;
    CosineOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) { ctx.push(java.lang.Math.cos(ctx.popNumber() / 180.0 * 3.141592653589793)); }
}
