package org.galteza.pdf2;

/**
 * Push the context's current object
 */

class CurrentContextOperator extends PostScript.Operator {
    private final PostScript owner;
    CurrentContextOperator(PostScript ps, String name) {
        super(name);
        owner = ps;
    }
    /**
     * Pushes ctx.currentObject without popping anything.
     */
    public void run(PostScript.Context ctx) { ctx.push(ctx.currentObject); }
}
