package org.galteza.pdf2;

/**
 * <PRE>
 *   num floor num2
 * </PRE>
 * <P>
 * Operator for /floor
 */
class FloorOperator extends PostScript.Operator {
    private final CoreExtension owner;
    FloorOperator(CoreExtension owner, String name) {
        super(name);
        this.owner = owner;
    }

    public void run(final PostScript.Context ctx) {
        // Rounding is delegated to Math.floor, and the result pushed is whatever that method
        // returns.
        ctx.push(Math.floor(ctx.popNumber()));
    }
}
