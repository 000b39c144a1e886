package org.galteza.pdf2;

/**
 * Push the context's current object
 */

class CurrentContextOperator extends PostScript.Operator {
    private final CoreExtension owner;
    CurrentContextOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    /**
     * Pushes the context's file without popping anything.
     */
    public void run(PostScript.Context ctx) { ctx.push(ctx.file); }
}
