package org.galteza.pdf2;

/**
 * Push a dict onto the dict stack
 */

class BeginOperator extends PostScript.Operator {
    private final PostScript owner;
    BeginOperator(PostScript ps, String name) {
        super(name);
        owner = ps;
    }
    /**
     * The popped dict becomes the top of the dictionary stack.
     */
    public void run(PostScript.Context ctx) { ctx.state.dictStack.push(ctx.popDict()); }
}
