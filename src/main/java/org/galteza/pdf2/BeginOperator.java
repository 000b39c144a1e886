package org.galteza.pdf2;

/**
 * Push a dict onto the dict stack
 */

class BeginOperator extends PostScript.Operator {
    private final CoreExtension owner;
    BeginOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    /**
     * The popped dict becomes the top of the dictionary stack.
     */
    public void run(PostScript.Context ctx) { ctx.script.dictStack.push(ctx.popDict()); }
}
