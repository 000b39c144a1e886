package org.galteza.pdf2;

/**
 * <PRE>
 *   -obj- exec -
 * </PRE>
 * <P>
 * Operator for /exec
 */
class ExecOperator extends PostScript.Operator {
    private final CoreExtension owner;
    ExecOperator(CoreExtension owner, String name) {
        super(name);
        this.owner = owner;
    }

    public void run(final PostScript.Context ctx) {
        // The object is removed from the operand stack before it runs, so the executed code does
        // not see it.
        ctx.script.executeObject(ctx.pop(),ctx);
    }
}
