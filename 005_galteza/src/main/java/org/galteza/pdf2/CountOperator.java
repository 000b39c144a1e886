package org.galteza.pdf2;

/**
 * Count the stack size
 */

class CountOperator extends PostScript.Operator {
    private final PostScript owner;
    CountOperator(PostScript ps, String name) {
        super(name);
        owner = ps;
    }
    /**
     * Size is taken before the push, so the count excludes itself.
     */
    public void run(PostScript.Context ctx) { ctx.push(ctx.state.operands.size()); }
}
