package org.galteza.pdf2;

/**
 * <PRE>
 *   any1 any2 exch any2 any1
 * </PRE>
 * <P>
 * Operator for /exch
 */
class ExchangeOperator extends PostScript.Operator {
    private final CoreExtension owner;
    ExchangeOperator(CoreExtension owner, String name) {
        super(name);
        this.owner = owner;
    }

    /**
     * any2 is on top, so it is popped first. Pushing it first leaves it underneath any1.
     */
    public void run(final PostScript.Context ctx) {
        final PostScript.PSObject a = ctx.pop();
        final PostScript.PSObject b = ctx.pop();
        ctx.push(a);
        ctx.push(b);
    }
}
