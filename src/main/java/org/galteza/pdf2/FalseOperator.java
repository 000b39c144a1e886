package org.galteza.pdf2;

/**
 * <PRE>
 *   false false
 * </PRE>
 * <P>
 * Operator for /false
 */
class FalseOperator extends PostScript.Operator {
    private final CoreExtension owner;
    FalseOperator(CoreExtension owner, String name) {
        super(name);
        this.owner = owner;
    }

    public void run(final PostScript.Context ctx) {
        // Pushes the boolean false onto the operand stack.
        ctx.push(false);
    }
}
